/*
 * Enumerates app sections, each with a fixed integer code from 0 to 31; the menu adapters compare
 * module ids against these codes.
 */
package com.quavebex.corp.msc15.modulemenu;

public enum Section {
    MscCorp(0),
    Actividades(1),
    Tareas(2),
    Cuentas(3),
    Productos(4),
    Pedidos(5),
    Geolocalizacion(6),
    Alertas(7),
    Chats(8),
    Geofotos(9),
    FormulariosDinamicos(10),
    DatosEmpresa(11),
    ConsumoDatos(12),
    InformeDeFallos(13),
    Desconocido(14),
    CheckIn(15),
    Configuracion(16),
    AcercaDe(17),
    Sincronizar(18),
    NavigationDrawer(19),
    CerrarSecion(20),
    Correo(21),
    Llamadas(22),
    Visitas(23),
    Home(24),
    CheckIn_Recorrido(25),
    CheckIn_Actividades(26),
    Geofence(27),
    Developer(28),
    KPIDashBoard(29),
    Monitoreo(30),
    ActualizacionPS(31);

    private final int code;

    private Section(int i) {
        this.code = i;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Scans every constant and keeps the match; codes are distinct, so at most one matches. An
     * unknown code falls back to MscCorp, so fromCode(99) returns the same constant as
     * fromCode(0).
     */
    public static Section fromCode(int i) {
        Section section = MscCorp;
        for (Section section2 : values()) {
            if (section2.code == i) {
                section = section2;
            }
        }
        return section;
    }
}
