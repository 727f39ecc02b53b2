package com.quavebex.corp.msc15.monitoreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.StubServer;

/** The supervisor's location monitoring of the users he supervises, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitoreoActivityTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.supervisorPastGates(app, Section.Monitoreo);
        // the sync screen's users step: jperez and mlopez come assigned to their supervisor
        StandInSession.offMain(() -> {
            app.getWebService().syncUsers(app.getUserRepository().getVersionDate(), app.getUserRepository().getMaxUserId(), app);
            return null;
        });
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private static View text(View v, String s) {
        if (v.isShown() && v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = text(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    /** Runs the sync service the screen started, as Android does (on the IntentService's worker). */
    private void runSyncService(BooleanSupplier done) throws InterruptedException {
        Intent started = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent().getClassName().equals(itServInfoSincroniza.class.getName())) started = i;
        assertNotNull(started);
        Robolectric.buildService(itServInfoSincroniza.class, started).create().startCommand(0, 1);
        StandInSession.idleUntil(done, 10_000);
    }

    private JsonObject question() {
        for (JsonObject m : server.table("MONITOREO"))
            if (m.get("IdSuperVisado").getAsInt() == 1 && !m.get("IdMovil").getAsString().equals("3-20240115-M001")) return m;
        return null;
    }

    @Test
    public void listsTheSupervisedUsersAsksOneForItsLocationAndShowsTheAnswer() throws Exception {
        Intent monitoreo = new Intent(app, MonitoreoActivity.class).putExtra("nombreModulo", "Monitoreo").putExtra("idModulo", 30)
                .putExtra("subModulo", 1).putExtra("idu", 3);
        MonitoreoActivity screen = Robolectric.buildActivity(MonitoreoActivity.class, monitoreo).setup().get();
        View root = screen.getWindow().getDecorView();
        StandInSession.idleUntil(() -> text(root, "María López Ruiz") != null && StandInSession.tasksDone(), 10_000);

        // "get current location" for jperez: the question reaches the stand-in
        View juan = text(root, "Juan Pérez Gómez");
        while (!juan.hasOnClickListeners()) juan = (View) juan.getParent();
        juan.performClick(); // the row's tap opens the actions menu
        StandInSession.idleUntil(() -> text(root, "Obtener ubicación actual") != null, 2_000);
        text(root, "Obtener ubicación actual").performClick();
        runSyncService(() -> question() != null);
        JsonObject asked = question();
        assertEquals("PREGUNTA", asked.get("Tipo").getAsString());
        assertEquals(3, asked.get("IdSupervisor").getAsInt());

        // jperez's device answers (as its sync sends the pending answer), the supervisor's sync brings it
        String now = AppComponents.dates.getLocalDateTime();
        StandInSession.offMain(() -> {
            app.getSupervisor().sendUbicacion(app, 3, 1, asked.get("IdMovil").getAsString(), "RESPUESTA", "6a. Avenida 12-45, Zona 1",
                    "14.6407", "-90.5133", 1, 1, 0, 76, 1, now);
            return null;
        });
        AppComponents.dialogs.startServiceSync(app, SyncType.SendMonitoreo, new Bundle());
        runSyncService(() -> text(root, "6a. Avenida 12-45, Zona 1") != null && StandInSession.tasksDone());

        View row = text(root, "Juan Pérez Gómez");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        assertEquals("6a. Avenida 12-45, Zona 1", ((TextView) row.findViewById(R.id.tvDireccion)).getText().toString());
        assertEquals("76%", ((TextView) row.findViewById(R.id.tvBatery)).getText().toString());
        assertEquals("ahora", ((TextView) row.findViewById(R.id.txtTiempo)).getText().toString());
        // and his marker, in the clustered overlay, centres the map
        MapView map = screen.findViewById(R.id.map);
        assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof FolderOverlay));
        assertEquals(14.6407, map.getMapCenter().getLatitude(), 1e-4);
    }

    /** The geocoder's answer for a fix (Robolectric's has none). */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, latitude + "," + longitude + ": 6a. Avenida 12-45, Zona 1");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = Geocoding.class)
    public void theSupervisedDeviceAnswersTheQuestionWithItsLocationStateAndBattery() throws Exception {
        // jperez's device: its last fix and its battery, charging
        StandInSession.signedInPastGates(app, Section.Monitoreo);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(14.6407);
        fix.setLongitude(-90.5133);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

        // its sync takes the supervisor's question (seeded) and sends the answer
        AppComponents.dialogs.startServiceSync(app, SyncType.SendMonitoreo, new Bundle());
        runSyncService(() -> server.table("MONITOREO").get(0).get("Tipo").getAsString().equals("RESPUESTA"));
        JsonObject asked = server.table("MONITOREO").get(0);
        assertEquals("14.6407,-90.5133: 6a. Avenida 12-45, Zona 1|14.6407|-90.5133|true|64|true", String.join("|",
                asked.get("Observacion").getAsString(), asked.get("Latitud").getAsString(), asked.get("Longitud").getAsString(),
                asked.get("GPSActivo").getAsString(), asked.get("Bateria").getAsString(), asked.get("Cargando").getAsString()));
        assertTrue(asked.get("FechaRespuesta").getAsString().startsWith(AppComponents.dates.getLocalDate()));
    }
}
