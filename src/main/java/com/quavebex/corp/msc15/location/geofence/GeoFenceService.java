/*
 * Receives Play Services geofencing events and rebroadcasts them as package-local status intents.
 * Errors go out as type 0 with the error code and a readable name. Transitions go out as type 1,
 * one broadcast per triggering fence, with the transition code, the fence request id and the
 * triggering location. GeofenceManager registers this service as the target of its PendingIntent
 * and reuses sendStatusBroadcast for registration failures.
 */
package com.quavebex.corp.msc15.location.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeoFenceService extends IntentService {
    public GeoFenceService() {
        super("msc.lgy.gfc.is");
    }

    /**
     * Does nothing when context is null. The setPackage call limits delivery to receivers in this
     * app's own package.
     */
    public static void sendStatusBroadcast(Context context, int event, int status, String msg,
                                           double lat, double lon, float acc) {
        if (context != null) {
            Intent broadcastIntent = new Intent("msc.lgy.gfc.is.ACTION_MAIN");
            broadcastIntent.setPackage(context.getPackageName());
            broadcastIntent.putExtra("status_type", event);
            broadcastIntent.putExtra("status_code", status);
            broadcastIntent.putExtra("status_data", msg);
            broadcastIntent.putExtra("status_latd", lat);
            broadcastIntent.putExtra("status_long", lon);
            broadcastIntent.putExtra("status_accu", acc);

            context.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Error events carry no fences or location, so zeros are sent for latitude, longitude and
        // accuracy.
        if (event.hasError()) {
            int errorCode = event.getErrorCode();

            sendStatusBroadcast(getApplicationContext(), 0, errorCode,
                    getErrorMessage(errorCode), 0, 0, 0);
        } else {
            int transition = event.getGeofenceTransition();
            List<Geofence> triggeringFences = event.getTriggeringGeofences();
            // An event that lists no triggering fences produces no broadcast.
            if (triggeringFences == null || triggeringFences.size() <= 0) {
                return;
            }

            for (Object obj : triggeringFences) {
                Geofence fence = (Geofence) obj;
                // The same triggering location applies to every fence in the event. For example,
                // entering two overlapping fences sends two broadcasts with the same coordinates
                // and transition, differing only in request id.
                Location loc = event.getTriggeringLocation();
                double lat = 0;
                double lon = 0;
                float acc = 0;
                // If the location is missing, 0 is sent for all three values; if only the accuracy
                // is missing, just acc stays 0.
                if (loc != null) {
                    lat = loc.getLatitude();
                    lon = loc.getLongitude();
                    if (loc.hasAccuracy())
                        acc = loc.getAccuracy();
                }
                sendStatusBroadcast(getApplicationContext(), 1, transition,
                        fence.getRequestId(), lat, lon, acc);
            }
        }
    }

    /**
     * Any code outside 1000–1002 maps to "UNKNOWN".
     */
    public String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1000:
                return "NOT_AVAILABLE";
            case 1001:
                return "TOO_MANY_GEO_FENCES";
            case 1002:
                return "TOO_MANY_PENDING_INTENTS";
            default:
                return "UNKNOWN";
        }
    }
}
