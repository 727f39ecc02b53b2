/*
 * Fixes an integer code for each kind of data exchanged during synchronization, numbered 1 to 25
 * in declaration order, so that a code read back through getCode identifies one entity.
 */
package app.db;

public enum SyncEntity {
    ParametrosEmpresa(1),
    Horario(2),
    Rutero(3),
    TiposVisitas(4),
    TiposVisitasNivel2(5),
    TiposVisitasNivel3(6),
    SectoresEconomicos(7),
    DetAsignacionGeoRuta(8),
    TipoCuenta(9),
    Ciudad(10),
    Region(11),
    Georutas(12),
    Descuento(13),
    DetListaPrecio(14),
    CatCategoria(15),
    MstEtiquetas(16),
    MenuMovil(17),
    PedidosTotales(18),
    ProductoFechaNumAsign(19),
    ProductoFechaDetAlm(20),
    Geocercas(21),
    GeocercasAsignacion(22),
    AccionesModulo(23),
    MonitoreoUsuario(24),
    Metas(25);

    /**
     * Assigned explicitly rather than taken from ordinal(), so reordering the constants does not
     * change any code.
     */
    private final int code;

    private SyncEntity(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
