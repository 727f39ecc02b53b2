/*
 * Data record for one menu module. It holds an id that the adapters match against Section codes, a
 * display name and an icon name resolved to a drawable, an order that the grid shows as a count
 * badge when positive, and a raw state code decoded through the nested ModuleState enum. Setters
 * store values as given, with no validation.
 */
package com.quavebex.corp.msc15.modulemenu;

public class Module {
    private int category;
    private String icon;
    private int moduleId;
    private String name;
    private int order;
    /**
     * Raw ModuleState code; the adapters decode it with fromCode on every bind.
     */
    private int state;

    public Module(int moduleId, String name, String icon, int order) {
        this.moduleId = moduleId;
        this.name = name;
        this.icon = icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return this.state;
    }

    public int getModuleId() {
        return this.moduleId;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.name;
    }

    public int getCategory() {
        return this.category;
    }

    public int getOrder() {
        return this.order;
    }

    public void setState(int i) {
        this.state = i;
    }

    public void setModuleId(int i) {
        this.moduleId = i;
    }

    public void setCategory(int i) {
        this.category = i;
    }

    public void setOrder(int i) {
        this.order = i;
    }

    /**
     * Leaves the id, order, category and state at 0, and the name and icon null; a state of 0
     * reads back as visibleinactivo.
     */
    public Module() {
    }

    public enum ModuleState {
        invisible_activo(1),
        visible_activo(2),
        visibleinactivo(3),
        inactivo_no_start(4),
        fuera_de_paquete(5),
        fuera_de_paquete_no_start(6),
        invisible_inactivo(7);

        private final int code;

        private ModuleState(int i) {
            this.code = i;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Starts from visibleinactivo and overwrites it only for codes 1, 2, 4, 5, 6 and 7. Code 3
         * and any unlisted code, such as 0, -1 or 8, all give visibleinactivo and never throw.
         */
        public static ModuleState fromCode(int i) {
            ModuleState moduleState = visibleinactivo;
            switch (i) {
                case 1:
                    moduleState = invisible_activo;
                    break;
                case 2:
                    moduleState = visible_activo;
                    break;
                case 4:
                    moduleState = inactivo_no_start;
                    break;
                case 5:
                    moduleState = fuera_de_paquete;
                    break;
                case 6:
                    moduleState = fuera_de_paquete_no_start;
                    break;
                case 7:
                    moduleState = invisible_inactivo;
                    break;
            }
            return moduleState;
        }
    }
}
