package com.quavebex.corp.orders;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A singleton whose preferences come from the first context passed in.
 */
public class AppUsagePrefs {
    private static AppUsagePrefs instance;
    SharedPreferences.Editor editor;
    String prefsName = "PARAMS_USO_APP";
    SharedPreferences prefs;

    /**
     * Returned when InicioAutomatico has never been stored.
     */
    boolean autoStart = true;

    private AppUsagePrefs(Context context){
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
        appPedidos app = (appPedidos)context.getApplicationContext();
    }

    public static AppUsagePrefs getInstance(Context context){
        if(instance == null)
            instance = new AppUsagePrefs(context);

        return instance;
    }

    /**
     * commit writes synchronously and returns only after the write.
     */
    public void setAutoStart(boolean value) {
        editor.putBoolean("InicioAutomatico", value);
        editor.commit();
    }

    public boolean isAutoStart() {
        return prefs.getBoolean("InicioAutomatico", autoStart);
    }
}
