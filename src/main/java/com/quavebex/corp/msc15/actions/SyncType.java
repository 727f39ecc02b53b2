/*
 * Enumerates sixteen kinds of data sent during synchronization, with codes 1 to 16 in declaration
 * order. No lookup from a code back to a constant is provided.
 */
package com.quavebex.corp.msc15.actions;

public enum SyncType {

    SendActividades(1),
    SendCartera(2),
    SendCheckInOut(3),
    SendCuentas(4),
    SendCorreo(5),
    SendEncuesta(6),
    SendGeocercas(7),
    SendLlamadas(8),
    SendMonitoreo(9),
    SendMonitoreoQue(10),
    SendMonitoreoUsuario(11),
    SendPedidos(12),
    SendProductos(13),
    SendTareas(14),
    SendVisitas(15),
    SendKilometraje(16);



    private final int code;

    SyncType(int value) {
        code=value;
    }

    public int getCode(){
        return code;
    }
}
