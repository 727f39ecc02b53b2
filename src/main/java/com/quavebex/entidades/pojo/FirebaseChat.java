/*
 * Holds one chat message record as plain fields: a device id string, sender and receiver user ids,
 * the message text, a date-time string and a numeric date. Values go in through setters and come
 * out through getters. equals compares all six fields, so two separately built records with the
 * same content count as equal.
 */
package com.quavebex.entidades.pojo;

public class FirebaseChat {

    private String IdMovil;
    private int IdEnvia;
    private int IdRecibe;
    private String Mensaje;
    private String FechaHora;
    private long FechaNumerica;

    public String getFechaHora() {
        return FechaHora;
    }

    public String getIdMovil() {
        return IdMovil;
    }

    public long getfechaNumerica() {
        return FechaNumerica;
    }

    public int getidEnvia() {
        return IdEnvia;
    }

    public int getidRecibe() {
        return IdRecibe;
    }

    public String getmensaje() {
        return Mensaje;
    }

    public void setFechaHora(String fechaHora) {
        FechaHora = fechaHora;
    }

    public void setFechaNumerica(long fechaNumerica) {
        FechaNumerica = fechaNumerica;
    }

    public void setIdEnvia(int idEnvia) {
        IdEnvia = idEnvia;
    }

    public void setIdMovil(String idMovil) {
        IdMovil = idMovil;
    }

    public void setIdRecibe(int idRecibe) {
        IdRecibe = idRecibe;
    }

    public void setMensaje(String mensaje) {
        Mensaje = mensaje;
    }

    @Override
    public String toString() {
        return "FirebaseChat{" +
                "IdMovil='" + IdMovil + '\'' +
                ", IdEnvia=" + IdEnvia +
                ", IdRecibe=" + IdRecibe +
                ", Mensaje='" + Mensaje + '\'' +
                ", FechaHora='" + FechaHora + '\'' +
                ", FechaNumerica=" + FechaNumerica +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain FirebaseChat.
        if (getClass() != o.getClass()) return false;

        FirebaseChat that = (FirebaseChat) o;

        if (IdEnvia != that.IdEnvia) return false;
        if (IdRecibe != that.IdRecibe) return false;
        if (FechaNumerica != that.FechaNumerica) return false;
        // IdMovil, Mensaje and FechaHora are dereferenced here without a null check, so this
        // record must have all three set before equals is called. A null field on the other record
        // just yields false.
        if (!IdMovil.equals(that.IdMovil)) return false;
        if (!Mensaje.equals(that.Mensaje)) return false;
        return FechaHora.equals(that.FechaHora);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier scheme starting from IdMovil's hash; like equals, it needs
        // IdMovil, Mensaje and FechaHora to be non-null.
        int result = IdMovil.hashCode();
        result = 31 * result + (IdEnvia ^ (IdEnvia >>> 32));
        result = 31 * result + (IdRecibe ^ (IdRecibe >>> 32));
        result = 31 * result + Mensaje.hashCode();
        result = 31 * result + FechaHora.hashCode();
        // Folds the 64-bit date into 32 bits by XOR-ing its high half onto its low half, the same
        // way Long.hashCode does.
        result = 31 * result + (int) (FechaNumerica ^ (FechaNumerica >>> 32));
        return result;
    }
}
