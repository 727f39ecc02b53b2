/*
 * Plain model of a check event row. loadFromCursor fills its public fields from the cursor's
 * current row, looking each column up by name. Callers read the fields directly after a successful
 * load.
 */
package com.quavebex.corp.msc15.checkInOut.model;

import android.database.Cursor;
import android.util.Log;


/**
 * Modelo del evento del CheckInCheckOut
 */
public class CheckInEvent {
    //--------------------------------------------------
    //-----------------Variables------------------------
    //--------------------------------------------------
    public int idCheck;
    public int tipoEvento;
    public String latitud;
    public String longitud;
    /**
     * Both dates stay strings exactly as stored in the database, and nothing here parses them.
     */
    public String fecha;
    public String fechaCoordenada;
    public int origen;


    //--------------------------------------------------
    //-----------------Metodos--------------------------
    //--------------------------------------------------
    //Funcion que cargará la información de la BD
    public boolean loadFromCursor(Cursor c){
        // The cursor must already be on a row, because this method never moves it. Any exception
        // is logged and reported as false. Fields assigned before the failing column keep their
        // new values, so a false result can leave the object partly filled.
        try {
            idCheck = c.getInt(c.getColumnIndex("_idCheck"));
            tipoEvento = c.getInt(c.getColumnIndex("TipoEvento"));
            latitud = c.getString(c.getColumnIndex("latitud"));
            longitud = c.getString(c.getColumnIndex("longitud"));
            fecha = c.getString(c.getColumnIndex("fecha"));
            fechaCoordenada = c.getString(c.getColumnIndex("fechaCoordenada"));
            origen = c.getInt(c.getColumnIndex("origen"));
            return true;
        } catch (Exception ex) {
            Log.e("CheckInEvent", "loadFromCursor", ex);
            return false;
        }
    }
}
