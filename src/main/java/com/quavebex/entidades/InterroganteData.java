package com.quavebex.entidades;

/**
 * One answer to a server "interrogante" (device status question): the row InterroganteDao keeps in
 * the INTERROGANTE table and the t_str03..t_str26 form fields GeoSyncClient.sendInterrogations posts.
 * Plain public fields, read directly by both; the Es* flags and the online states hold 0 or 1.
 */
public class InterroganteData {
    public int id;
    public int idTipoData;
    public String latitud;
    public String longitud;
    public String altitud;
    public int bateria;
    public int gsm;
    public String version;
    public String versionSO;
    public String marcaDispositivo;
    public String modeloDispositivo;
    public String fechaCoordenada;
    public String fechaMovil;
    public int esGPS;
    public int esModoAvion;
    public int esBluetooth;
    public int esModoAhorroBateria;
    public int esUbicacionActivo;
    public int esAppListaBlanca;
    public String proveedoresUbicacion;
    public int dataOnline;
    public int wifiOnline;
    private String observaciones;

    public int tStr03;
    public int tStr04;
    public int tStr05;
    public int tStr06;
    public int tStr07;
    public String tStr08;
    public String tStr09;
    public int tStr10;
    public String tStr11;
    public String tStr12;
    public int tStr13;
    public int tStr14;
    public int tStr15;
    public int tStr16;
    public int tStr17;
    public String tStr18;
    public String tStr19;
    public int tStr20;
    public int tStr21;
    public int tStr22;
    private String tStr23;
    public int tStr24;
    public String tStr25;
    public String tStr26;

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getTStr23() {
        return tStr23;
    }

    public void setTStr23(String tStr23) {
        this.tStr23 = tStr23;
    }
}
