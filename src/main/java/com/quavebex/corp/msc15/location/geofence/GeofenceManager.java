package com.quavebex.corp.msc15.location.geofence;

import timber.log.Timber;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.g_2;
import com.google.android.gms.common.api.h_2;
import com.google.android.gms.location.f_2;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.LogCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton. The GeoFence list is static and shared. The context is held weakly, so once it is
 * collected, loading and the registration callback return without doing anything.
 */
public class GeofenceManager {

    private static GeofenceManager instance;
    private static List<GeoFence> geoFences;
    private final WeakReference<Context> contextRef;
    /**
     * Geo-fences to be monitored by the location service.
     */
    private List<com.google.android.gms.location.c_2> fences;
    private c_2 client;
    private boolean registered;
    private c_2.b connectionCallbacks = new c_2.b() {
        @Override
        public void c(Bundle bundle) {

            if (contextRef.get() == null) {
                return;
            }

            try {
                Intent intent = new Intent(contextRef.get(), GeoFenceService.class);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for
                // the same service intent before this one is created.
                PendingIntent geofenceTransitionPendingIntent =
                        PendingIntent.getService(contextRef.get(), 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                ((e.c.a.b.d.e.f_2) com.google.android.gms.location.i_2.e).a(
                        client,
                        buildRequest(),
                        geofenceTransitionPendingIntent
                ).a(new h_2() {
                    @Override
                    public void a(g_2 status) {
                        // On success the cached list is only sorted and logged. On failure a type
                        // 0 status broadcast goes out with an empty message.
                        if (((Status) status).q()) {
                            saveGeoFences();
                        } else {
                            // Broadcast the status code of the error.
                            int statusCode = ((Status) status).k();
                            GeoFenceService.sendStatusBroadcast(contextRef.get(),
                                    0, statusCode, "", 0, 0, 0);
                        }
                    }
                });
            } catch (SecurityException e) {
                // A SecurityException ends the attempt here, with no status broadcast.
                Timber.e(e);
            }
        }

        @Override
        public void a(int i) {
            LogCategory.GEO_FENCING.log("Connecting to GoogleApiClient suspended.");
        }
    };

    private c_2.b removalCallbacks = new c_2.b() {
        @Override
        public void c(Bundle bundle) {
            // There is nothing to remove when the list was never loaded or has already been
            // dropped.
            if (geoFences == null) {
                return;
            }
            List<String> idList = new ArrayList<>();
            for (GeoFence geoFence : geoFences) {
                idList.add(geoFence.getId());
            }
            LogCategory.GEO_FENCING.log(new StringBuilder
                    ("GFncCtr.cnnRmvLst count ").append(String.valueOf(idList.size())).toString());
            // With an empty id list, no removal call is made and the list is not cleared.
            if (idList.size() > 0) {
                ((e.c.a.b.d.e.f_2) com.google.android.gms.location.i_2.e).a(
                        client, idList
                ).a(new h_2() {
                    @Override
                    public void a(g_2 gResult) {
                        Status status = (Status) gResult;
                        if (status.q()) {
                            // Dropping the list forces the next loadGeoFences to read the
                            // repository again.
                            clearGeoFences();
                        } else {
                            // Log the status code and message of the failure.
                            String errorMessage = new StringBuilder
                                    ("Removing geo fence failed: ")
                                    .append(status.k()).append(" ")
                                    .append(status.o()).toString();
                            LogCategory.GEO_FENCING.log(errorMessage);
                        }
                    }
                });
            }
        }

        @Override
        public void a(int i) {
            LogCategory.GEO_FENCING.log("Connecting to GoogleApiClient suspended.");
        }
    };

    private c_2.c_3 connectionFailedListener = new c_2.c_3() {
        @Override
        public void a(com.google.android.gms.common.b connectionResult) {
            LogCategory.GEO_FENCING.log("Connecting to GoogleApiClient failed.");
        }
    };

    private GeofenceManager(Context context) {
        contextRef = new WeakReference<>(context);
        registered = false;
    }

    private void saveGeoFences() {
        if (geoFences == null) {
            return;
        }
        LogCategory.GEO_FENCING.log("saveGeoFences");
        // This sorts the shared list in place by id; a null id throws here.
        Collections.sort(geoFences);

        if (LogCategory.GEO_FENCING.isEnabled()) {
            int count = 0;
            for (GeoFence geoFence : geoFences) {
                // Entries are numbered from 1, for example "1. " followed by the first fence's
                // name.
                LogCategory.GEO_FENCING.log(String.valueOf(++count) +
                        ". " + geoFence.getName());
            }
        }
    }

    /**
     * Only the first caller's context is kept. Later calls return the same instance whatever
     * context they pass, until stop resets it.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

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
    private f_2 buildRequest() {
        // This reads fences, so it must run after loadGeoFences has built them.
        f_2.a builder = new f_2.a();
        // Initial trigger 1 (enter): an enter transition is triggered when the geo-fence is
        // added while the device is already inside it.
        builder.a(1);

        // Add the geo-fences to be monitored by geo-fencing service.
        builder.a(fences);

        return builder.a();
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
            // The repository is read only while the cached list is null; otherwise the earlier
            // list is reused.
            if (geoFences == null) {
                LogCategory.GEO_FENCING.log("GFncCtr.getGFnc");
                geoFences = ((appPedidos) contextRef.get()
                        .getApplicationContext()).getGeoFenceRepo().getAll();
            }
        }
        LogCategory.GEO_FENCING.log("GFncCtr.ldGFnc");
        if (geoFences != null && geoFences.size() > 0) {
            // The fence list is rebuilt on every call from the cached GeoFence list.
            fences = new ArrayList<>();
            for (GeoFence geoFence : geoFences) {
                fences.add(geoFence.buildGeofence());
            }
            // connect client with connection callbacks
            connect(connectionCallbacks, context);
        }

        // registered is set as soon as there is at least one fence, before the connection or
        // registration result is known.
        registered = (geoFences != null && geoFences.size() > 0);
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * This clears the static list and the instance, so the next getInstance starts over and
     * loadGeoFences reloads from the repository.
     */
    public static void stop(Context activity) {
        if (instance != null) {
            // connect client with removal callbacks
            instance.connect(instance.removalCallbacks, activity);
            instance.registered = false;
            geoFences = null;
        }
        instance = null;
    }

    private void connect(c_2.b callback, Context activity) {
        // Only the first call per instance creates and connects a client. Later calls leave it
        // unchanged, whatever callback they pass.
        if (client == null) {
            c_2.a builder = new c_2.a(activity);
            builder.a(com.google.android.gms.location.i_2.c);
            builder.a(callback);
            builder.a(connectionFailedListener);
            client = builder.a();
            client.a();
        }
    }
}
