package com.quavebex.corp.msc15.location.Logistica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.corp.msc15.location.escuchadores.bcrAlarmReiniciarApp;
import com.quavebex.corp.msc15.location.frmDialogGPS;
import com.quavebex.corp.msc15.location.geofence.GeofenceManager;
import com.quavebex.corp.msc15.location.geofence.GeoFenceService;
import com.quavebex.corp.msc15.location.srvSendCoordenadas;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmPrincipal;

import corp.msc.pro.R;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The tracking service as the sync starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class srvLocationTest {

    private appPedidos app;
    private StubServer server;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Geolocalizacion, Section.Geofence);
        // the user granted what the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the company's intervals (EMPPARAM, s): capture 20, user stopped 300, coordinates 900, full sync 3600, service 600
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 1, "Q", "",
                "14.6349", "-90.5069", "", 1, 1, 1, 20, 300, 900, 3600, 600);
        // a working schedule that covers the whole week, as the schedule sync stores it
        for (int day = 1; day <= 7; day++) app.getScheduleDao().insertHorario(1, 90 + day, "00:00", "23:59", day, 0);
        locationManager = app.getSystemService(LocationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The schedule sync starts the service; its start command registers for fixes. */
    private void startTracking() throws Exception {
        StandInSession.offMain(() -> {
            new SyncRunner(app).syncLocationService();
            return null;
        });
        Robolectric.buildService(srvLocation.class, started(srvLocation.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setSpeed(4);
        l.setAltitude(1500);
        l.setBearing(90);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The rows of the coordinate queue (DAT) the query selects, each as "a,b;". */
    private String dat(String select) {
        Cursor c = app.getCoordinateStore().query(select.startsWith("SELECT") ? select : "SELECT " + select + " FROM DAT ORDER BY _id");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) out.append(c.getString(0)).append(';');
        c.close();
        return out.toString();
    }

    /** The next start of that service the app asked for, waiting while the app's threads work. */
    private Intent started(Class<?> service) throws InterruptedException {
        Intent[] found = new Intent[1];
        StandInSession.idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.getComponent().getClassName().equals(service.getName())) found[0] = i;
            return found[0] != null;
        }, 20_000);
        assertNotNull(service.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    @Test
    public void aFixIsStoredAndTheServiceAlarmUploadsIt() throws Exception {
        startTracking();

        deliver(fix(14.6349, -90.5069), 0);
        assertEquals("14.6349,-90.5069,2,1;", dat("lat||','||lng||','||ideve||','||act"));

        // every tiempo_sinc_geo the service's alarm (bcrAlarmSrvLocation) hands the queue to the send service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        Robolectric.buildService(srvSendCoordenadas.class, started(srvSendCoordenadas.class)).create().startCommand(0, 2);
        // (the alarm's last call, the geo-routes download, ends its work)
        StandInSession.idleUntil(() -> !server.table("COORDENADAS").isEmpty() && server.table("PETICIONES").toString().contains("GL_fnGGR"), 10_000);
        JsonObject sent = server.table("COORDENADAS").get(0);
        assertEquals("14.6349,-90.5069," + LocationEventType.Location.getCode() + "," + StandInSession.IMEI, sent.get("Latitud").getAsString()
                + "," + sent.get("Longitud").getAsString() + "," + sent.get("IdEvento").getAsString() + "," + sent.get("Identificador").getAsString());
        assertTrue(dat("lat||','||lng||','||ideve||','||act").startsWith("14.6349,-90.5069,2,0;")); // marked as sent
    }

    /** What Play services hand GeoFenceService when the device crosses a registered fence. */
    private static Intent geofencingEvent(int transition, String fenceId, Location where) {
        Geofence fence = new Geofence.Builder().setRequestId(fenceId).setCircularRegion(where.getLatitude(), where.getLongitude(), 100)
                .setTransitionTypes(3).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel p = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(p, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(p.marshall());
        p.recycle();
        return new Intent(RuntimeEnvironment.getApplication(), GeoFenceService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    @Test
    public void aGeofenceTransitionIsRecordedAndReported() throws Exception {
        StandInSession.offMain(() -> {
            new SyncRunner(app).syncGeofenceModule();
            return null;
        });
        startTracking();

        // Play services hand the service the entry into "Bodega Central", then the exit from it
        Robolectric.buildService(GeoFenceService.class, geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, "1", fix(14.6101, -90.5251)))
                .create().startCommand(0, 3);
        Intent report = started(itServInfoSincroniza.class);
        Robolectric.buildService(GeoFenceService.class, geofencingEvent(Geofence.GEOFENCE_TRANSITION_EXIT, "1", fix(14.6150, -90.5250)))
                .create().startCommand(0, 4);
        started(itServInfoSincroniza.class);
        String visit = "SELECT idgeocerca||','||ltentrada||','||ltsalida||','||idorigenentrada||','||enviado FROM HIST_GEOCERCA";
        assertEquals("1,14.6101,14.615," + LocationEventType.GeoFenceAPI.getCode() + ",0;", dat(visit));

        Robolectric.buildService(itServInfoSincroniza.class, report).create().startCommand(0, 5);
        StandInSession.idleUntil(() -> dat("SELECT enviado FROM HIST_GEOCERCA").equals("1;"), 10_000);
        JsonObject reported = server.table("HIST_GEOCERCAS").get(0);
        assertEquals(1, reported.get("IdGeoCerca").getAsInt());
        assertEquals("14.615", reported.get("LatSalida").getAsString());
        assertEquals("1;", dat("SELECT enviado FROM HIST_GEOCERCA")); // reported
    }

    private void deliver(Location fix, int afterSeconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCaptureIntervalAndDistanceComeFromTheCompanyParameters() throws Exception {
        startTracking();
        // the day's first fix is asked at once, whatever the distance
        assertEquals("[Request[gps @0 HIGH_ACCURACY]]", shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).toString());
        deliver(fix(14.6349, -90.5069), 0);
        // then every tiempo_capture_geo (20 s) and 10 m
        assertEquals("[Request[gps @+20s0ms HIGH_ACCURACY, minUpdateDistance=10.0]]",
                shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).toString());
        deliver(fix(14.6350, -90.5069), 20); // 11 m: under the 30 m a new point needs
        deliver(fix(14.6400, -90.5069), 20);
        assertEquals("14.6349;14.64;", dat("lat"));
    }

    @Test
    public void aRunningMockLocationAppIsFlaggedOncePerDay() throws Exception {
        // an app that may fake the position is running
        PackageInfo faker = new PackageInfo();
        faker.packageName = "com.lexa.fakegps";
        faker.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        faker.applicationInfo = new ApplicationInfo();
        faker.applicationInfo.packageName = faker.packageName;
        shadowOf(app.getPackageManager()).installPackage(faker);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = faker.packageName;
        process.pkgList = new String[]{faker.packageName};
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        startTracking();
        deliver(fix(14.6349, -90.5069), 0);
        // the service's round (tiempo_runnable_service, 600 s) looks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals("com.lexa.fakegps;", dat("SELECT observacion FROM DAT WHERE ideve=" + LocationEventType.MockLocation.getCode()));
    }

    @Test
    public void withoutConnectionTheQueueWaitsForTheNetworkAfterTheBoot() throws Exception {
        startTracking();
        deliver(fix(14.6349, -90.5069), 0);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // the phone shuts down while tracking: its event is queued and the queue handed to the send service
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Robolectric.buildService(srvSendCoordenadas.class, started(srvSendCoordenadas.class)).create().startCommand(0, 2);
        StandInSession.idleUntil(() -> false, 2000);
        assertTrue(server.table("COORDENADAS").isEmpty());

        // on boot the service starts again, marked as started by the boot
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildService(srvLocation.class, started(srvLocation.class)).create().startCommand(0, 3);
        // the network comes back: what waited is sent
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildService(srvSendCoordenadas.class, started(srvSendCoordenadas.class)).create().startCommand(0, 4);
        StandInSession.idleUntil(() -> server.table("COORDENADAS").size() >= 3, 10_000);
        List<String> events = new ArrayList<>();
        for (JsonObject row : server.table("COORDENADAS")) events.add(row.get("IdEvento").getAsString());
        assertEquals(List.of(String.valueOf(LocationEventType.Location.getCode()), String.valueOf(LocationEventType.DeviceOff.getCode()),
                String.valueOf(LocationEventType.DeviceOn.getCode())), events.subList(0, 3));
    }

    @Test
    public void withTheGpsOffTheServiceAsksToTurnItOnUntilItIs() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startTracking();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(frmDialogGPS.class.getName(), asked.getComponent().getClassName());
        frmDialogGPS dialog = Robolectric.buildActivity(frmDialogGPS.class, asked).setup().get();

        // it can't be left while the GPS is off; its button opens the location settings
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.btnAplicar).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());

        // the user turns it on: the event is queued and the dialog closes
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, frmDialogGPS.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(top));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        assertEquals(LocationEventType.GPSOn.getCode() + ";", dat("SELECT ideve FROM DATEVE"));
    }

    @Test
    public void theRecognizedActivityIsStoredWithTheFixes() throws Exception {
        startTracking();
        // what Play services hand the recognition service: in a vehicle, 90 %
        Intent recognized = new Intent(app, ActivityRecognitionIntentService.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), 1L));
        Robolectric.buildService(ActivityRecognitionIntentService.class, recognized).create().startCommand(0, 2);
        StandInSession.idleUntil(() -> new GeoPreferences(app).getActivityId() == 4, 5000);

        deliver(fix(14.6349, -90.5069), 0);
        assertEquals("14.6349,4,90;", dat("lat||','||idact||','||prob"));
    }

    @Test
    public void theRestartAlarmReopensTheHomeScreenOfTheSessionUser() {
        app.sendBroadcast(new Intent(app, bcrAlarmReiniciarApp.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(frmPrincipal.class.getName(), home.getComponent().getClassName());
        assertEquals("1,jperez,Ventas2024,Juan Pérez Gómez,Q", home.getIntExtra("idu", 0) + "," + home.getStringExtra("user") + ","
                + home.getStringExtra("pass") + "," + home.getStringExtra("nomc") + "," + home.getStringExtra("mnd"));
    }

    @Test
    public void withoutPlayServicesTheServiceChecksTheFencesItself() throws Exception {
        StandInSession.offMain(() -> {
            new SyncRunner(app).syncGeofenceModule();
            return null;
        });
        startTracking();
        deliver(fix(14.6349, -90.5069), 0);
        deliver(fix(14.6101, -90.5251), 30); // inside "Bodega Central" (150 m)
        deliver(fix(14.6380, -90.5100), 30); // out: the exit counts from the second fix outside
        deliver(fix(14.6349, -90.5069), 30);
        int origin = LocationEventType.GeoFenceDistance.getCode();
        assertEquals("1,14.6101,14.6349," + origin + "," + origin + ";",
                dat("SELECT idgeocerca||','||ltentrada||','||ltsalida||','||idorigenentrada||','||idorigensalida FROM HIST_GEOCERCA"));
    }

    /** Play services with the app's client connected: the calls the app makes through it are kept. */
    private static class PlayServices extends GoogleApiClient {
        final List<BaseImplementation.ApiMethodImpl<?, ?>> calls = new ArrayList<>();

        @Override
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            calls.add(call);
            return call;
        }

        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnecting() { return false; }
        @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void reconnect() { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void stopAutoManage(FragmentActivity activity) { }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean hasConnectedApi(Api<?> api) { return true; }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
    }

    @Test
    public void stoppingTheFencesRemovesThoseItRegisteredWithPlayServices() throws Exception {
        StandInSession.offMain(() -> {
            new SyncRunner(app).syncGeofenceModule();
            return null;
        });
        GeofenceManager.stop(app); // a manager an earlier test's service left (a new process has none)
        GeofenceManager fences = GeofenceManager.getInstance(app);
        fences.loadGeoFences();
        assertTrue(fences.isRegistered());
        // Play services connected its client
        PlayServices play = new PlayServices();
        Field client = GeofenceManager.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(fences, play);

        GeofenceManager.stop(app);
        assertEquals(1, play.calls.size());
        Object removal = play.calls.get(0), ids = null;
        for (Field f : removal.getClass().getDeclaredFields())
            if (f.getType() == List.class) {
                f.setAccessible(true);
                ids = f.get(removal);
            }
        assertEquals(List.of("1", "2"), ids); // the ids of the fences it registered
        assertFalse(GeofenceManager.getInstance(app).isRegistered());
    }
}
