/*
 * Enumerates five tracking sources, Recorrido to Desconocida, with codes 1 to 5.
 */
package com.quavebex.corp.msc15.actions;

public enum TrackingSource {
    Recorrido(1),
    CacheGPS(2),
    CacheNetwork(3),
    Script(4),
    Desconocida(5);

    private final int code;

    TrackingSource(int code){
        this.code=code;
    }

    public int getCode() {
        return code;
    }
}
