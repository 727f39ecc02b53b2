package com.quavebex.util.camera;

/**
 * Photo quality sent by the server (IdCalidadImagen) and kept as cam_quality_imagen in the
 * "com.desmond.squarecamera" preferences: 1 high, 2 good, 3 regular, 4 low (the default).
 */
public enum ImageQuality {
    ALTA_RESOLUCION(1),
    BUENA_RESOLUCION(2),
    REGULAR_RESOLUCION(3),
    BAJA_RESOLUCION(4);

    private final int value;

    ImageQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
