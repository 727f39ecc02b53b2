/*
 * Keeps the check-in/out settings in one named SharedPreferences store: activity and tour flags, a
 * consult flag, latitude and longitude as strings, and two geofence flags. Each setter writes
 * through commit(), so the value is on disk when the call returns. Getters fall back to defaults
 * when a key was never written: false for activity and tour, true for consult.
 */
package com.quavebex.corp.msc15.checkInOut;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavebex.corp.orders.AppComponents;

public class CheckInOutPreferences {

    private SharedPreferences prefs;

    public CheckInOutPreferences(Context ctx) {
        prefs = AppComponents.device.getPreferences(ctx, "configCheckInOut.sp");
    }

    public void setActivity(Boolean activity) {
        prefs.edit().putBoolean("ACTIVIDAD", activity).commit();
    }

    public Boolean getActivity() {
        return prefs.getBoolean("ACTIVIDAD", false);
    }

    public Boolean getTour() {
        return prefs.getBoolean("RECORRIDO", false);
    }

    public Boolean getConsult() {
        // Unlike the other flags, consult reads as true until something stores false under this
        // key.
        return prefs.getBoolean("CONSULTAR", true);
    }

    public void setTour(Boolean tour) {
        prefs.edit().putBoolean("RECORRIDO", tour).commit();
    }

    public void setLatitude(String latitude) {
        prefs.edit().putString("Latitud", latitude).commit();
    }

    public void setLongitude(String longitude) {
        prefs.edit().putString("Longitud", longitude).commit();
    }

    public void setGeofenceFound(boolean geofenceFound) {
        // Kept under a separate key from the geofence on/off flag written by setGeofence.
        prefs.edit().putBoolean("GeoCercaEncontrada", geofenceFound).commit();
    }

    // Disabling the geofence also resets the stored coordinates.
    public void setGeofence(boolean geofence) {
        if (!geofence) {
            // The coordinates are written as the string "0", not removed, so later reads still
            // find a value.
            prefs.edit().putString("Latitud", "0").commit();
            prefs.edit().putString("Longitud", "0").commit();
        }
        prefs.edit().putBoolean("GeoCerca", geofence).commit();
    }

}
