/*
 * Runs as a sticky background service that, while the user's work schedule is active, takes
 * platform GPS and network fixes, filters each one and stores the accepted ones as location events
 * with battery level, an accuracy score and the latest activity data. A self-rescheduling GPS tick
 * re-checks permissions, schedule and module flags each time, then starts or ends the schedule,
 * the periodic sync runnables, geofencing and the alarm look-ahead. A lost-signal runnable fires
 * only after a minute with no processed fix. Activity-recognition broadcasts update the movement
 * state shared through GeoPreferences, and an internal timer broadcast switches GPS request
 * intervals and records user stops. Geofence transitions come either from a geofencing broadcast
 * or from manual distance and polygon checks on accurate fixes, and each recorded one triggers a
 * sync and a notification.
 */
package com.quavebex.corp.msc15.location.Logistica;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.brcAlalmDozeApp;
import com.quavebex.corp.msc15.helpers.NotificationHelper;
import com.quavebex.corp.msc15.location.ConnectionEvent;
import com.quavebex.corp.msc15.location.ConnectivityReceiver;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.location.GeoTimingSetting;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.corp.msc15.location.escuchadores.bcrAlarmSrvLocation;
import com.quavebex.corp.msc15.location.escuchadores.bcrNotificacion;
import com.quavebex.corp.msc15.location.geofence.GeoFence;
import com.quavebex.corp.msc15.location.geofence.GeofenceManager;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.rutas.frmRutasActivity;
import com.quavebex.corp.msc15.services.ItServSincronizaTodo;
import com.quavebex.corp.msc15.services.servNotificacion;
import com.quavebex.util.DozeAlarmScheduler;
import com.quavebex.util.LogCategory;
import com.quavebex.util.MscUtils;
import com.quavebex.util.NotificationType;

import app.records.ContactRecord;
import corp.msc.pro.R;
import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One instance receives location fixes, GPS status changes and Play services connection callbacks.
 * The handlers below use the default constructor, so they bind to the looper of the thread that
 * builds the service, the main thread for an Android service. The runnables and receivers
 * therefore run one at a time and share the fields without further locking, apart from the
 * synchronized geofence methods.
 */
