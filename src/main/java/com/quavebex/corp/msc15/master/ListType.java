/*
 * Maps each kind of list to a fixed integer code from 1 to 9, and maps a code back to its kind.
 */
package com.quavebex.corp.msc15.master;

public enum ListType {
    ListaDeActividades(1),
    ListaDeCheckRecorrido(2),
    ListaDeCheckActividad(3),
    ListaDeContactos(4),
    ListaDeContactosMonitoreo(5),
    ListaDeCuentas(6),
    ListaDeModulos(7),
    ListaDeRutas(8),
    HeaderItemMonitoreo(9);

    private final int code;

    ListType(int id) {
        code = id;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans every constant and keeps the last match, so an unknown code such as 0 or 10 falls back
     * to ListaDeRutas.
     */
    public static ListType fromCode(int id) {
        ListType type = ListaDeRutas;
        for (ListType t : ListType.values()) {
            if (t.getCode() == id) {
                type = t;
            }
        }
        return type;
    }
}
