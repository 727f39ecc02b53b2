/*
 * Mutable account record whose fields all start as 0 or an empty string, made Parcelable so it can
 * travel in Intents and Bundles. writeToParcel and the protected Parcel constructor must handle
 * the fields in the same order. The static CREATOR links the two, and Android uses it to rebuild
 * instances.
 */
package com.quavebex.corp.msc15.items.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountModel implements Parcelable {
    /**
     * Starts at 0 until setAccountId is called; every string field starts as "" rather than null.
     */
    private int idCuenta = 0;
    private String idMovil = "";
    private String path = "";
    private String nombre = "";
    private String nit = "";
    private String oficina = "";
    private String telefono = "";
    private String celular = "";
    private String correo = "";
    private String fax = "";
    /**
     * These three are public and have no accessors, so other code writes them directly; they are
     * still parceled and printed like the private fields.
     */
    public String direccion = "";
    public String codigo = "";
    public String site = "";
    private String latitud = "";

    public AccountModel() {
    }

    public void setAccountId(int idCuenta) {
        this.idCuenta = idCuenta;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setMobileId(String mobileId) {
        this.idMovil = mobileId;
    }

    public String getCorreo() {
        return correo;
    }

    public String getFax() {
        return fax;
    }

    public int getAccountId() {
        return idCuenta;
    }

    public String getMobileId() {
        return idMovil;
    }

    public void setOficina(String oficina) {
        this.oficina = oficina;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNit() {
        return nit;
    }

    public String getNombre() {
        return nombre;
    }

    public String getOficina() {
        return oficina;
    }

    public String getPath() {
        return path;
    }

    public String getTelefono() {
        return telefono;
    }

    /**
     * Builds a one-line debug string of the fields; nothing in this class parses it back, unlike
     * the Parcel form.
     */
    @Override
    public String toString() {
        return "CuentasModel{" +
                "id=" + idCuenta +
                ", idMovil='" + idMovil + '\'' +
                ", path='" + path + '\'' +
                ", nombre='" + nombre + '\'' +
                ", nit='" + nit + '\'' +
                ", oficina='" + oficina + '\'' +
                ", telefono='" + telefono + '\'' +
                ", celular='" + celular + '\'' +
                ", celular='" + celular + '\'' +
                ", correo='" + correo + '\'' +
                ", fax='" + fax + '\'' +
                ", direccion='" + direccion + '\'' +
                ", codigo='" + codigo + '\'' +
                ", site='" + site + '\'' +
                ", latitud='" + latitud + '\'' +
                ", longitud='" + extraInfo + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parceled content holds only an int and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is a contract with the Parcel constructor: it reads values back purely by
        // position, so inserting a field in only one place shifts every later value into the wrong
        // field.
        dest.writeInt(this.idCuenta);
        dest.writeString(this.idMovil);
        dest.writeString(this.path);
        dest.writeString(this.nombre);
        dest.writeString(this.nit);
        dest.writeString(this.oficina);
        dest.writeString(this.telefono);
        dest.writeString(this.celular);
        dest.writeString(this.correo);
        dest.writeString(this.fax);
        dest.writeString(this.direccion);
        dest.writeString(this.codigo);
        dest.writeString(this.site);
        dest.writeString(this.latitud);
        dest.writeString(this.extraInfo);
    }

    /**
     * Field initializers run before this body, then each one is overwritten in write order; a
     * field that was set to null before writing reads back as null, not "".
     */
    protected AccountModel(Parcel in) {
        this.idCuenta = in.readInt();
        this.idMovil = in.readString();
        this.path = in.readString();
        this.nombre = in.readString();
        this.nit = in.readString();
        this.oficina = in.readString();
        this.telefono = in.readString();
        this.celular = in.readString();
        this.correo = in.readString();
        this.fax = in.readString();
        this.direccion = in.readString();
        this.codigo = in.readString();
        this.site = in.readString();
        this.latitud = in.readString();
        this.extraInfo = in.readString();
    }

    /**
     * Android looks up this field by the exact name CREATOR to unparcel AccountModel instances and
     * arrays.
     */
    public static final Creator<AccountModel> CREATOR = new Creator<AccountModel>() {
        @Override
        public AccountModel createFromParcel(Parcel source) {
            return new AccountModel(source);
        }

        @Override
        public AccountModel[] newArray(int size) {
            return new AccountModel[size];
        }
    };

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getCelular() {
        return celular;
    }

    /**
     * Declared late but still initialized to "" before any constructor body runs; it is read and
     * written only through setDataJson and getDataJson.
     */
    private String extraInfo = "";

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    /**
     * Stores the string as given; nothing here parses or checks it as JSON.
     */
    public void setDataJson(String dataJson) {
        this.extraInfo = dataJson;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getLatitud() {
        return latitud;
    }

    public String getDataJson() {
        return extraInfo;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
