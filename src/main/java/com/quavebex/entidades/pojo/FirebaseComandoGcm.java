/*
 * Carries one command record: a user id, an update type and a command id as long values, plus a
 * device IMEI and a date, both stored as strings. It only stores and returns values. toString
 * lists every field for logging. There is no equals or hashCode, so instances compare by identity.
 */
package com.quavebex.entidades.pojo;

public class FirebaseComandoGcm {
    private long IdUsuario;
    private long TipoActualizacion;
    private String IMEI;
    /**
     * The date is held and returned as an unparsed String, not as a number.
     */
    private String FechaNumerica;
    private long IdComandos;

    public String getFechaNumerica() {
        return FechaNumerica;
    }

    public long getIdComandos() {
        return IdComandos;
    }

    public long getIdUsuario() {
        return IdUsuario;
    }

    public String getImei() {
        return IMEI;
    }

    public long getTipoActualizacion() {
        return TipoActualizacion;
    }

    public void setFechaNumerica(String fechaNumerica) {
        this.FechaNumerica = fechaNumerica;
    }

    public void setIdComandos(long idComandos) {
        this.IdComandos = idComandos;
    }

    public void setIdUsuario(long idUsuario) {
        this.IdUsuario = idUsuario;
    }

    public void setImei(String imei) {
        this.IMEI = imei;
    }

    public void setTipoActualizacion(long tipoActualizacion) {
        this.TipoActualizacion = tipoActualizacion;
    }

    @Override
    public String toString() {
        return "FirebaseComandoGcm{" +
                "IdUsuario=" + IdUsuario +
                ", TipoActualizacion=" + TipoActualizacion +
                ", IMEI='" + IMEI + '\'' +
                ", FechaNumerica='" + FechaNumerica + '\'' +
                ", IdComandos=" + IdComandos +
                '}';
    }
}
