package com.quavebex.corp.msc15.checkInOut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.checkInOut.dao.CheckInOutRepository;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.StubServer;

/** J17: route and activity check-in / check-out from the Check In module, its history and what the stand-in receives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckInOutTest.StreetGeocoder.class)
public class CheckInOutTest {

    /** The reverse geocoder's answer for any point. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.getDefault());
            a.setFeatureName("6a. Avenida 12-45");
            a.setLocality("Guatemala");
            return List.of(a);
        }
    }

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.CheckIn, Section.Geolocalizacion);
        app.getOrderDatabase().saveModule(Section.CheckIn_Recorrido.getCode(), "Recorrido", "recorrido", 1);
        app.getOrderDatabase().saveModule(Section.CheckIn_Actividades.getCode(), "Actividades", "actividades", 1);
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 2, "Q", "", "14.6349", "-90.5069", "",
                0, 0, 1, 60, 300, 15, 60, 1);   // the company's parameters (EMPPARAM)
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** Today is a working day all day long, as the schedule sync stores it. */
    private void workingDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        app.getScheduleDao().insertHorario(1, 1, "00:00", "23:59", day == 0 ? 7 : day, 1);
    }

    /** The device's GPS fix. */
    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The Check In module as the home menu starts it. */
    private frmCheckInOutActivity open() throws Exception {
        Intent intent = new Intent(app, frmCheckInOutActivity.class).putExtra("idModulo", Section.CheckIn.getCode())
                .putExtra("nombreModulo", "Check In").putExtra("subModulo", 1).putExtra("idu", 1).putExtra("ide", 1);
        frmCheckInOutActivity a = Robolectric.buildActivity(frmCheckInOutActivity.class, intent).setup().get();
        settle();
        return a;
    }

    /** Taps a view of the check-in screen (row = a row of the module's list) and waits for its tasks. */
    private void tap(View v) throws Exception {
        assertNotNull(v);
        v.performClick();
        settle();
    }

    /** Runs the main looper and the screens' AsyncTasks until both are done. */
    private static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
        }
    }

    private static View row(frmCheckInOutActivity a, int position, int id) {
        View row = ((RecyclerView) a.findViewById(R.id.contenidoCheckInOut).findViewById(R.id.list)).getChildAt(position);
        return id == 0 ? row : row.findViewById(id);
    }

    private static String text(View root, int card, int id) {
        return ((TextView) root.findViewById(card).findViewById(id)).getText().toString();
    }

    /** Runs the targeted sends the screens asked for (itServInfoSincroniza), as Android runs them. */
    private void runSends() throws Exception {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (!i.getComponent().getClassName().equals(itServInfoSincroniza.class.getName())) continue;
            final Intent intent = i;
            itServInfoSincroniza s = Robolectric.buildIntentService(itServInfoSincroniza.class, intent).create().get();
            StandInSession.offMain(() -> ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, intent)));
        }
    }

    private static JsonObject last(List<JsonObject> rows) {
        return rows.get(rows.size() - 1);
    }

    @Test
    public void routeIsStartedAndStoppedShownInTheHistoryAndSent() throws Exception {
        workingDay();
        fix(14.6349, -90.5069);
        frmCheckInOutActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.rlNoWorkingSchedule).getVisibility());
        assertEquals("Recorrido", ((TextView) row(a, 0, R.id.tvDescription)).getText().toString());

        tap(row(a, 0, R.id.btnMas));   // "+" of Recorrido: the route history in add mode
        View screen = a.findViewById(R.id.contenidoCheckInOut);
        assertEquals("Recorrido 1", text(screen, R.id.cvIniciarDetenerRecorrido, R.id.tvConsecutivoDir));
        assertEquals("6a. Avenida 12-45, Guatemala", text(screen, R.id.cvIniciarDetenerRecorrido, R.id.tvDireccion));
        tap(screen.findViewById(R.id.cvIniciarDetenerRecorrido).findViewById(R.id.btnIniciar));
        runSends();
        assertEquals("false", last(server.table("DET_CHECKINOUT")).get("EsSalida").getAsString());

        // the tracking service records the way, 100 m north
        String now = AppComponents.dates.getLocalDateTime();
        app.getCoordinateStore().insertCoordinateDirect(1, "14.6349", "-90.5069", "0", "0", "5", 2, now, "0", "90", 0, 0, 0, "", "", "", "", "");
        app.getCoordinateStore().insertCoordinateDirect(1, "14.6358", "-90.5069", "0", "0", "5", 2, now, "0", "90", 0, 0, 0, "", "", "", "", "");
        fix(14.6358, -90.5069);
        tap(row(a, 0, R.id.btnMas));   // the open route shows its stop card
        screen = a.findViewById(R.id.contenidoCheckInOut);
        tap(screen.findViewById(R.id.cvIniciarDetenerRecorrido).findViewById(R.id.btnDetener));
        runSends();

        float[] metres = new float[1];
        Location.distanceBetween(14.6358, -90.5069, 14.6349, -90.5069, metres);
        String km = new DecimalFormat("0.00").format(metres[0] / 1000d).replace(",", ".") + " KM";
        tap(row(a, 0, R.id.btnHistorial));   // the history of routes, from the row's label
        View item = ((RecyclerView) a.findViewById(R.id.contenidoCheckInOut).findViewById(R.id.list)).getChildAt(0);
        assertEquals("Recorrido 1", ((TextView) item.findViewById(R.id.HR_tvDescription)).getText().toString());
        assertEquals("6a. Avenida 12-45, Guatemala", ((TextView) item.findViewById(R.id.HR_tvDireccion)).getText().toString());
        assertEquals(km, ((TextView) item.findViewById(R.id.HR_tvDistancia)).getText().toString());
        assertEquals(app.getString(R.string.recorrido_finalizado), ((TextView) item.findViewById(R.id.tvTitulo)).getText().toString());
        assertFalse(((TextView) item.findViewById(R.id.tvfechaIni)).getText().toString().isEmpty());
        assertFalse(((TextView) item.findViewById(R.id.tvfechaFin)).getText().toString().isEmpty());

        // the stand-in: the closed route's header and both events, check-out at the last fix
        JsonObject header = last(server.table("CHECKINOUT"));
        assertEquals("0", header.get("Tipo").getAsString());
        assertEquals("Recorrido 1", header.get("Comentarios").getAsString());
        List<JsonObject> events = server.table("DET_CHECKINOUT");
        JsonObject out = last(events);
        assertEquals(header.get("_id").getAsString(), out.get("IdCheckInOut").getAsString());
        assertEquals(List.of("true", "14.6358", "true"), List.of(out.get("EsSalida").getAsString(), out.get("Latitud").getAsString(),
                out.get("Finalizado").getAsString()));
        assertEquals("false", events.get(events.size() - 2).get("EsSalida").getAsString());
    }

    /** Accounts CL-0101 and CL-0103, as the accounts sync stores them. */
    private void storeTwoAccounts() {
        app.getDataDao().insertCntas("101", "Abarrotería La Esperanza", "4521879-3", "2230-1101", "", "", "", "6a. Avenida 12-45", "", "", "",
                1, "", "14.6350", "-90.5070", 1, "CL-0101", 2, 1, 1, "", 1, "", 0, "C", 1, 1, "Lista General");
        app.getDataDao().insertCntas("103", "Supermercado El Trébol", "1187345-6", "2230-1103", "", "", "", "Boulevard El Naranjo 5-20", "",
                "", "", 2, "", "14.6405", "-90.5702", 1, "CL-0103", 1, 2, 1, "", 1, "", 0, "C", 1, 1, "Lista General");
    }

    @Test
    public void activityAtAPickedAccountIsStartedWithTheDownloadedAlertTimeAndStopped() throws Exception {
        workingDay();
        fix(14.6349, -90.5069);
        storeTwoAccounts();
        StandInSession.offMain(() -> { new SyncRunner(app).syncCheckInOut(); return null; });   // the sync's check-in schedule

        frmCheckInOutActivity a = open();
        tap(row(a, 1, R.id.btnMas));   // "+" of the activities: the account picker
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(frmBusquedaCuentas.class.getName(), pick.getComponent().getClassName());
        frmBusquedaCuentas picker = Robolectric.buildActivity(frmBusquedaCuentas.class, pick).setup().get();
        settle();
        ((EditText) picker.findViewById(R.id.etBuscar)).setText("cl-0101");   // by code
        settle();
        RecyclerView accounts = picker.findViewById(R.id.list);
        assertEquals(1, accounts.getAdapter().getItemCount());
        accounts.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();

        View screen = a.findViewById(R.id.contenidoCheckInOut);
        assertEquals("Abarrotería La Esperanza", text(screen, R.id.cvIniciarDetenerRecorrido, R.id.tvConsecutivoDir));
        assertEquals("00:30 horas", text(screen, R.id.cvIniciarDetenerRecorrido, R.id.tvHora));   // PRMCHECK t_max of tipo 1
        tap(screen.findViewById(R.id.cvIniciarDetenerRecorrido).findViewById(R.id.btnIniciar));
        runSends();
        CheckInOut open = new CheckInOutManager(app).getCurrentCheck(1, false);
        assertEquals(List.of("101", "14.6350", "-90.5070", 1), List.of(open.getIdCuenta(), open.getLatitudC(), open.getLongitudC(),
                open.getGeoCerca()));   // within 100 m of the account
        JsonObject header = last(server.table("CHECKINOUT"));
        assertEquals(List.of("1", "Abarrotería La Esperanza", "101"), List.of(header.get("Tipo").getAsString(),
                header.get("Comentarios").getAsString(), header.get("IdCliente").getAsString()));

        tap(row(a, 1, R.id.btnMas));   // the open activity shows its stop card
        screen = a.findViewById(R.id.contenidoCheckInOut);
        assertEquals("Abarrotería La Esperanza", text(screen, R.id.cvIniciarDetenerRecorrido, R.id.tvConsecutivoDir));
        tap(screen.findViewById(R.id.cvIniciarDetenerRecorrido).findViewById(R.id.btnDetener));
        runSends();
        assertNull(new CheckInOutManager(app).getCurrentCheck(1, false));
        JsonObject out = last(server.table("DET_CHECKINOUT"));
        assertEquals(List.of("true", "101", "Abarrotería La Esperanza"), List.of(out.get("EsSalida").getAsString(),
                out.get("IdActividad").getAsString(), out.get("Actividad").getAsString()));
    }

    @Test
    public void accountSearchFindsAnAccountAfterASearchThatMatchedNothing() throws Exception {
        workingDay();
        storeTwoAccounts();
        frmCheckInOutActivity a = open();
        tap(row(a, 1, R.id.btnMas));   // "+" of the activities: the account picker
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        frmBusquedaCuentas picker = Robolectric.buildActivity(frmBusquedaCuentas.class, pick).setup().get();
        settle();
        EditText search = picker.findViewById(R.id.etBuscar);
        RecyclerView accounts = picker.findViewById(R.id.list);
        search.setText("farmacia");   // a mistyped search: nothing matches
        settle();
        assertEquals(0, accounts.getAdapter().getItemCount());
        search.setText("cl-0103");   // then the other account's code
        settle();
        assertEquals(1, accounts.getAdapter().getItemCount());
    }

    @Test
    public void aSecondOpenRouteIsRefusedAndAStartWithoutAFixKeepsNoPosition() throws Exception {
        workingDay();
        CheckInOutManager manager = new CheckInOutManager(app);
        CheckInOut first = manager.saveCheckIn(0, null, null);
        assertEquals(first.getIdMovil(), manager.saveCheckIn(0, null, null).getIdMovil());
        Cursor c = new CheckInOutRepository(app).queryCursor("SELECT COUNT(*) FROM MSTCHECK");
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c = new CheckInOutRepository(app).queryCursor("SELECT latitud, longitud FROM DETCHECK");
        c.moveToFirst();
        assertEquals(List.of("0", "0"), List.of(c.getString(0), c.getString(1)));

        // the route history says so when "+ Nuevo recorrido" is tapped with the route open
        frmCheckInOutActivity a = open();
        tap(row(a, 0, 0));
        tap(a.findViewById(R.id.contenidoCheckInOut).findViewById(R.id.btnMas));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.GONE, a.findViewById(R.id.cvIniciarDetenerRecorrido).getVisibility());

        // the route stopped elsewhere (the home screen's route card): after the refresh, a new one may start
        manager.finishRoute(0);
        app.sendBroadcast(new Intent("com.quavebex.corp.msc15.checkinout.refresh"));
        settle();
        tap(a.findViewById(R.id.contenidoCheckInOut).findViewById(R.id.btnMas));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cvIniciarDetenerRecorrido).getVisibility());
    }

    @Test
    public void theRouteHistoryCanBeTappedAndLeftBeforeItHasLoaded() throws Exception {
        workingDay();
        frmCheckInOutActivity a = open();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);   // the history's loads are still running
        row(a, 0, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.contenidoCheckInOut).findViewById(R.id.btnMas).performClick();   // "+ Nuevo recorrido"
        assertEquals(View.GONE, a.findViewById(R.id.cvIniciarDetenerRecorrido).getVisibility());

        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        row(a, 0, R.id.btnMas).performClick();   // the route history in add mode, left at once
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        held.forEach(Runnable::run);   // both loads end after their screens were left
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recorrido", ((TextView) row(a, 0, R.id.tvDescription)).getText().toString());
    }

    @Test
    public void outsideWorkingHoursNothingStarts() throws Exception {
        frmCheckInOutActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlNoWorkingSchedule).getVisibility());
        tap(row(a, 1, R.id.btnMas));
        assertEquals("Fuera de horario laboral", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertFalse(new CheckInOutManager(app).isStartAllowed(0));
    }
}
