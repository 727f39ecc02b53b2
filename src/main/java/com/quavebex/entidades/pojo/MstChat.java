/*
 * Holds one chat message for display and storage: two string ids, sender and receiver user ids,
 * text, an attachment as a URL or Base64 string, a date string, coordinates as strings, the
 * sender's image, and three int status fields. The no-argument constructor leaves every String
 * null and every int 0, and setters fill fields one at a time. The copy constructor duplicates
 * another instance. Fields have package access, so classes in this package can read and write them
 * without the accessors.
 */
package com.quavebex.entidades.pojo;

public class MstChat {
    String Id;
    String IdChange;
    /**
     * Coordinates are kept as text; nothing here parses or validates them.
     */
    String Latitud;
    String Longitud;
    int IdUsuarioRecibe;
    int IdUsuarioEnvia;
    String Mensaje;
    String UrlAdjunto;
    /**
     * The attachment is held as encoded text; this class does no encoding or decoding.
     */
    String Base64Adjunto;
    String Fecha;
    String ImagenUserEnvia;
    int Estado;
    int IdView;
    int IdIconEstado;
    String Alias;

    /**
     * This is required alongside the copy constructor, because declaring any constructor removes
     * the implicit default one.
     */
    public MstChat() {
    }

    public String getAlias() {
        return Alias;
    }

    public String getBase64Adjunto() {
        return Base64Adjunto;
    }

    public int getEstado() {
        return Estado;
    }

    public String getFecha() {
        return Fecha;
    }

    public String getId() {
        return Id;
    }

    public String getIdChange() {
        return IdChange;
    }

    public int getIdIconEstado() {
        return IdIconEstado;
    }

    public int getIdUsuarioEnvia() {
        return IdUsuarioEnvia;
    }

    public int getIdUsuarioRecibe() {
        return IdUsuarioRecibe;
    }

    public int getIdView() {
        return IdView;
    }

    public String getImagenUserEnvia() {
        return ImagenUserEnvia;
    }

    public String getLatitud() {
        return Latitud;
    }

    public String getLongitud() {
        return Longitud;
    }

    public String getMensaje() {
        return Mensaje;
    }

    public String getUrlAdjunto() {
        return UrlAdjunto;
    }

    public void setAlias(String alias) {
        this.Alias = alias;
    }

    public void setBase64Adjunto(String base64Adjunto) {
        this.Base64Adjunto = base64Adjunto;
    }

    public void setEstado(int estado) {
        this.Estado = estado;
    }

    public void setFecha(String fecha) {
        this.Fecha = fecha;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setIdChange(String idChange) {
        this.IdChange = idChange;
    }

    public void setIdIconEstado(int idIconEstado) {
        this.IdIconEstado = idIconEstado;
    }

    public void setIdUsuarioEnvia(int idUsuarioEnvia) {
        this.IdUsuarioEnvia = idUsuarioEnvia;
    }

    public void setIdUsuarioRecibe(int idUsuarioRecibe) {
        this.IdUsuarioRecibe = idUsuarioRecibe;
    }

    public void setIdView(int idView) {
        this.IdView = idView;
    }

    public void setImagenUserEnvia(String imagenUserEnvia) {
        this.ImagenUserEnvia = imagenUserEnvia;
    }

    public void setLatitud(String latitud) {
        this.Latitud = latitud;
    }

    public void setLongitud(String longitud) {
        this.Longitud = longitud;
    }

    public void setMensaje(String mensaje) {
        this.Mensaje = mensaje;
    }

    public void setUrlAdjunto(String urlAdjunto) {
        this.UrlAdjunto = urlAdjunto;
    }


    /**
     * Copies all fifteen fields from obj, which must not be null. The copy is shallow, but the
     * only references it shares are Strings, which are immutable. Setting a field on either object
     * afterwards therefore never changes the other.
     */
    public MstChat(MstChat obj) {
        this.Id = obj.Id;
        this.IdChange = obj.IdChange;
        this.Latitud = obj.Latitud;
        this.Longitud = obj.Longitud;
        this.IdUsuarioRecibe = obj.IdUsuarioRecibe;
        this.IdUsuarioEnvia = obj.IdUsuarioEnvia;
        this.Mensaje = obj.Mensaje;
        this.UrlAdjunto = obj.UrlAdjunto;
        this.Base64Adjunto = obj.Base64Adjunto;
        this.Fecha = obj.Fecha;
        this.ImagenUserEnvia = obj.ImagenUserEnvia;
        this.Estado = obj.Estado;
        this.IdView = obj.IdView;
        this.IdIconEstado = obj.IdIconEstado;
        this.Alias = obj.Alias;
    }

}
