/*
 * Registers and unregisters the active geofences with Play Services through a lazily built
 * GoogleApiClient. loadGeoFences fetches the fence list from the coordinate store and converts
 * each item into a Play Services Geofence. It then connects the client, whose connection callback
 * adds the fences with a PendingIntent aimed at GeoFenceService. stop swaps in removal callbacks
 * that remove the same fence ids by request id, clear the list and disconnect. It then drops the
 * singleton, so a later getInstance starts with a fresh manager and client.
 */
package com.quavebex.corp.msc15.location.geofence;

import timber.log.Timber;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.GeofencingRequest;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.LogCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofenceManager {

    /**
     * Created on the first getInstance call and set back to null by stop.
     */
    private static GeofenceManager instance;
    /**
     * Static, so the loaded list outlives any one manager. loadGeoFences only queries the store
     * when this is null, and stop nulls it so the next load fetches it again.
     */
    private static List<GeoFence> geoFences;
    /**
     * Held weakly: every callback and loadGeoFences first check that the context still exists, and
     * they return or skip work if it has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Geo-fences to be monitored by the location service.
     */
    private List<com.google.android.gms.location.Geofence> fences;
    /**
     * Built once by connect. While it is non-null, later connect calls neither rebuild it nor
     * reconnect it.
     */
    private GoogleApiClient client;
    /**
     * Set from the list size in loadGeoFences, not from the result of addGeofences, so it can be
     * true before or even without a successful add.
     */
    private boolean registered;
    /**
     * Snapshot of the static list taken by stop, so removal still knows the ids after geoFences is
     * nulled.
     */
    private List<GeoFence> removalFences;
    /**
     * Runs once the client connects after loadGeoFences. It sends the current fences to Play
     * Services, keeps the list on success, and broadcasts the status code on failure.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {

            if (contextRef.get() == null) {
                return;
            }

            try {
                Intent intent = new Intent(contextRef.get(), GeoFenceService.class);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
                // this service intent.
                PendingIntent geofenceTransitionPendingIntent =
                        PendingIntent.getService(contextRef.get(), 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                com.google.android.gms.location.LocationServices.GeofencingApi.addGeofences(
                        client,
                        buildRequest(),
                        geofenceTransitionPendingIntent
                ).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result status) {
                        if (((Status) status).isSuccess()) {
                            // On success the static list is sorted by id and, when logging is on,
                            // each name is logged with a running number.
                            saveGeoFences();
                        } else {
                            // Broadcast the status code of the error.
                            int statusCode = ((Status) status).getStatusCode();
                            // Uses the same type 0 error broadcast as GeoFenceService, with an
                            // empty message and zero coordinates.
                            GeoFenceService.sendStatusBroadcast(contextRef.get(),
                                    0, statusCode, "", 0, 0, 0);
                        }
                    }
                });
            } catch (SecurityException e) {
                // Adding geofences throws SecurityException when location permission is missing;
                // it is only logged.
                Timber.e(e);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            LogCategory.GEO_FENCING.log("Connecting to GoogleApiClient suspended.");
        }
    };

    /**
     * Used by stop. It removes by request id the fences that stop snapshotted, and the client is
     * disconnected on every path.
     */
    private GoogleApiClient.ConnectionCallbacks removalCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // There is nothing to remove when no list was loaded before stop.
            if (removalFences == null) {
                client.disconnect();
                return;
            }
            List<String> idList = new ArrayList<>();
            for (GeoFence geoFence : removalFences) {
                idList.add(geoFence.getId());
            }
            LogCategory.GEO_FENCING.log(new StringBuilder
                    ("GFncCtr.cnnRmvLst count ").append(String.valueOf(idList.size())).toString());
            // With an empty snapshot no remove call is made and the client is simply disconnected.
            if (idList.size() > 0) {
                com.google.android.gms.location.LocationServices.GeofencingApi.removeGeofences(
                        client, idList
                ).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result gResult) {
                        Status status = (Status) gResult;
                        if (status.isSuccess()) {
                            // The static list is cleared only when the removal succeeds; on
                            // failure the list is kept and only a log line is written.
                            clearGeoFences();
                        } else {
                            // Log the status code and message of the failure.
                            String errorMessage = new StringBuilder
                                    ("Removing geo fence failed: ")
                                    .append(status.getStatusCode()).append(" ")
                                    .append(status.getStatusMessage()).toString();
                            LogCategory.GEO_FENCING.log(errorMessage);
                        }
                        client.disconnect();
                    }
                });
            } else {
                client.disconnect();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            LogCategory.GEO_FENCING.log("Connecting to GoogleApiClient suspended.");
        }
    };

    /**
     * Shared by both callback sets; a failed connection is only logged.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
            LogCategory.GEO_FENCING.log("Connecting to GoogleApiClient failed.");
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private GeofenceManager(Context context) {
        contextRef = new WeakReference<>(context);
        registered = false;
    }

    private void saveGeoFences() {
        if (geoFences == null) {
            return;
        }
        LogCategory.GEO_FENCING.log("saveGeoFences");
        // Sorting relies on GeoFence.compareTo, which compares ids.
        Collections.sort(geoFences);

        if (LogCategory.GEO_FENCING.isEnabled()) {
            int count = 0;
            for (GeoFence geoFence : geoFences) {
                LogCategory.GEO_FENCING.log(String.valueOf(++count) +
                        ". " + geoFence.getName());
            }
        }
    }

    /**
     * Only the context from the first call is kept. Later callers get the same instance until stop
     * runs.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /**
     * Empties the list object and then drops the static reference. The clear also empties any
     * other reference to that same list.
     */
    private void clearGeoFences() {
        LogCategory.GEO_FENCING.log("clearGeoFences");
        if (geoFences != null && geoFences.size() > 0) {
            geoFences.clear();
        }
        geoFences = null;
    }

    /**
     * Specifies the list of geo-fences to be monitored.
     *
     * @return the request for the geo-fences to be monitored.
     */
    private GeofencingRequest buildRequest() {
        // The initial trigger value 1 is the enter transition.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Initial trigger 1 (enter): an enter transition is triggered when the geo-fence is
        // added while the device is already inside it.
        builder.setInitialTrigger(1);

        // Add the geo-fences to be monitored by geo-fencing service.
        builder.addGeofences(fences);

        return builder.build();
    }

    /**
     * Main entry to this class: loads the stored geo-fences and, if there are any, builds them
     * and registers them with the location service.
     */
    public void loadGeoFences() {
        if (contextRef.get() == null) {
            return;
        }
        Context context = contextRef.get();
        if (contextRef.get() != null) {
            if (geoFences == null) {
                LogCategory.GEO_FENCING.log("GFncCtr.getGFnc");
                // Queried only when no list is cached, so a second call reuses the first result
                // even if the store has changed.
                geoFences = ((appPedidos) contextRef.get()
                        .getApplicationContext()).getCoordinateStore().getActiveGeofences();
            }
        }
        LogCategory.GEO_FENCING.log("GFncCtr.ldGFnc");
        if (geoFences != null && geoFences.size() > 0) {
            // Rebuilt on every call from the cached list. buildRequest sends whatever this holds
            // when the connection callback runs.
            fences = new ArrayList<>();
            for (GeoFence geoFence : geoFences) {
                fences.add(geoFence.buildGeofence());
            }
            // connect client with connection callbacks
            connect(connectionCallbacks, context);
        }

        registered = (geoFences != null && geoFences.size() > 0);
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Order matters: the snapshot must be taken before geoFences is nulled below, or the removal
     * would see nothing.
     */
    public static void stop(Context activity) {
        if (instance != null) {
            // the fences it registered go at once, on its connected client, before the list is dropped
            instance.removalFences = geoFences;
            // A connected client gets the removal right away. An unconnected one has its add
            // callback replaced, so removal, not adding, runs when it connects.
            if (instance.client != null && instance.client.isConnected()) instance.removalCallbacks.onConnected(null);
            else if (instance.client != null) {
                instance.client.unregisterConnectionCallbacks(instance.connectionCallbacks);
                instance.client.registerConnectionCallbacks(instance.removalCallbacks);
            }
            // connect client with removal callbacks
            instance.connect(instance.removalCallbacks, activity);
            instance.registered = false;
            geoFences = null;
        }
        // Runs even when there was no instance, so stop can be called safely more than once.
        instance = null;
    }

    /**
     * The callback is only attached when a new client is built. An existing client keeps whatever
     * callbacks it already has.
     */
    private void connect(GoogleApiClient.ConnectionCallbacks callback, Context activity) {
        if (client == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            builder.addApi(com.google.android.gms.location.LocationServices.API);
            builder.addConnectionCallbacks(callback);
            builder.addOnConnectionFailedListener(connectionFailedListener);
            client = builder.build();
            client.connect();
        }
    }
}
