package com.quavebex.corp.orders;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A process-wide singleton: the first caller's context picks the preferences file, and later
 * contexts are ignored.
 */
public class DataRetentionPrefs {
    private static DataRetentionPrefs instance;

    String prefsName = "PARAMS_ELIMINAR_DATOS";
    SharedPreferences prefs;

    /**
     * Default retention in days, returned when a key has never been stored.
     */
    int citasDays = 90;
    int llamadasDays = 90;
    int correosDays = 90;
    int tareasDays = 90;
    int pedidosDays = 60;
    int chatDays = 90;
    int recorridoDays = 30;

    private DataRetentionPrefs(Context context){
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorcx = prefs.edit();
        appPedidos app = (appPedidos)context.getApplicationContext();
    }

    public static DataRetentionPrefs getInstance(Context context){
        if(instance == null)
            instance = new DataRetentionPrefs(context);

        return instance;
    }

    /**
     * Key case differs ("DIAS_CITAS" against "DIAS_Correos"), so writers must use these exact
     * keys.
     */
    public int getCitasDays() {
        return prefs.getInt("DIAS_CITAS", citasDays);
    }

    public int getCorreosDays() {
        return prefs.getInt("DIAS_Correos", correosDays);
    }

    public int getLlamadasDays() {
        return prefs.getInt("DIAS_Llamadas", llamadasDays);
    }

    public int getPedidosDays() {
        return prefs.getInt("DIAS_Pedidos", pedidosDays);
    }

    public int getRecorridoDays() {
        return prefs.getInt("DIAS_Recorrido", recorridoDays);
    }

    public int getTareasDays() {
        return prefs.getInt("DIAS_Tareas", tareasDays);
    }

    public int getChatDays() {
        return prefs.getInt("DIAS_Chat", chatDays);
    }
}