public class srvLocation extends Service implements
        LocationListener,
        GpsStatus.Listener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public appPedidos app;
    /**
     * Transition code written by validateGeofences, validateGeofence and updateGeofenceTransition,
     * and read by sendGeofenceEvent, which records nothing while it holds 4.
     */
    int geofenceState;
    public Handler gpsHandler = new Handler();
    public Handler travelHandler = new Handler();
    /**
     * Carries three runnables, lostSignalRunnable, resetRunnable and userStopRunnable, so clearing
     * it in onDestroy cancels all three.
     */
    public Handler signalHandler = new Handler();
    public Handler geofenceHandler = new Handler();
    public Handler syncTodoHandler = new Handler();
    public Handler syncGeoHandler = new Handler();
    public Handler startHandler = new Handler();
    /**
     * Taken in onCreate with a one-second timeout, so it releases itself without an explicit
     * release call.
     */
    public PowerManager.WakeLock wakeLock = null;
    public GeoPreferences locationState;
    public LocationManager locationManager = null;
    public long syncGeoInterval;
    public long syncTodoInterval;
    public Location signalLocation;
    /**
     * Recomputed from the fix accuracy on every saveLocation call with a non-null location, then
     * passed to the coordinate store.
     */
    private int accuracyScore = 0;
    /**
     * Repost interval of userStopRunnable once it is running; the first run waits
     * Intervals.userStopDelay instead.
     */
    public long userStopInterval = TimeUnit.MINUTES.toMillis(10);
    /**
     * While true, processLocation drops speedless fixes, slow fixes without a large jump, fixes
     * under 30 m from the last one and fixes with much worse accuracy, except on the first
     * coordinate of the day.
     */
    public boolean strictFiltering = true;
    /**
     * Read only by resetRunnable, where true forces a GPS restart even when the user is not still.
     */
    public boolean resetPending = false;
    /**
     * Set by updateActivity; resetRunnable restarts GPS and the lost-signal cycle only while this
     * or resetPending is true.
     */
    public boolean userStill = true;
    /**
     * Refreshed from the coordinate store in requestGpsUpdates and startFreshLocation. While true,
     * the distance filter is 0 and the speed, distance and accuracy filters are skipped.
     * saveLocation clears it after the first successful save.
     */
    public boolean firstCoordinate = true;
    public boolean geofenceEnabled = false;
    public boolean activeLine = false;
    public boolean alarmSoon = false;
    /**
     * Lower bound of the alarm query. It starts at midnight of the day the service was created and
     * moves to the current time after each query, so each look covers only the span since the
     * previous one.
     */
    private String alarmCheckedAt = AppComponents.dates.getCurrentDate() + " 00:00:00";
    /**
     * Last location passed to saveLocation, except GoogleApiLoc fixes, or the last stored event
     * location loaded from the coordinate store. It is the reference for the distance and accuracy
     * filters and the location saved with stop, signal and power events.
     */
    public Location lastLocation = null;
    /**
     * Last fix with an accuracy of 80 m or better, from either the platform listener or the fused
     * broadcast.
     */
    public Location latestLocation = null;
    public Location apiLocation = null;
    private ConnectivityReceiver connectivityReceiver = null;
    /**
     * Minimum time between updates passed to requestLocationUpdates; it stays 0 on the first
     * coordinate so fixes arrive as fast as the providers give them.
     */
    private long updateInterval = 0;
    private int userId = 0;
    String userName = "";
    private GoogleApiClient apiClient = null;
    /**
     * Pending intent for activity-recognition updates; a null value tells onConnected to register
     * again, and each disconnect path sets it back to null.
     */
    private PendingIntent activityIntent = null;
    private PowerManager powerManager;

    /**
     * Fixed delays. The stop-travel delay is the wait between an activity stop and the "not
     * moving" timer broadcast; the user-stop delay is the wait before the first userStopRunnable;
     * the signal delay is the silence that triggers lostSignalRunnable and the spacing of the
     * reset cycle.
     */
    private static final class Intervals {

        private static final long stopTravelDelay = TimeUnit.MINUTES.toMillis(2);
        private static final long userStopDelay = TimeUnit.MINUTES.toMillis(5);
        private static final long signalCheckDelay = TimeUnit.MINUTES.toMillis(1);
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("srvLocation.onBind");
        return null;

    }

    /**
     * Missing permissions end setup right away, since checkPermissions has already called
     * stopSelf. Otherwise initialization and the first GPS tick run after one second, the
     * lost-signal check after one minute, and the two sync runnables after their configured
     * intervals. The receivers are registered last so that broadcasts find the handlers and
     * runnables already in place.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        log("onCreate", "");
        if (!checkPermissions()) {
            return;
        }

        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    srvLocation.class.getName());
            // Holds the CPU for at most one second while the service starts.
            wakeLock.acquire(1000L);
        }

        // Both intervals must be read before the sync runnables are posted, because they are the
        // post delays.
        syncGeoInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncGeo);
        syncTodoInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncTodo);
        startHandler.postDelayed(initRunnable, TimeUnit.SECONDS.toMillis(1L));
        signalHandler.postDelayed(lostSignalRunnable, Intervals.signalCheckDelay);
        gpsHandler.postDelayed(gpsRunnable, TimeUnit.SECONDS.toMillis(1L));
        syncTodoHandler.postDelayed(syncTodoRunnable, syncTodoInterval);
        syncGeoHandler.postDelayed(syncGeoRunnable, syncGeoInterval);
        DozeAlarmScheduler.getInstance(getApplicationContext()).restartDozeAlarm();
        // Most of these actions are custom ones sent inside the app. Among the "msc." actions,
        // only the two device-admin ones produce an event in eventReceiver; the two
        // "msc.android.os" actions fall through with no effect.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFICATION_DELETED");
        intentFilter.addAction("endSrvlocation");
        intentFilter.addAction("LOCATION_FUSE_CHANGED");
        intentFilter.addAction("ImActive");
        intentFilter.addAction("changeDateTime");
        intentFilter.addAction("msc.lgy.gfc.is.ACTION_MAIN");
        intentFilter.addAction("srvLocation.CHANGE_TIME_SYNC_GEO");
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        intentFilter.addAction("msc.android.app.action.DEVICE_ADMIN_ENABLED");
        intentFilter.addAction("msc.android.app.action.DEVICE_ADMIN_DISABLED");
        intentFilter.addAction("msc.android.os.action.DEVICE_IDLE_MODE_CHANGED");
        intentFilter.addAction("msc.android.os.action.POWER_SAVE_MODE_CHANGED");
        AppComponents.device.registerReceiver(this, eventReceiver, intentFilter);
        // Creates locationState here too, because callbacks can arrive before initRunnable has run
        // initialize one second later.
        loadUserData();
        // A separate receiver for the internal timer broadcast sent by handleActivityRecognition
        // and stopTravelRunnable.
        IntentFilter timerFilter = new IntentFilter("srvLocation_setTimerLocation");
        AppComponents.device.registerReceiver(this, movementReceiver, timerFilter);

    }

    /**
     * Checks permissions again because they may have been revoked during the one-second delay
     * since onCreate.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.i("srvLocation.onCreate rnInitialize run");
            if (!checkPermissions()) {
                return;
            }

            initialize();
        }

    };

    /**
     * Runs after a stop was detected, then every userStopInterval (10 minutes) for as long as it
     * stays queued. With a known last location it records another UserStop while the schedule is
     * active, asks the fused service for a fresh fix, keeps the stopped flag set and keeps GPS on
     * the user-stop interval. movementReceiver removes it when movement resumes.
     */
    private Runnable userStopRunnable = new Runnable() {
        @Override
        public void run() {

            if (lastLocation != null) {

                if (locationState.isScheduleActive()) {
                    saveLocation(LocationEventType.UserStop, lastLocation);
                }

                startFreshLocation();
                locationState.setStopped(true);
                requestGpsUpdates(true, true);
            }

            // Reposts itself even without a last location, so the stop cycle ends only when
            // someone removes it from signalHandler.
            signalHandler.postDelayed(userStopRunnable, userStopInterval);
        }

    };

    /**
     * Main periodic tick of the service. Each run refreshes app data and the user, then either
     * drives the schedule, GPS, geofencing, alarms and sync, or stops the service when the line or
     * package flag is off. The finally block reposts it whatever happens.
     */
    private Runnable gpsRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                // Removing pending copies first means the repost in finally leaves exactly one
                // queued tick, even if another path posted it meanwhile.
                gpsHandler.removeCallbacks(this);
                if (appPedidos.needsRefresh(getApplicationContext())) {
                    getApp().refreshData();
                }
                log("rnGPS", "run()");
                // This return still runs the finally block, so the tick is queued again while the
                // stopSelf from checkPermissions takes effect.
                if (!checkPermissions()) {
                    return;
                }

                loadUserData();
                flushLog();
                initDatabase();

                // Derives how many ticks pass between alarm checks from the tick length in
                // seconds: over 180 s gives 1, 121 to 180 gives 2, 61 to 120 gives 4, and 60 or
                // less gives 5. For example, 90000 ms gives 90 s, hence 4, so alarms are looked up
                // about every six minutes.
                long longTime = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeRunnableSrvLocation);
                int maximumCounterValue = (int) longTime / 1000 > 180
                        ? 1
                        : (int) longTime / 1000 > 120
                        && (int) longTime / 1000 <= 180 ? 2
                        : (int) longTime / 1000 > 60
                        && (int) longTime / 1000 <= 120
                        ? 4
                        : 5;

                // The service keeps working only while both stored flags are true; otherwise the
                // else branch writes the active-line flag back and stops the service.
                if (AppComponents.dialogs.getBooleanPref(getApplicationContext(), "isActiveLine") && AppComponents.dialogs.getBooleanPref(getApplicationContext(), "isActivePaquete")) {
                    checkMockLocations();
                    // The result is stored in locationState so that the receivers and listeners,
                    // which check isScheduleActive, follow the same decision.
                    activeLine = AppComponents.dialogs.checkSchedule(getApplicationContext(), true);
                    locationState.setScheduleActive(activeLine);

                    // The geolocation module must also be enabled for the current package before
                    // the schedule starts.
                    if (activeLine && getApp().getOrderDatabase().hasModule(Section.Geolocalizacion, getApp().getPackageId())) {
                        startSchedule();
                        requestGpsUpdates(false, false);
                        setupGeofencing();
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            AppComponents.dialogs.showGpsDialog(getApplicationContext());
                        }
                    } else {
                        // Outside the schedule or without the module, the schedule is closed, the
                        // fused service and geofencing are stopped and the GPS dialog is
                        // dismissed.
                        endSchedule();
                        stopFusedService();
                        stopGeofencing("srvLct.rnGPS");
                        AppComponents.dialogs.closeGpsDialog(getApplicationContext());
                    }

                    // The counter is kept in GeoPreferences, not in a field, so the alarm-check
                    // spacing carries across service restarts.
                    locationState.setAlarmTimeout(locationState.getAlarmTimeout() + 1);
                    if (locationState.getAlarmTimeout() >= maximumCounterValue) {
                        checkUpcomingAlarm();
                        locationState.setAlarmTimeout(0);
                    }

                    // alarmSoon comes from the last checkUpcomingAlarm call; the notification
                    // service is started only if it is not already running.
                    if (alarmSoon) {
                        if (MscUtils.getServiceStatus(servNotificacion.class, getApp()).equals(MscUtils.ServiceStatus.NOT_RUNNING)) {
                            Intent notificationIntent = new Intent(getApp(), servNotificacion.class);
                            getApp().startService(notificationIntent);
                        }

                    }

                    // Besides the periodic sync runnable, a full sync starts here as soon as the
                    // time since the last stored sync date exceeds the sync interval.
                    if (System.currentTimeMillis() - AppComponents.dates.parseDateTimeMillis(getApp().getLastSyncDate()) > syncTodoInterval) {
                        getApp().prepareSync();
                        Intent removeIntent = new Intent(getApp(), ItServSincronizaTodo.class);
                        getApp().startService(removeIntent);
                    }
                } else {
                    AppComponents.dialogs.setActiveLine(getApplicationContext(), AppComponents.dialogs.getBooleanPref(getApplicationContext(), "isActiveLine"));
                    stopSelf();
                }

            } catch (Exception e) {
                // Any failure in the tick is only logged; the finally block still reschedules it.
                log("rnGPS.catch", e.toString());
            } finally {
                // The interval is read again on every tick, so a parameter change applies from the
                // next run.
                gpsHandler.postDelayed(gpsRunnable, getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeRunnableSrvLocation));
            }

        }

    };

    /**
     * Stops the fused-location service only when it reports RUNNING; any failure while stopping is
     * logged and ignored.
     */
    private void stopFusedService() {

        if (MscUtils.getServiceStatus(srvLocationFused.class, getApplicationContext()).equals(MscUtils.ServiceStatus.RUNNING)) {
            try {
                stopService(new Intent(getApplicationContext(), srvLocationFused.class));
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Looks up the earliest alarm between alarmCheckedAt and 23:59 today and sets alarmSoon when
     * it is due within one GPS tick. Past-due alarms give a negative time and so also count as
     * soon. For example, with a 120-second tick, an alarm 90 seconds away gives 90 ≤ 120, so
     * alarmSoon becomes true. No alarm in the window clears the flag.
     */
    private void checkUpcomingAlarm() {

        Cursor cursor = null;

        try {
            // The first alarm since the previous look: one that came due meanwhile also starts
            // servNotificacion, which posts only alarms already due.
            String query = "SELECT * FROM ALARM WHERE fechora BETWEEN '" + alarmCheckedAt +
                    "' AND '" + AppComponents.dates.getCurrentDate() + " 23:59:00' ORDER BY fechora ASC LIMIT 1";
            cursor = getApp().getAlarmDao().queryAlarms(query);
            // Moved forward right after the query, before the cursor is read, so the next look
            // starts from this moment even if reading the row fails.
            alarmCheckedAt = AppComponents.dates.getLocalDateTime();

            if (cursor != null && cursor.moveToFirst()) {

                // The stored time has no seconds, as the appended ":00" assumes; the difference to
                // now is then turned into whole seconds.
                String date = cursor.getString(cursor.getColumnIndex("fechora")) + ":00";
                long time = (AppComponents.dates.parseDateTimeMillis(date) - System.currentTimeMillis()) / 1000L;
                Timber.i(time + ", fecha:" + date);
                // Both sides are in seconds: the tick interval is divided by 1000 in the same way.
                alarmSoon = time <= (getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeRunnableSrvLocation) / 1000L);

            } else {
                alarmSoon = false;
            }

        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // The cursor is closed on every path, including a failed query or a failed parse.
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Only the first call after a schedule start, while the pending flag is still set, sends
     * ScheduleOff, saves a ScheduleEnd event at the last location, drops GPS updates and
     * disconnects activity recognition. Later calls only reset the schedule state and cancel the
     * two sync runnables.
     */
    private void endSchedule() {

        if (locationState.isScheduleChangePending()) {

            notifyLocationEvent(ConnectionEvent.ScheduleOff);
            locationState.setScheduleChangePending(false);
            LocationEventType eventType = LocationEventType.ScheduleEnd;
            Location location = lastLocation;
            eventType.getDescription();
            // saveLocation lets ScheduleEnd through its schedule check, so this event is stored
            // even though the schedule has just ended; a null last location stores nothing.
            saveLocation(eventType, location);

            removeGpsUpdates("stopUserHour");
            //Quitamos el ActivityRecognition
            if (apiClient != null && apiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, activityIntent);
                activityIntent = null;
                apiClient.disconnect();
            }
        }

        // State 0 is what startSchedule checks for when it marks a same-day restart with state 2.
        locationState.setActiveScheduleState(0);
        // The sync runnables stay stopped until startSchedule or a CHANGE_TIME_SYNC_GEO broadcast
        // posts them again.
        syncGeoHandler.removeCallbacks(syncGeoRunnable);
        syncTodoHandler.removeCallbacks(syncTodoRunnable);

    }

    /**
     * Reads the sync interval again on each run, starts the full-sync service and requeues itself;
     * removing pending copies first keeps a single one queued.
     */
    private Runnable syncTodoRunnable = new Runnable() {
        @Override
        public void run() {

            /*
             * Obtenemos los valores de los tiempos
             */

            syncTodoInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncTodo);
            Intent intent = new Intent(getApplicationContext(), ItServSincronizaTodo.class);
            startService(intent);
            syncTodoHandler.removeCallbacks(syncTodoRunnable);
            syncTodoHandler.postDelayed(syncTodoRunnable, syncTodoInterval);
        }
    };

    /**
     * Same cycle as syncTodoRunnable, but each run sends an explicit broadcast to
     * bcrAlarmSrvLocation instead of starting a service.
     */
    private Runnable syncGeoRunnable = new Runnable() {
        @Override
        public void run() {

            /*
             * Obtenemos los valores de los tiempos
             */
            syncGeoInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncGeo);

            Intent alarmIntent = new Intent(getApplicationContext(), bcrAlarmSrvLocation.class);
            getApplicationContext().sendBroadcast(alarmIntent);
            syncGeoHandler.removeCallbacks(syncGeoRunnable);
            syncGeoHandler.postDelayed(syncGeoRunnable, syncGeoInterval);

        }
    };

    /**
     * Ignored outside the schedule. If the location manager was dropped, it first tries to
     * register updates again and gives up quietly when that still leaves no manager.
     */
    @Override
    public void onGpsStatusChanged(int event) {

        if (!locationState.isScheduleActive()) {
            return;
        }

        if (locationManager == null) {
            requestGpsUpdates(false, false);
        }

        if (locationManager == null) {
            return;
        }

        try {
            // Passing null makes the platform allocate a new status object to fill in on each
            // call.
            GpsStatus status = locationManager.getGpsStatus(null);
            Iterator<GpsSatellite> iterator = status.getSatellites().iterator();
            List<GpsSatellite> gpsSatList = new ArrayList<>();
            while (iterator.hasNext()) {
                GpsSatellite smallGpsSat = iterator.next();
                gpsSatList.add(smallGpsSat);
            }
            int numberOfSatellites = 0;
            for (GpsSatellite sat : gpsSatList) {
                if (!sat.usedInFix()) {
                    continue;
                }

                numberOfSatellites += 1;
                sat.getSnr();

            }

        } catch (SecurityException se) {
            // A revoked permission goes through checkPermissions, which stops the service when
            // permissions are missing.
            checkPermissions();
        }
    }

    /**
     * A null fix is logged and dropped. Fixes without accuracy, or with accuracy worse than 80 m,
     * skip the latestLocation update and the geofence checks but still go to processLocation,
     * which applies its own filters.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location == null) {
            MscUtils.logError("ADBM", "onLocationChanged location null");
            AppComponents.errorReporter.writeLog("srvLocation.onLocationChanged", "location -> null");
            return;
        }

        if (!location.hasAccuracy() || location.getAccuracy() > 80) {
        } else {
            this.latestLocation = location;
            if (this.shouldValidateGeofence() || locationState.isEnterPolygonalGeofence()) {
                validateGeofences(latestLocation);
            }
        }

        processLocation(location, false);

    }

    /**
     * Shows the service notification on every start. Because of START_STICKY, the system may
     * recreate the service after killing it and pass a null intent, which is why every extras
     * check here first tests the intent for null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationType.CHANNEL_07.showBroadcast(this,
                getString(R.string.app_name),
                getString(R.string.not_menu_open), bcrNotificacion.class);

        super.onStartCommand(intent, flags, startId);
        log("onStartCommand", "");

        // A start carrying this extra resets the app's running flag.
        if (intent != null && intent.getExtras() != null && intent.hasExtra("APP_MCSS_OPEN_MCS")) {
            Timber.i("APP_MCSS_OPEN_MCS");
            getApp().setAppRunning(false);
        }

        AppComponents.errorReporter.flush();
        // Runs on every start command as well as from initRunnable. Repeat calls are tolerated
        // because the connectivity receiver and the API client are each created only once.
        this.initialize();
        this.loadUserData();
        // The boot flag is true only when the start intent carries the "bcrMBt.nRcv" extra, and
        // false for every other start.
        locationState.setCurrentBoot(intent != null && intent.hasExtra("bcrMBt.nRcv") ? true : false);

        return Service.START_STICKY;
    }

    /**
     * Cancels the periodic runnables, unregisters the receivers, and stops geofencing, the fused
     * service, GPS updates and activity recognition. If the active-line flag is still set and
     * permissions hold, it then starts the service again, so the service keeps coming back while
     * the line is active.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        log("onDestroy", "");
        AppComponents.device.clearHandler(signalHandler);
        AppComponents.device.clearHandler(travelHandler);
        AppComponents.device.clearHandler(gpsHandler);
        AppComponents.device.clearHandler(syncGeoHandler);
        AppComponents.device.clearHandler(syncTodoHandler);
        // unregister logs and swallows any exception from unregistering, so a receiver that is not
        // registered does not abort the teardown.
        unregister(this.eventReceiver);
        unregister(this.eventReceiver);
        unregister(movementReceiver);

        try {

            // Cleared to null so a later initialize registers a fresh connectivity receiver.
            if (connectivityReceiver != null) {
                unregister(connectivityReceiver);
                connectivityReceiver = null;
            }

            stopGeofencing("srvLct.nDst");
            stopFusedService();
            removeGpsUpdates("onDestroy");

            if (apiClient != null && apiClient.isConnected()) {
                if (activityIntent != null) {
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, activityIntent);
                }
                activityIntent = null;
                apiClient.disconnect();
            }

            // checkPermissions can itself call stopSelf here; only with permissions present is a
            // new start requested.
            if (AppComponents.dialogs.getBooleanPref(getApplicationContext(), "isActiveLine") && checkPermissions()) {
                log("onDestroy", "isActiveLine true, start service");
                AppComponents.device.startService(getApplicationContext(), new Intent(getApplicationContext(), srvLocation.class), true);
            }

        } catch (Exception e) {
            log("onDestroy", "catch " + e.toString());
        }

    }

    /**
     * Replaces locationState with a new GeoPreferences, copies the schedule check into it, and
     * requests GPS updates when the schedule is active. It then connects the Play services client
     * for activity recognition, registers the connectivity receiver once and sets up geofencing.
     */
    private void initialize() {

        locationState = new GeoPreferences(getApplicationContext());

        activeLine = AppComponents.dialogs.checkSchedule(getApplicationContext(), true);
        locationState.setScheduleActive(activeLine);

        requestGpsUpdates(false, false);

        // Without Play services, apiClient stays null and activity recognition never starts; the
        // disconnect paths null-check apiClient for this reason.
        if (isPlayServicesAvailable()) {
            buildApiClient();
            // Skips connect while a connection is already in progress or established, since
            // initialize can run several times.
            if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                apiClient.connect();
            }
        }

        // The null check stops repeated initialize calls from registering the receiver more than
        // once.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE");
            filter.addAction("android.net.conn.DATA_ACTIVITY_CHANGE");
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(connectivityReceiver, filter);
        }

        setupGeofencing();
    }

    /**
     * Creates locationState only if it is still missing, and refreshes the cached user id and name
     * from the current user on every GPS tick.
     */
    private void loadUserData() {

        if (locationState == null) {
            locationState = new GeoPreferences(getApplicationContext());
        }

        userId = getApp().getCurrentUser().getId();
        userName = getApp().getCurrentUser().getName();
    }

    /**
     * Uses the same availability check and threshold as setupGeofencing; only SUCCESS counts as
     * available.
     */
    private boolean isPlayServicesAvailable() {

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, 12451000) == ConnectionResult.SUCCESS;
    }

    /**
     * For each package reported as a mock-location app, sends a MockLocation event unless the
     * coordinate store already holds one for that package today, so each package is reported at
     * most once per day.
     */
    private void checkMockLocations() {

        AppComponents.device.getMockLocationApps(getApplicationContext());
        for (String mockPackage : AppComponents.device.getMockLocationApps(getApplicationContext())) {
            if (!getApp().getCoordinateStore().hasEventWithObservation(AppComponents.dates.getCurrentDate(), mockPackage, LocationEventType.MockLocation)) {
                AppComponents.location.sendLocationEvent(getApplicationContext(), LocationEventType.MockLocation, mockPackage);
            }
        }
    }

    /**
     * Uses the geofencing API only when the geofence module is on, active geofences exist, Play
     * services are available and the best enabled provider for coarse criteria is the network
     * provider. Registration happens only if GeofenceManager is not yet registered. Every other
     * outcome clears the API status and stops any registration, which lets shouldValidateGeofence
     * choose the manual checks.
     */
    private void setupGeofencing() {

        geofenceEnabled = getApp().getOrderDatabase().hasModule(Section.Geofence, getApp().getPackageId());
        if (geofenceEnabled && getApp().getCoordinateStore().hasActiveGeofences()
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, 12451000) == ConnectionResult.SUCCESS) {
            boolean networkEnabled = false;

            if (locationManager != null) {
                Criteria hightAccuracy = new Criteria();
                hightAccuracy.setAccuracy(Criteria.ACCURACY_FINE);
                hightAccuracy.setAltitudeRequired(false);
                hightAccuracy.setBearingRequired(false);
                hightAccuracy.setSpeedRequired(false);
                hightAccuracy.setCostAllowed(true);
                hightAccuracy.setPowerRequirement(Criteria.POWER_HIGH);

                Criteria lowAccuracy = new Criteria();
                lowAccuracy.setAccuracy(Criteria.ACCURACY_COARSE);
                lowAccuracy.setAltitudeRequired(false);
                lowAccuracy.setBearingRequired(false);
                lowAccuracy.setSpeedRequired(false);
                lowAccuracy.setCostAllowed(true);
                lowAccuracy.setPowerRequirement(Criteria.POWER_MEDIUM);

                // The true argument limits the choice to providers that are currently enabled.
                String provider = locationManager.getBestProvider(lowAccuracy, true);
                networkEnabled = provider != null && provider.equals(LocationManager.NETWORK_PROVIDER);
            }

            // The early return keeps the API status true, so shouldValidateGeofence reports false
            // and the manual distance checks are skipped.
            if (networkEnabled && !GeofenceManager.getInstance(this).isRegistered()) {

                buildApiClient();
                locationState.setGeofenceApiStatus(true);
                GeofenceManager.getInstance(this).loadGeoFences();
                return;
            }

        }

        // Reached whenever one of the conditions above fails.
        locationState.setGeofenceApiStatus(false);
        stopGeofencing("startGeoFencing");

    }

    /**
     * True when fixes must be checked against geofences by hand: the module is on, the geofencing
     * API is not in use, active geofences exist and GeofenceManager holds no registration.
     */
    private boolean shouldValidateGeofence() {
        return this.geofenceEnabled
                && !locationState.isGeofenceApiStatus()
                && getApp().getCoordinateStore().hasActiveGeofences()
                && !GeofenceManager.getInstance(this).isRegistered();
    }

    private void removeHandlerCallbacks(Handler handlerName) {
        AppComponents.device.clearHandler(handlerName);
    }

    /**
     * The first call after a schedule start, while the pending flag is clear, sends ScheduleOn,
     * sets the flag, posts both sync runnables and requests GPS. Then a new day stores the date
     * and sets state 1; a same-day call with state 0, left by endSchedule, sets state 2, which
     * processLocation later turns back to 1.
     */
    private void startSchedule() {
        if (!locationState.isScheduleChangePending()) {

            notifyLocationEvent(ConnectionEvent.ScheduleOn);
            locationState.setScheduleChangePending(true);

            syncGeoInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncGeo);
            syncTodoInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncTodo);
            syncGeoHandler.postDelayed(syncGeoRunnable, syncGeoInterval);
            syncTodoHandler.postDelayed(syncTodoRunnable, syncTodoInterval);

            requestGpsUpdates(false, false);

        }

        if (!locationState.getLocationDate().equals(AppComponents.dates.getCurrentDate())) {
            locationState.setLocationDate(AppComponents.dates.getCurrentDate());
            locationState.setActiveScheduleState(1);
        } else if (locationState.getScheduleState() == 0) {
            locationState.setActiveScheduleState(2);
        }

    }

    private void flushLog() {
        AppComponents.errorReporter.flush();
    }

    /**
     * A failure to load the SQLite sequence values is only logged, so the GPS tick continues.
     */
    private void initDatabase() {

        try {
            MscUtils.loadSqliteConsecutive(getApplicationContext());
        } catch (Exception e) {
            MscUtils.logError("srvLocation", e.toString());
        }

    }

    /**
     * Registers activity updates once, with a 0 ms interval, delivered to
     * ActivityRecognitionIntentService. The null check stops a reconnect from registering a second
     * time; FLAG_UPDATE_CURRENT reuses any existing pending intent for that service.
     */
    @Override
    public void onConnected(Bundle arg0) {

        if (activityIntent == null) {
            activityIntent = PendingIntent.getService(this, 0, new Intent(this,
                    ActivityRecognitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 0L, activityIntent);
        }
    }

    /**
     * Suspension and connection failure are ignored; the client is reconnected only when
     * initialize runs again and finds it neither connecting nor connected.
     */
    @Override
    public void onConnectionSuspended(int arg0) {
    }

    /**
     * Casts the application context once and caches it; the application class must be appPedidos
     * or the cast throws.
     */
    private appPedidos getApp() {

        if (app == null)
            app = (appPedidos) getApplicationContext();

        return app;
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    /**
     * Provider enable and disable callbacks do nothing; gpsRunnable and lostSignalRunnable check
     * the GPS provider state themselves.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Posted with no delay by startFreshLocation when today has no coordinate yet. It registers
     * the previous day's events for the current user, then clears everything queued on
     * geofenceHandler.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            getApp().getCoordinateStore().registerPreviousDayEvents(getApp(), getApp().getCurrentUser().getId());
            removeHandlerCallbacks(geofenceHandler);
        }
    };

    /**
     * Handles the LOCATION_FUSE_CHANGED broadcast and ignores intents without the "locationfused"
     * extra. It applies the same 80 m gate as onLocationChanged for latestLocation and geofences,
     * stops the fused service so each startFreshLocation yields a single fix, and hands the fix to
     * processLocation.
     */
    private void handleFusedLocation(final Intent intent) {

        if (intent.getExtras() == null || !intent.hasExtra("locationfused")) {
            return;
        }

        // Assumes a non-null parcel whenever the extra is present.
        Location location = intent.getParcelableExtra("locationfused");
        if (!location.hasAccuracy() || location.getAccuracy() > 80) {
        } else {
            this.latestLocation = location;
            if (shouldValidateGeofence() || locationState.isEnterPolygonalGeofence()) {
                validateGeofences(latestLocation);
            }
        }

        stopFusedService();
        processLocation(location, true);

    }

    /**
     * Nulling the manager makes the next requestGpsUpdates fetch it again and tells
     * onGpsStatusChanged that updates are off.
     */
    private void removeGpsUpdates(String reason) {

        log("removeUpdatesGps", reason);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }

    }

    /**
     * Does nothing outside the schedule. The first argument picks the reset mode and the second
     * the stopped user. Not reset: first coordinate gives interval 0 and 0 m, otherwise the
     * capture interval and 10 m. Reset: a stopped user gets the user-stop interval and 10 m even
     * on the first coordinate, a moving user on the first coordinate gets 0 and 0 m, and otherwise
     * the capture interval and 10 m. Requesting again with the same listener updates the existing
     * registration.
     */
    private void requestGpsUpdates(boolean userStopReset, boolean userHesStopped) {

        if (!locationState.isScheduleActive()) {
            return;
        }

        try {

            // Cleared first so the first-coordinate branches, which do not set it, request updates
            // with no minimum time.
            updateInterval = 0;
            log("setUpdatesGps", "");
            firstCoordinate = getApp().getCoordinateStore().isFirstCoordinateToday(getApp().getCurrentUser().getId());

            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            float minDistance;
            if (!userStopReset) {
                if (firstCoordinate) {
                    minDistance = 0;
                } else {
                    updateInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocation);
                    minDistance = 10;
                }
            } else {

                if (firstCoordinate || userHesStopped) {
                    if (userHesStopped) {
                        updateInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocationUserStop);
                        minDistance = 10;
                    } else {
                        minDistance = 0;
                    }
                } else {
                    updateInterval = getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeCaptureLocation);
                    minDistance = 10;
                }

            }

            // Both providers share the same interval and distance and report to this listener, so
            // processLocation sees fixes from either.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, minDistance, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, minDistance, this);
            locationManager.addGpsStatusListener(this);
        } catch (SecurityException e1) {
            log("setUpdatesGps.catch", e1.toString());
            checkPermissions();
        } catch (NullPointerException | UnsupportedOperationException npe) { // GpsStatus: none from Android 12 on
        }
    }

    /**
     * Has a side effect: when the device helper reports missing permissions, the service stops
     * itself before returning false. Every caller in this class returns early on false.
     */
    private boolean checkPermissions() {

        log("checkPermission", "");
        if (!AppComponents.device.checkPermissions(getApplicationContext(), "")) {

            log("checkPermission", "faltan permisos");
            stopSelf();
            return false;
        }

        return true;
    }

    /**
     * Sets the Google API flag so processLocation saves the next fix as GoogleApiLoc. When
     * permissions hold, it queues previous-day registration on the first coordinate of the day and
     * starts the fused service if it is not running, telling it whether this is the first
     * coordinate.
     */
    private void startFreshLocation() {

        locationState.setGoogleApiStarted(true);
        if (checkPermissions()) {

            firstCoordinate = getApp().getCoordinateStore().isFirstCoordinateToday(getApp().getCurrentUser().getId());
            if (firstCoordinate) {
                geofenceHandler.postDelayed(updateRunnable, TimeUnit.SECONDS.toMillis(0L));
            }

            if (MscUtils.getServiceStatus(srvLocationFused.class, getApplicationContext()).equals(MscUtils.ServiceStatus.NOT_RUNNING)) {
                try {
                    AppComponents.device.startService(getApplicationContext(), new Intent(getApplicationContext(), srvLocationFused.class).putExtra("CambiarCriteriaDefault", firstCoordinate), false);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Handles the internal "srvLocation_setTimerLocation" broadcast, only while permissions hold
     * and the schedule is active. Moving cancels the user-stop cycle and returns GPS to the
     * capture interval. Stopped switches GPS to the user-stop interval, queues userStopRunnable
     * after five minutes, marks the user stopped, records a UserStop at the last location and asks
     * for a fresh fused fix.
     */
    private BroadcastReceiver movementReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!checkPermissions()) {
                return;
            }

            if (!locationState.isScheduleActive()) {
                return;
            }

            // Both senders always put the "moving" extra, so the extras bundle is not checked for
            // null here.
            if (intent.getExtras().getBoolean("moving")) {
                signalHandler.removeCallbacks(userStopRunnable);
                requestGpsUpdates(true, false);
            } else {

                requestGpsUpdates(true, true);
                signalHandler.postDelayed(userStopRunnable, Intervals.userStopDelay);
                // The stopped flag makes processLocation label the next accepted fix as UserRenew.
                locationState.setStopped(true);

                if (locationState.isScheduleActive()) {
                    saveLocation(LocationEventType.UserStop, lastLocation);
                }

                AppComponents.errorReporter.writeLog("rnLostSignal.setTimerLocation.onReceive()", "Usuario Detenido");
                MscUtils.logError("setTimerLocation", "Usuario Detenido");

                startFreshLocation();
            }
        }

    };

    /**
     * processLocation requeues this runnable one minute after each fix, so it runs only after a
     * silent minute, and only while the user is moving and GPS is not disabled. Each run raises a
     * stored counter. A SignalLost event is saved when the last event was of another type or when
     * the counter reaches 5. For example, after a SignalLost save, runs 1 to 4 only count, and the
     * fifth run saves again and resets the counter.
     */
    Runnable lostSignalRunnable = new Runnable() {
        @Override
        public void run() {

            if (!checkPermissions()) {
                return;
            }

            if (!locationState.isScheduleActive()) {
                return;
            }

            if (!locationState.isMovement() || (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                return;
            }

            try {

                // Without a last location in memory, the last stored event location is loaded,
                // with its event id in the extras.
                if (lastLocation == null) {
                    lastLocation = getApp().getCoordinateStore().withEventExtras(getApp().getCurrentUser().getId(), null, LocationEventType.SignalLost.getCode());
                    signalLocation = lastLocation;
                }

                locationState.setSignalLostCounter(locationState.getSignalLostCounter() + 1);
                if (lastLocation != null) {

                    // The "idevento" extra holds the event type of a stored location; a location
                    // without it is saved only on the fifth run.
                    if (lastLocation.getExtras() != null && lastLocation.getExtras().containsKey("idevento")) {
                        if (lastLocation.getExtras().getInt("idevento") != LocationEventType.SignalLost.getCode() || locationState.getSignalLostCounter() >= 5) {
                            if (locationState.isScheduleActive()) {
                                saveLocation(LocationEventType.SignalLost, lastLocation);
                            }
                            startFreshLocation();
                        }
                    } else if (locationState.getSignalLostCounter() >= 5) {
                        if (locationState.isScheduleActive()) {
                            saveLocation(LocationEventType.SignalLost, lastLocation);
                        }
                        startFreshLocation();
                    }
                }

                if (locationState.getSignalLostCounter() >= 5) {
                    locationState.setSignalLostCounter(0);
                    signalHandler.postDelayed(resetRunnable, Intervals.signalCheckDelay);
                }

                // The stored setting decides whether the lost-signal notification is shown or
                // cleared.
                if (getApp().getSettingsDao().isVibrateEnabled("SEÑAL PERDIDA ICONO")) {
                    NotificationType.CHANNEL_06.show(getApp(), getString(R.string.app_name), "Se ha perdido la señal del GPS!", null, null);
                } else {
                    NotificationType.CHANNEL_06.cancel(getApp());
                }

                notifyLocationEvent(ConnectionEvent.LostSignal);

            } catch (Exception exception) {
                log("rnLostSignal.catch", exception.toString());
            } finally {
                MscUtils.logError("rnLostSignal.Run()", "Se ha perdido la señal del GPS!");
            }

            // Each run that passes the early checks queues resetRunnable a minute later;
            // lostSignalRunnable does not requeue itself.
            signalHandler.postDelayed(resetRunnable, Intervals.signalCheckDelay);
        }

     };

    /**
     * When the user is still or a reset is pending, it drops and re-requests GPS updates and
     * queues lostSignalRunnable again a minute later, keeping the lost-signal cycle going.
     * Otherwise the cycle stops until processLocation restarts it with the next fix.
     */
    Runnable resetRunnable = new Runnable() {

        @Override
        public void run() {

            log("rnResetApp", "run()");
            if (!checkPermissions()) {
                return;
            }

            if (userStill || resetPending) {
                removeGpsUpdates("rnResetApp");
                requestGpsUpdates(false, false);
                signalHandler.removeCallbacks(lostSignalRunnable);
                signalHandler.postDelayed(lostSignalRunnable, Intervals.signalCheckDelay);
            }
        }

    };

    /**
     * Always writes to the error log with the tag prefixed. When the active-log preference is on,
     * it also appends to a daily file named after the current date with its hyphens removed.
     */
    private void log(String tag, String logMessage) {

        MscUtils.logError("ADBM", tag + logMessage);
        if (AppComponents.dialogs.getBooleanPref(getApplicationContext(), getString(R.string.KEY_ACTIVE_LOG))) {
            String errorTitle = "srvLocation." + tag;
            String logFileDir = "/SalesApp/LogFile/";
            String logFileName = "srvLocation_" + AppComponents.dates.getCurrentDate().replace("-", "") + ".txt";
            MscUtils.appendLogFile(errorTitle, logMessage, logFileDir, logFileName, false);
        }
    }

    /**
     * Dispatches the actions registered in onCreate. Only the doze, power-save and device-admin
     * cases set an event type, and that event is saved at the last known location while the
     * schedule is active. Any exception is logged so that one bad broadcast does not crash the
     * service.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (intent == null || intent.getAction() == null) {
                    return;
                }

                log("bcrSrvLocation", intent.getAction());
                LocationEventType eventType = null;
                switch (intent.getAction()) {
                    // Both handlers write the activity id and confidence; updateActivity runs
                    // second, so its movement value is the one left in locationState.
                    case "ImActive":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.brActivityRecognition";
                        handleActivityRecognition(intent);
                        updateActivity(intent);
                        break;
                    case "msc.lgy.gfc.is.ACTION_MAIN":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.brGeoFencing";
                        handleGeofenceEvent(intent);
                        break;
                    // Re-applies the stored schedule flag after a date or time change: starts the
                    // schedule, or ends it and closes the GPS dialog.
                    case "changeDateTime":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.brDateTimeChanged";
                        if (checkPermissions()) {
                            if (locationState.isScheduleActive()) {
                                startSchedule();
                            } else {
                                endSchedule();
                                AppComponents.dialogs.closeGpsDialog(getApplicationContext());
                            }
                        }
                        break;
                    // Reschedules the sync and GPS ticks with the current parameters, restarts the
                    // doze alarm and returns GPS requests to the capture interval.
                    case "srvLocation.CHANGE_TIME_SYNC_GEO":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.CHANGE_TIME_SYNC_GEO";
                        syncTodoHandler.removeCallbacks(syncTodoRunnable);
                        syncTodoHandler.postDelayed(syncTodoRunnable, getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncTodo));
                        syncGeoHandler.removeCallbacks(syncGeoRunnable);
                        syncGeoHandler.postDelayed(syncGeoRunnable, getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeSyncGeo));
                        gpsHandler.removeCallbacks(gpsRunnable);
                        gpsHandler.postDelayed(gpsRunnable, getApp().getParameterStore().getIntervalMillis(GeoTimingSetting.GeoTimeRunnableSrvLocation));
                        DozeAlarmScheduler.getInstance(getApplicationContext()).restartDozeAlarm();
                        requestGpsUpdates(true, false);
                        break;
                    case "endSrvlocation":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.brEndServLocation";
                        stopSelf();
                        break;
                    case "LOCATION_FUSE_CHANGED":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.brLocationFusedChanged";
                        handleFusedLocation(intent);
                        break;
                    case "NOTIFICATION_DELETED":
                        appPedidos.currentMethod = "srvLct.bcrSrvLocation.onReceive.brcNotificationDeleted";
                        break;
                    // Forwards the action with the "msc.app." prefix. From API 23 on, the current
                    // idle state picks DozeModeStart, which also sends the doze alarm broadcast,
                    // or DozeModeFinish; below that, no event is recorded.
                    case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                        broadcastAction(getApplicationContext(), intent.getAction());
                        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            eventType = LocationEventType.DozeModeFinish;
                            if (powerManager != null && powerManager.isDeviceIdleMode()) {
                                eventType = LocationEventType.DozeModeStart;
                                sendBroadcast(new Intent(getApplicationContext(), brcAlalmDozeApp.class));
                            }
                        }

                        break;
                    // Same pattern for power-save mode from API 21 on, choosing StandbyStart or
                    // StandbyFinish.
                    case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                        broadcastAction(getApplicationContext(), intent.getAction());
                        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            eventType = LocationEventType.StandbyFinish;
                            if (powerManager != null && powerManager.isPowerSaveMode()) {
                                eventType = LocationEventType.StandbyStart;
                                sendBroadcast(new Intent(getApplicationContext(), brcAlalmDozeApp.class));
                            }
                        }
                        break;
                    // The two device-admin actions share one case; the action string picks the
                    // active or inactive permission event.
                    case "msc.android.app.action.DEVICE_ADMIN_ENABLED":
                    case "msc.android.app.action.DEVICE_ADMIN_DISABLED":
                        eventType = intent.getAction().equals("msc.android.app.action.DEVICE_ADMIN_ENABLED") ? LocationEventType.PermissionDeviceAdminServiceMSCActive : LocationEventType.PermissionDeviceAdminServiceMSCInactive;
                        break;
                    case "msc.android.os.action.DEVICE_IDLE_MODE_CHANGED":
                    case "msc.android.os.action.POWER_SAVE_MODE_CHANGED":
                    default:
                        break;
                }

                if (eventType != null) {
                    log("bcrSrvLocation", eventType.getDescription());
                    if (locationState.isScheduleActive()) {
                        saveLocation(eventType, lastLocation);
                    }
                }
            } catch (Exception e) {
                log("bcrSrvLocation", e.toString());
            }
        }
    };

    /**
     * A null receiver is skipped, and any failure while unregistering is logged, not thrown.
     */
    private void unregister(BroadcastReceiver receiver) {

        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Reads the "moving" code and the confidence. Code 1 means moving; 0 means moving at
     * confidence 40 or below and stopped above it; 2 means stopped above 66 and moving otherwise;
     * other codes change nothing. Going from stopped to moving sends the moving timer broadcast
     * and ResumeTravel and cancels the stop timer. Going from moving to stopped queues
     * stopTravelRunnable two minutes ahead and sends StopTravel. For example, code 0 at 55 while
     * moving queues the stop timer and stores false.
     */
    private void handleActivityRecognition(Intent intent) {

        boolean isMoving = true;
        Calendar currentTime = Calendar.getInstance();
        String currentTimeString = new SimpleDateFormat("h:mm:ss a", Locale.US).format(currentTime.getTime());

        if (intent.getExtras().getInt("moving") == 1) {
            if (!locationState.isMovement()) {
                Intent timerIntent = new Intent("srvLocation_setTimerLocation");
                timerIntent.putExtra("moving", true);
                sendBroadcast(timerIntent);
                notifyLocationEvent(ConnectionEvent.ResumeTravel);
                travelHandler.removeCallbacks(stopTravelRunnable);
            }

            locationState.setMovement(true);

        } else {

            boolean stillMoving = false;
            if (intent.getExtras().getInt("moving") == 0) {
                if (intent.getExtras().getInt("confidence") <= 40) {
                    if (!locationState.isMovement()) {
                        Intent timerIntent = new Intent("srvLocation_setTimerLocation");
                        timerIntent.putExtra("moving", true);
                        sendBroadcast(timerIntent);
                        notifyLocationEvent(ConnectionEvent.ResumeTravel);
                        travelHandler.removeCallbacks(stopTravelRunnable);
                    }

                    locationState.setMovement(true);
                    stillMoving = true;

                } else {
                    if (locationState.isMovement()) {
                        travelHandler.postDelayed(stopTravelRunnable, Intervals.stopTravelDelay);
                        notifyLocationEvent(ConnectionEvent.StopTravel);
                    }

                    locationState.setMovement(false);
                }
            }

            if (intent.getExtras().getInt("moving") == 2) {
                if (intent.getExtras().getInt("confidence") > 66) {
                    if (locationState.isMovement()) {
                        notifyLocationEvent(ConnectionEvent.StopTravel);
                        travelHandler.postDelayed(stopTravelRunnable, Intervals.stopTravelDelay);
                    }

                    locationState.setMovement(false);
                    isMoving = false;
                } else {
                    if (!locationState.isMovement()) {
                        Intent timerIntent = new Intent("srvLocation_setTimerLocation");
                        timerIntent.putExtra("moving", true);
                        sendBroadcast(timerIntent);
                        notifyLocationEvent(ConnectionEvent.ResumeTravel);
                        travelHandler.removeCallbacks(stopTravelRunnable);
                    }

                    locationState.setMovement(true);
                }
            } else {
                // For codes other than 2, the logged value follows the low-confidence branch for
                // code 0 and is false otherwise.
                isMoving = stillMoving;
            }
        }

        // isMoving feeds only this log line.
        String getActivity = new StringBuilder(currentTimeString + " ")
                .append(intent.getStringExtra("activity"))
                .append(" Confidence : ")
                .append(intent.getExtras().getInt("confidence"))
                .append("\nMoving : ")
                .append(String.valueOf(isMoving))
                .toString();

        // processLocation reads these values, and the change time drives its three-minute rule.
        locationState.setActivityId(intent.getExtras().getInt("idactivity"));
        locationState.setProbability(intent.getExtras().getInt("confidence"));
        locationState.setLastActivityChangeTime(System.currentTimeMillis());

        MscUtils.logError("ADBM", intent.getExtras().getString("activity") + ", " + String.valueOf(intent.getExtras().getInt("confidence")));
        AppComponents.errorReporter.writeLog("frmPrincipal.ActivityRecognition", "getActivity -> " + getActivity);
    }

    /**
     * Sets userStill to false for activity 1 or 8 above 40 confidence or activity 7 above 66, and
     * to true otherwise, then stores that same value as the movement flag. For example, activity 7
     * at 50 gives true.
     */
    private void updateActivity(Intent intent) {

        MscUtils.logError("ADBM", "srvLocation.class activityReceiver onReceive");
        MscUtils.logError("ADBM", "Most Probable Name : " + intent.getExtras().getString("activity"));
        MscUtils.logError("ADBM", "Confidence : " + String.valueOf(intent.getExtras().getInt("confidence")));
        locationState.setActivityId(intent.getExtras().getInt("idactivity"));
        locationState.setProbability(intent.getExtras().getInt("confidence"));

        if (intent.getExtras().getInt("idactivity") == 1 && intent.getExtras().getInt("confidence") > 40) {
            userStill = false;
        } else if (intent.getExtras().getInt("idactivity") == 8 && intent.getExtras().getInt("confidence") > 40) {
            userStill = false;
        } else if (intent.getExtras().getInt("idactivity") == 7 && intent.getExtras().getInt("confidence") > 66) {
            userStill = false;
        } else {
            userStill = true;
        }

        locationState.setMovement(userStill);
    }

    /**
     * Handles the geofencing broadcast. Type 0 with the not-available code stops the registration
     * and clears the API status. Type 1 loads the geofence named by "status_data" and checks the
     * reported point with the distance rules, recording it as GeoFenceAPI. Type 2 stops and sets
     * up the registration again.
     */
    private void handleGeofenceEvent(Intent intent) {

        if (intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        int intentType = extras.getInt("status_type");
        int errorCode = extras.getInt("status_code");

        switch (intentType) {
            case 0:
                // 1000 = GEOFENCE_NOT_AVAILABLE
                if (errorCode == 1000) {
                    stopGeofencing("srvLct.brGFnc.nRcv gfNtAvl");
                    locationState.setGeofenceApiStatus(false);
                }
                break;
            case 1:
                // The id arrives as a string; a non-numeric value throws, and eventReceiver logs
                // the exception.
                int id = Integer.valueOf(extras.getString("status_data"));
                double latitude = extras.getDouble("status_latd");
                double longitude = extras.getDouble("status_long");
                float accuracy = extras.getFloat("status_accu");

                GeoFence currentGeofence = getApp().getCoordinateStore().loadGeofence(id);

                validateGeofence(currentGeofence, AppComponents.location.createLocationWithAccuracy(latitude, longitude, accuracy), "srvLocation.validateGeoFenceAppiGoogle", LocationEventType.GeoFenceAPI);
                break;
            case 2:
                stopGeofencing("srvLocation.brGeoFencing");
                setupGeofencing();
                break;
        }
    }

    /**
     * Logs the reason and stops GeofenceManager only when it holds a registration.
     */
    private void stopGeofencing(String reason) {

        if (GeofenceManager.getInstance(this).isRegistered()) {
            LogCategory.GEO_FENCING.log(reason);
            GeofenceManager.stop(this);
        }
    }

    /**
     * Runs two minutes after a stop is detected, unless movement resumes first, and tells
     * movementReceiver that the user stopped.
     */
    private Runnable stopTravelRunnable = new Runnable() {
        @Override
        public void run() {
            Intent timerIntent = new Intent("srvLocation_setTimerLocation");
            timerIntent.putExtra("moving", false);
            sendBroadcast(timerIntent);
        }
    };

    /**
     * Builds the activity-recognition client once, with this service as both callback targets. It
     * does not connect; initialize does that, so a client built from setupGeofencing stays
     * unconnected until the next initialize.
     */
    protected synchronized void buildApiClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(ActivityRecognition.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
        }

    }

    private void notifyLocationEvent(ConnectionEvent event) {
        locationState.notifyEvent(getApplicationContext(), event);
    }

    /**
     * Rebroadcasts the given action under the "msc.app." prefix.
     */
    private void broadcastAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction("msc.app." + action);
        context.sendBroadcast(intent);
    }

    /**
     * Working state shared by the synchronized geofence methods: each path sets these before
     * updateGeofenceTransition and sendGeofenceEvent read them. A non-null storedGeofence means an
     * entry is already recorded for the current geofence.
     */
    GeoFence currentGeofence = null;
    GeoFence storedGeofence = null;

    /**
     * When manual checks are off, every geofence with a recorded non-circular entry and every
     * entry polygon goes through handleGeofenceHit, with the state preset to exit. When they are
     * on, every active geofence is checked by circle distance through validateGeofence.
     */
    private synchronized void validateGeofences(Location location) {

        geofenceState = 2;
        if (!this.shouldValidateGeofence()) {

            List<GeoFence> activeGeofences = getApp().getCoordinateStore().getEntryGeofences(false);

            if (activeGeofences != null && activeGeofences.size() > 0) {
                for (GeoFence geofence : activeGeofences) {
                    currentGeofence = getApp().getCoordinateStore().loadGeofence(Integer.parseInt(geofence.getId()));
                    storedGeofence = geofence;
                    if (currentGeofence != null) {
                        // The stored entry's name becomes the current geofence id that
                        // sendGeofenceEvent records.
                        locationState.setCurrentGeofenceId(storedGeofence.getName());
                        handleGeofenceHit(location, "srvLocation.validateGeoFenceManual");
                    }
                }
            }

            List<GeoFence> inactiveGeofences = getApp().getCoordinateStore().getEntryPolygons();
            if (!(inactiveGeofences == null || inactiveGeofences.size() <= 0)) {
                for (GeoFence geofence : inactiveGeofences) {
                    currentGeofence = getApp().getCoordinateStore().loadGeofence(Integer.parseInt(geofence.getId()));
                    // No stored entry, so the polygon branch of updateGeofenceTransition may
                    // insert one and report an entry.
                    storedGeofence = null;
                    if (currentGeofence != null)
                        handleGeofenceHit(location, "srvLocation.validateGeoFenceManual");
                }
            }

            return;
        }

        List<GeoFence> geofences = getApp().getCoordinateStore().getActiveGeofences();
        if (!(geofences == null || geofences.size() <= 0)) {
            for (GeoFence geofence : geofences) {
                validateGeofence(getApp().getCoordinateStore().loadGeofence(Integer.parseInt(geofence.getId())), location, "srvLocation.validateGeoFenceManual", LocationEventType.GeoFenceDistance);
            }
        }

    }

    /**
     * Marks the loaded geofence inactive so that updateGeofenceTransition takes its polygon
     * branch, then records the result as GeoFenceDistance.
     */
    private synchronized void handleGeofenceHit(Location location, String locationTag) {
        currentGeofence.setActive(false);
        updateGeofenceTransition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        sendGeofenceEvent(LocationEventType.GeoFenceDistance, location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    /**
     * Deletes old entry records and clears the polygon and circular flags once no records remain
     * to justify them; sendGeofenceEvent runs it after every call.
     */
    private synchronized void refreshFlags() {
        getApp().getCoordinateStore().deleteOldEntries();
        if (locationState.isEnterPolygonalGeofence() && !getApp().getCoordinateStore().hasActiveEntries(false) && !getApp().getCoordinateStore().hasTodayPolygonEntries()) {
            locationState.setEnterPolygonalGeofence(false);
        }

        if (locationState.isEnterCircularGeofence() && !getApp().getCoordinateStore().hasActiveEntries(true)) {
            locationState.setEnterCircularGeofence(false);
        }

    }

    // geofenceState: 1 = entrada, 2 = salida, 4 = sin transicion
    private synchronized void validateGeofence(GeoFence geoFence, Location userCurrentLocation, String locationTag, LocationEventType eventType) {

        // Checks the fix against the circle around the geofence centre. With a recorded entry,
        // only a point beyond the radius continues, as an exit; without one, only a point within
        // the radius continues, as an entry. For example, with a 100 m radius and a recorded
        // entry, a fix 120 m away sets state 2.
        Location geofenceLocation = AppComponents.location.createLocation(geoFence.getLatitude(), geoFence.getLongitude());

        locationTag += ".validateGeofence";
        // Default of no transition, for the early returns below.
        geofenceState = 4;
        currentGeofence = geoFence;
        // Looks up an open entry record for this geofence id.
        storedGeofence = getApp().getCoordinateStore().findEntryGeofence(Integer.parseInt(geoFence.getId()));
        String logMessage =
                "IdGeofence:" + currentGeofence.getId() +
                        "|Name:" + currentGeofence.getName() +
                        "|cirular:" + currentGeofence.isActive() +
                        "|Lat:" + userCurrentLocation.getLatitude() +
                        "|Lon:" + userCurrentLocation.getLongitude() +
                        "|Acc:" + userCurrentLocation.getAccuracy();

        if (storedGeofence != null) {
            if (!(geofenceLocation.distanceTo(userCurrentLocation) > geoFence.getRadius())) {
                return;
            }

            geofenceState = 2;
            locationState.setCurrentGeofenceId(storedGeofence.getName());
        } else {
            if (!(geofenceLocation.distanceTo(userCurrentLocation) <= geoFence.getRadius())) {
                return;
            }

            geofenceState = 1;
        }

        if (currentGeofence != null) {
            updateGeofenceTransition(userCurrentLocation.getLatitude(), userCurrentLocation.getLongitude(), userCurrentLocation.getAccuracy());
            sendGeofenceEvent(eventType, userCurrentLocation.getLatitude(), userCurrentLocation.getLongitude(), userCurrentLocation.getAccuracy());
        }
    }

    /**
     * An inactive geofence is treated as a polygon. Without a recorded entry, it sets the polygon
     * flag and inserts an entry if none exists. The point-in-polygon test then gives 1 for inside
     * with no prior entry, 2 for outside with one, and 4 otherwise. For circles, the code below
     * can cancel a state already set.
     */
    private synchronized void updateGeofenceTransition(double locationLatitude, double locationLongitude, float locationAccuracy) {

        boolean isInside;
        if (!currentGeofence.isActive()) {
            // Geocerca poligonal
            if (storedGeofence == null) {
                locationState.setEnterPolygonalGeofence(true);
                getApp().getCoordinateStore().insertPolygonEntryIfAbsent(currentGeofence, locationLatitude, locationLongitude, AppComponents.dates.getLocalDateTime());
            }

            isInside = AppComponents.location.isPointInPolygon(locationLatitude, locationLongitude, AppComponents.location.toGeofencePoints(currentGeofence.getSubFences()));
            // Resets any preset state, so only the polygon test decides.
            geofenceState = 4;
            if (isInside && storedGeofence == null) {
                geofenceState = 1;
            } else if (!isInside && storedGeofence != null) {
                geofenceState = 2;
            }

            String logMessage = "|Geofence:" + currentGeofence.getName() + "|transition:" + geofenceState + "|isDentro:" + isInside;
            return;
        }

        // An exit stands only if the last location is also beyond the radius. Without a last
        // location, accuracy worse than 80 m cancels it and sets the circular flag, so
        // processLocation rechecks later fixes.
        if (geofenceState == 2) {
            if (this.lastLocation != null) {
                if (!(lastLocation.distanceTo(AppComponents.location.createLocation(currentGeofence.getLatitude(), currentGeofence.getLongitude())) > currentGeofence.getRadius())) {
                    geofenceState = 4;
                }
            } else if (!(locationAccuracy <= 80)) {
                geofenceState = 4;
                locationState.setEnterCircularGeofence(true);
            }
        } else if (geofenceState == 1 && locationAccuracy >= 60) {
            if (lastLocation == null || !(lastLocation.distanceTo(AppComponents.location.createLocation(currentGeofence.getLatitude(), currentGeofence.getLongitude())) <= currentGeofence.getRadius())) {
                geofenceState = 4;
            }
        }
    }

    /**
     * A real transition is sent only when the store reports that it recorded it. Then it starts
     * the geofence sync, sends the enter or exit event and notifies the user by name. refreshFlags
     * runs on every call.
     */
    private synchronized void sendGeofenceEvent(LocationEventType eventType, double latitude, double longitude, float accuracy) {

        if (currentGeofence != null) {
            if (geofenceState != 4 && getApp().getCoordinateStore().recordTransition(locationState.getCurrentGeofenceId(),
                    currentGeofence, AppComponents.dates.getLocalDateTime(), geofenceState, eventType,
                    latitude, longitude, accuracy)) {
                SyncType sync = SyncType.SendGeocercas;
                AppComponents.dialogs.startServiceSync(getApplicationContext(), sync, null);
                // The message is built for an entry, and the replace below rewrites it for an
                // exit.
                String message = "" + userName + ", usted acaba de entrar a la geocerca " + currentGeofence.getName() + "";
                ConnectionEvent event = ConnectionEvent.GeofenceEnter;
                if (geofenceState == 2) {
                    message = message.replace("entrar a la geocerca ", "salir de la geocerca ");
                    event = ConnectionEvent.GeofenceExit;
                }
                notifyLocationEvent(event);
                sendNotification(message);
            }
        }

        refreshFlags();

    }

    /**
     * The notification opens the routes screen with the user's id and email and the geolocation
     * module data. Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the
     * extras of the same pending intent.
     */
    private void sendNotification(String message) {

        ContactRecord currentUser = getApp().getCurrentUser();

        Bundle bundle = new Bundle();
        bundle.putInt("idu", currentUser.getId());
        bundle.putString("nomc", currentUser.getEmail());

        String moduleName = AppComponents.dialogs.getModuleName(getApplicationContext(), Section.Geolocalizacion);
        int idModulo = Section.Geolocalizacion.getCode();
        int idSubModulo = ScreenId.ModuloPadre.getCode();

        bundle.putString("nombreModulo", moduleName);
        bundle.putInt("idModulo", idModulo);
        bundle.putInt("subModulo", idSubModulo);

        Intent notificationIntent = new Intent(getApplicationContext(), frmRutasActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtras(bundle);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationHelper notificationHelper = new NotificationHelper(Section.Geofence, false, true, true, true);
        notificationHelper.show(getApplicationContext(), getString(R.string.app_name), message, resultPendingIntent);

    }

    /**
     * Every fix from either source arrives here. It restarts the lost-signal timer, saves the
     * first fix after startFreshLocation as GoogleApiLoc, decides whether the user counts as
     * moving, filters the fix, and saves it as Location or UserRenew.
     */
    private void processLocation(Location location, boolean fusedService) {

        log("onLocationChangedFun", "isFused:" + fusedService + ", location: " + location.toString());
        // A fresh fix postpones the lost-signal check by another full minute and cancels any
        // queued reset.
        signalHandler.removeCallbacks(lostSignalRunnable);
        signalHandler.removeCallbacks(resetRunnable);
        signalHandler.postDelayed(lostSignalRunnable, Intervals.signalCheckDelay);

        // The flag from startFreshLocation is cleared after one save, and saveLocation keeps this
        // fix out of lastLocation.
        if (locationState.isGoogleApiLocationStarted()) {
            apiLocation = location;
            saveLocation(LocationEventType.GoogleApiLoc, apiLocation);
            locationState.setGoogleApiStarted(false);
        }

        if (lastLocation == null) {
            lastLocation = getApp().getCoordinateStore().withEventExtras(userId, null, LocationEventType.SignalLost.getCode());
        }

        boolean isUserMoving = true;
        int idActividad = locationState.getActivityId();
        int probabilidad = locationState.getProbability();

        // Activity 1 or 8 with probability above 40 counts as not moving.
        if ((idActividad == 1 && probabilidad > 40) || (idActividad == 8 && probabilidad > 40)) {
            isUserMoving = false;
        }

        log("isMoving", "IdActividad:" + idActividad + ", Probabilidad:" + probabilidad + ", moving:" + isUserMoving);

        log("isUserMoving", " result:" + isUserMoving);
        if (!isUserMoving) {
            // Whole minutes since the last activity change, so a reading 3 min 59 s old gives 3,
            // which is not above 3 and keeps the user stopped, while 4 minutes or more counts as
            // moving again.
            long diff = (System.currentTimeMillis() - locationState.getLastActivityChangeTime()) / 60000;
            log("isUserMoving", " lATM:" + AppComponents.dates.formatDateTimeMillis(locationState.getLastActivityChangeTime()));
            if (diff > 3) {
                log("isUserMoving", "TMP_TRANS > 3L");
                isUserMoving = true;
            }
        }

        // A stopped user's fixes are dropped unless there is no last location or this is the first
        // coordinate.
        if (isUserMoving || lastLocation == null || firstCoordinate) {

            // By operator precedence, this applies when the fix lacks both speed and altitude, or
            // lacks bearing. On the first coordinate with GPS enabled, such a fix is kept only
            // within 100 m of the latest known location.
            if (!location.hasSpeed() && !location.hasAltitude() || !location.hasBearing()) {
                if (firstCoordinate && AppComponents.network.isGpsEnabled(getApplicationContext())) {
                    Location geofenceLocation = AppComponents.location.getLatestLocation((appPedidos) getApplicationContext());
                    if (geofenceLocation == null || location.distanceTo(geofenceLocation) > 100) {
                        return;
                    }
                }
            }

            if (!location.hasSpeed() && strictFiltering && !firstCoordinate) {
                log("onLocationChangedFun", "Ubicación sin velocidad!");
                return;
            }

            // A slow fix of 0.6 m/s or less passes only for a moving user who jumped more than 100
            // m with accuracy under 70 m. For example, 0.4 m/s, 150 m from the last fix and 40 m
            // accuracy is accepted.
            if (location.getSpeed() <= 0.6 && strictFiltering && !firstCoordinate) {
                if (!isUserMoving) {
                    log("onLocationChangedFun", "Velocidad menor a 0.6");
                    return;
                }

                if (lastLocation == null) {
                    log("onLocationChangedFun", "Velocidad menor a 0.6");
                    return;
                }

                boolean userMovinBackup = location.distanceTo(lastLocation) > 100.0 && location.getAccuracy() < 70;
                if (!userMovinBackup) {
                    log("onLocationChangedFun", "userMovinBackup !(location.distanceTo(lastLocation) > 100.0 && location.getAccuracy() < 70)");
                    return;
                }

                log("onLocationChangedFun", "Velocidad menor a 0.6 not entering");
            }

            if (lastLocation != null) {
                // Fixes under 30 m from the last location are dropped, except on the first
                // coordinate.
                if ((location.distanceTo(lastLocation) < 30.0 && strictFiltering) && !firstCoordinate) {
                    log("onLocationChangedFun", "No se cumple la distancia minima de coordenadas -> 30.0 !");
                    return;
                }

                // The fix is dropped when its accuracy is above 30 m and at least 2.5 times the
                // last one. For example, with a last accuracy of 15 m, 40 m is dropped and 35 m is
                // kept, since 35 is below 37.5.
                if ((location.getAccuracy() > 30 && strictFiltering) && !firstCoordinate
                        && location.getAccuracy() >= lastLocation.getAccuracy() * 2.5f) {
                    log("onLocationChangedFun", "No se cumple la validación del Acurracy! " + "location.getAccuracy() = " + location.getAccuracy() + " --- lastLocation.getAccuracy() " + lastLocation.getAccuracy());
                    return;
                }

            }

            LocationEventType eventType = LocationEventType.Location;
            if (locationState.isStopped()) {
                eventType = LocationEventType.UserRenew;
                locationState.setStopped(false);
            }

            // A same-day restart marked with state 2 forces a plain Location event, even over
            // UserRenew, and moves the state to 1.
            if (locationState.getScheduleState() == 2) {
                eventType = LocationEventType.Location;
                locationState.setActiveScheduleState(1);
            }

            // An accepted fix resets the lost-signal counter.
            locationState.setSignalLostCounter(0);
            saveLocation(eventType, location);
            if (locationState.isEnterCircularGeofence()) {
                validateCircularGeofences(location);
            }

        } else {
            log("onLocationChangedFun", "!isUserMoving() && lastLocation != null && !primeraCoordenada");
        }

    }

    /**
     * Runs while the circular flag is set: each geofence with a recorded circular entry is checked
     * again by distance, so a pending exit can be confirmed.
     */
    private synchronized void validateCircularGeofences(Location location) {
        List<GeoFence> geofences = getApp().getCoordinateStore().getEntryGeofences(true);
        if (geofences != null && geofences.size() > 0) {
            for (GeoFence geofence : geofences) {
                validateGeofence(getApp().getCoordinateStore().loadGeofence(Integer.parseInt(geofence.getId())), location, "validateGeofenceCircularManual", LocationEventType.GeoFenceDistance);
            }
        }
    }

    /**
     * Returns the store's result, or an empty string when the location is null, the schedule check
     * fails or the save throws.
     */
    private String saveLocation(LocationEventType eventType, Location location) {

        String result = "";

        if (location != null) {

            appPedidos.currentMethod = "srvLct.svLct";
            this.accuracyScore = 0;
            if (this.accuracyScore == 0) {

                // Accuracy above 200 m scores 1; otherwise the score is 101 minus half the
                // accuracy, truncated. For example, 40 m gives 81, 200 m gives 1 and 0 m gives
                // 101.
                float accuracy = location.getAccuracy();
                if (accuracy > 200) {
                    this.accuracyScore = 1;
                } else {
                    this.accuracyScore = 100 - ((int) (accuracy / 2)) + 1;
                }

            } else {
                this.accuracyScore *= 2;
            }

            try {
                // Events are stored only while the schedule check passes; ScheduleEnd is exempt so
                // that the closing event is still written.
                boolean isScheduleLine = eventType == LocationEventType.ScheduleEnd || AppComponents.dialogs.checkSchedule(getApplicationContext(), true);
                if (isScheduleLine) {
                    result = getApp().getCoordinateStore().saveEventWithLocation(getApp().getCurrentUser().getId(), eventType, AppComponents.device.getBatteryLevel(getApplicationContext()), accuracyScore, locationState.getActivityId(), locationState.getProbability(), location, firstCoordinate);
                    // After the first successful save of the day, GPS returns to capture-interval
                    // requests and the first-coordinate relaxations end.
                    if (result.equals("OK")) {
                        log("saveLocation", "Localización registrada con exito " + eventType.getDescription());
                        if (firstCoordinate) {
                            requestGpsUpdates(true, false);
                        }
                        firstCoordinate = false;
                    }
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }

            // lastLocation is updated even when nothing was stored; only GoogleApiLoc fixes are
            // kept out, so the distance filters compare against the last regular fix.
            if (!eventType.equals(LocationEventType.GoogleApiLoc)) {
                lastLocation = location;
            }
        }

        return result;
    }

}
