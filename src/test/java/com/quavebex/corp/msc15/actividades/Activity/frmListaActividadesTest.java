package com.quavebex.corp.msc15.actividades.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.corp.msc.fabspeeddial.FabSpeedDial;
import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.items.model.ReportRecord;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmCalendar;

import corp.msc.pro.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The "Actividades" module as home opens it, on the data a sync brought from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class frmListaActividadesTest {

    private appPedidos app;
    private StubServer server;
    private ActivityController<frmListaActividades> list;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        // the agenda's sub-modules of package 1, as the menu download stores them
        String[] names = {"Tareas", "Correos", "Llamadas", "Visitas"};
        Section[] subs = {Section.Tareas, Section.Correo, Section.Llamadas, Section.Visitas};
        for (int i = 0; i < subs.length; i++) {
            app.getOrderDatabase().saveModule(subs[i].getCode(), names[i], names[i].toLowerCase(), 1);
            app.getOrderDatabase().saveSubModule(Section.Actividades.getCode(), subs[i].getCode(), 1, 1);
        }
        StandInSession.signedInPastGates(app, Section.Actividades, Section.Cuentas);
        SyncRunner sync = new SyncRunner(app);
        StandInSession.offMain(() -> {
            sync.syncAccountRecords(1);
            sync.syncActivities();
            return sync.syncTasks();
        });
        list = Robolectric.buildActivity(frmListaActividades.class, new Intent(app, frmListaActividades.class)
                .putExtra("idu", 1).putExtra("ide", 1).putExtra("idModulo", 1).putExtra("nombreModulo", "Actividades")).setup();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The shown view with this text, tapped where a finger would: it or the parent that takes the click. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle(); // what the tap posted, e.g. a dialog button's click
            StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo)).getText().toString();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        T screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (ReportRecord r : list.get().actividades) out.add(r.getCode() + " " + r.getHeader() + " " + r.getSubtitle());
        out.sort(null);
        return out;
    }

    /** The account picked in the list the contact row opens. */
    private void pickAccount(frmActividad form, String account) {
        form.findViewById(R.id.rlContacto).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        frmListaCuentasActivity accounts = Robolectric.buildActivity(frmListaCuentasActivity.class, pick).setup().get();
        idle();
        tap(accounts.getWindow().getDecorView(), account);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, null);
        idle();
    }

    /** Runs the sends the screens asked for (AppHelper.startServiceSync), as the service does. */
    private void runSends() throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Intent s = started;
            if (!s.getComponent().getClassName().equals(itServInfoSincroniza.class.getName())) continue;
            itServInfoSincroniza service = Robolectric.buildIntentService(itServInfoSincroniza.class, s).create().get();
            Method handle = itServInfoSincroniza.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            StandInSession.offMain(() -> handle.invoke(service, s)); // on the IntentService's worker thread
        }
    }

    /** The day (yyyy-MM-dd) picked in the calendar the list opens for a result; the calendar that was shown. */
    private frmCalendar showDay(String date) throws Exception {
        list.get().findViewById(R.id.btnCalendar).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        frmCalendar calendar = Robolectric.buildActivity(frmCalendar.class, open).setup().get();
        String month = DateFormat.format("MMMM yyyy", new SimpleDateFormat("yyyy-MM-dd").parse(date)).toString().toUpperCase();
        while (!month.contentEquals(((TextView) calendar.findViewById(R.id.title)).getText()))
            calendar.findViewById(R.id.previous).performClick();
        idle();
        GridView days = calendar.findViewById(R.id.gridview);
        View day = (View) find(days, String.valueOf(Integer.parseInt(date.substring(8)))).getParent();
        days.performItemClick(day, days.getPositionForView(day), 0);
        shadowOf(list.get()).receiveResult(open, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        return calendar;
    }

    private static String today() {
        return DateFormat.format("yyyy-MM-dd", new Date()).toString();
    }

    private List<String> fabItems(frmActividad form) {
        FabSpeedDial fab = form.findViewById(R.id.fabSpeedDial);
        fab.openMenu();
        List<String> items = new ArrayList<>();
        for (String item : new String[]{"Iniciar", "Finalizar", "Anular", "Compromisos"})
            if (find(fab, item) != null) items.add(item);
        fab.closeMenu();
        return items;
    }

    private frmActividad openRow(String text) {
        list.pause().resume();
        idle();
        RecyclerView rows = list.get().findViewById(R.id.rvActividades);
        for (int i = 0; find(rows, text) == null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i); // a row below the screen's end, where the user scrolls to
            idle();
        }
        tap(rows, text);
        return next(list.get(), frmActividad.class);
    }

    private void fab(frmActividad form, String action) {
        FabSpeedDial fab = form.findViewById(R.id.fabSpeedDial);
        fab.openMenu();
        tap(fab, action);
    }

    private String visit(String column) {
        Cursor c = app.getAgendaDao().rawQuery2("SELECT " + column + " FROM CIT WHERE asn='Presentar promociones'");
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void aVisitForAnAccountIsListedOnItsDaySentStartedAndFinished() throws Exception {
        // the calendar picks the day of the synced agenda: its visit, call, e-mail and task; the search narrows it
        assertEquals(List.of("15", "15", "15", "15"), showDay("2024-01-15").eventDays); // the month's marks: visit, e-mail, call, task
        list.pause().resume();
        idle();
        assertEquals(List.of("call Confirmar pedido semanal 11:00AM", "cit Visita de preventa 9:00AM",
                "mail Cotización de temporada 9:00AM", "task Actualizar lista de precios en tienda 8:00AM"), rows());
        list.get().adapter.getFilter().filter("farmacia");
        idle();
        assertEquals(1, ((RecyclerView) list.get().findViewById(R.id.rvActividades)).getAdapter().getItemCount());

        // "+" Visitas: a new visit for Farmacia San Rafael, saved through the host's menu
        list.get().findViewById(R.id.llAgregar).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Visitas");
        frmActividad form = next(list.get(), frmActividad.class);
        pickAccount(form, "Farmacia San Rafael");
        assertEquals("Calzada Roosevelt 22-10, Zona 11", ((EditText) form.findViewById(R.id.txtLugar)).getText().toString());
        ((EditText) form.findViewById(R.id.txtAsunto)).setText("Presentar promociones");
        ((EditText) form.findViewById(R.id.txtDescripcion)).setText("Lista de diciembre");
        shadowOf(form).clickMenuItem(500);
        idle();
        assertEquals("Visita Almacenada", toast());
        assertTrue(form.isFinishing());
        runSends();
        JsonObject sent = server.table("CITAS").get(server.table("CITAS").size() - 1);
        assertEquals(List.of("102", "Presentar promociones", "1", visit("IdMovil")), List.of(sent.get("idcont").getAsString(),
                sent.get("asn").getAsString(), sent.get("est").getAsString(), sent.get("IdMovil").getAsString()));

        // listed on today, sent; an edit of the subject saves over it
        showDay(today());
        form = openRow("Farmacia San Rafael");
        assertEquals(1, list.get().actividades.get(0).getLevel());
        ((EditText) form.findViewById(R.id.txtDescripcion)).setText("Lista de enero");
        shadowOf(form).clickMenuItem(500);
        idle();
        assertEquals("Lista de enero", visit("_desc"));

        // start it, write its commitments, finish it: each step in the history the stand-in receives
        fab(openRow("Farmacia San Rafael"), "Iniciar");
        assertEquals("4", visit("est"));
        form = openRow("Farmacia San Rafael");
        fab(form, "Compromisos");
        frmCompromisos notes = next(form, frmCompromisos.class);
        ((EditText) notes.findViewById(R.id.txtCompromisos)).setText("Enviar cotización el lunes");
        shadowOf(notes).clickMenuItem(500);
        assertEquals("Enviar cotización el lunes", visit("notas"));
        fab(form, "Finalizar");
        assertEquals("Visita Finalizada", toast());
        runSends();
        List<String> states = new ArrayList<>();
        for (JsonObject h : server.table("HISTORICO_CITAS")) states.add(h.get("IdEstado").getAsString());
        assertEquals(List.of("1", "1", "4", "2"), states);
        assertEquals("Enviar cotización el lunes", server.table("CITAS").get(server.table("CITAS").size() - 1).get("notas").getAsString());

        // a later sync brings its points back from the server: each value under its own column
        StandInSession.offMain(() -> {
            new SyncRunner(app).syncActivities();
            return null;
        });
        Cursor points = app.getAgendaDao().rawQuery2("SELECT fec, lat FROM DETCIT WHERE IdMovilCita='" + visit("IdMovil") + "' ORDER BY rowid");
        assertTrue(points.getCount() > 2); // its start and end, and those the server sent
        points.moveToFirst();
        String lat = points.getString(1); // where it started, as the device stored it
        do assertEquals(List.of(today(), lat), List.of(points.getString(0).substring(0, 10), points.getString(1))); while (points.moveToNext());
    }

    @Test
    public void requiredFieldsAreRefusedAndAVisitGoesProgrammedStartedFinishedOneAtATime() throws Exception {
        // a new call is refused without its account, then without its subject
        list.get().findViewById(R.id.llAgregar).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Llamadas");
        ActivityController<frmActividad> call = Robolectric.buildActivity(frmActividad.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        idle();
        shadowOf(call.get()).clickMenuItem(500);
        idle();
        assertEquals("Seleccione el campo Cuenta", toast());
        call.get().findViewById(R.id.rlContacto).performClick();
        frmListaCuentasActivity accounts = next(call.get(), frmListaCuentasActivity.class);
        call.pause();
        tap(accounts.getWindow().getDecorView(), "Farmacia San Rafael");
        call.resume();
        idle();
        shadowOf(call.get()).clickMenuItem(500);
        idle();
        assertEquals("Introduzca el campo Asunto", toast());
        assertFalse(call.get().isFinishing());

        // the synced visit: programmed offers start and cancel, started offers finish and its commitments
        app.getAgendaDao().insertCit(-9, "103", "Supermercado El Trébol", "Cobro", "Boulevard El Naranjo 5-20", "2024-01-15",
                "2024-01-15 15:00:00", "2024-01-15 16:00:00", "Cobrar factura", 1, "Preventa", 0, "", 0, 0, 0, "", 1, 0, "", "",
                0, 1, 1, "M-V-9", "", 0);
        showDay("2024-01-15");
        frmActividad visit = openRow("Visita de preventa");
        assertEquals(List.of("Iniciar", "Anular"), fabItems(visit));
        fab(visit, "Iniciar");
        showDay(today()); // started now, so listed today
        visit = openRow("Visita de preventa");
        assertEquals(List.of("Finalizar", "Compromisos"), fabItems(visit));
        fab(visit, "Compromisos");
        frmCompromisos notes = next(visit, frmCompromisos.class);
        ((EditText) notes.findViewById(R.id.txtCompromisos)).setText(" ");
        shadowOf(notes).clickMenuItem(500);
        assertEquals("Debe ingresar las notas", toast());
        assertFalse(notes.isFinishing());

        // while it runs, no other visit starts
        showDay("2024-01-15");
        fab(openRow("Cobro"), "Iniciar");
        assertTrue(toast().startsWith("Ya existe un evento de tipo Visita en estado inicado"));
        // it can still be cancelled, once confirmed
        fab(openRow("Cobro"), "Anular");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Visita Anulada", toast());
        Cursor c = app.getAgendaDao().rawQuery2("SELECT est FROM CIT ORDER BY _id");
        List<String> est = new ArrayList<>();
        while (c.moveToNext()) est.add(c.getString(0));
        assertEquals(List.of("3", "4"), est);
    }

    @Test
    public void aCallDialsTheAccountsNumbersAndAnEmailOpensTheMailAppToItsAddress() throws Exception {
        showDay("2024-01-15");
        fab(openRow("Confirmar pedido semanal"), "Realizar Llamada");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2230-1102");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2230-1102", dial.getData().toString());

        frmActividad mail = openRow("Cotización de temporada");
        fab(mail, "Enviar Correo");
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(List.of("compras101@esperanza.com.gt"), List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        fab(mail, "Realizar");
        assertEquals("Correo Realizado", toast());
        Cursor c = app.getAgendaDao().rawQuery2("SELECT est, tag FROM EMAIL");
        assertTrue(c.moveToFirst());
        assertEquals(List.of("2", "2"), List.of(c.getString(0), c.getString(1)));
    }
}
