package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The orders package's task list and its tabbed activity form (INFO and NOTIFICACION tabs are activities). */
@RunWith(RobolectricTestRunner.class)
public class frmListaTareasTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Tareas, Section.Cuentas, Section.Actividades);
        SyncRunner sync = new SyncRunner(app);
        StandInSession.offMain(() -> {
            sync.syncAccountRecords(1);
            return sync.syncTasks();
        });
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle(); // what the tap posted, e.g. a dialog button's click
        StandInSession.idleUntil(StandInSession::tasksDone, 10_000);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo)).getText().toString();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private ActivityController<frmActividad> form(Intent intent) throws InterruptedException {
        ActivityController<frmActividad> form = Robolectric.buildActivity(frmActividad.class, intent).setup();
        idle();
        return form;
    }

    /** The INFO tab's activity, where the record is typed. */
    private static Activity info(ActivityController<frmActividad> form) {
        return form.get().getLocalActivityManager().getActivity("INFO");
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void tap(ActivityController<frmActividad> form, int action) throws InterruptedException {
        form.get().findViewById(action).performClick();
        idle();
    }

    private List<String> column(String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = sql.contains("TSK") ? app.getTaskRepository().queryCursor(sql) : app.getAgendaDao().rawQuery2(sql);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    @Test
    public void aTaskCreatedInTheListIsListedSentAndRealized() throws Exception {
        ActivityController<frmListaTareas> list = Robolectric.buildActivity(frmListaTareas.class,
                new Intent(app, frmListaTareas.class).putExtra("idu", 1)).setup();
        idle();
        ListView rows = list.get().findViewById(R.id.lvClientes);
        assertEquals(1, rows.getCount()); // the synced task

        list.get().findViewById(R.id.btnAgregar).performClick();
        ActivityController<frmActividad> form = form(shadowOf(list.get()).getNextStartedActivity());
        assertEquals("NUEVA TAREA", ((TextView) form.get().findViewById(R.id.tvTitulo)).getText().toString());
        tap(form, R.id.txtGuardar);
        assertEquals("Introduzca el Asunto de la Tarea", toast());
        type(info(form), R.id.txtAsunto, "Pintar exhibidor");
        type(info(form), R.id.txtDescripcion, "Con pintura roja");
        // the end, from its own field, moved to tomorrow: the start stays
        String start = ((EditText) info(form).findViewById(R.id.txtFecIni)).getText().toString();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        info(form).findViewById(R.id.flFecFin).performClick();
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dates.findViewById(R.id.dpFecha)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        dates.findViewById(R.id.btnOk).performClick();
        assertEquals(start, ((EditText) info(form).findViewById(R.id.txtFecIni)).getText().toString());
        assertTrue(((EditText) info(form).findViewById(R.id.txtFecFin)).getText().toString().startsWith(tomorrow.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        form.get().getTabHost().getTabWidget().getChildTabViewAt(1).performClick(); // the reminder's tab
        type(form.get().getLocalActivityManager().getActivity("NOTIFICACION"), R.id.txtPeriodicidad, "3");
        Spinner priority = form.get().getLocalActivityManager().getActivity("NOTIFICACION").findViewById(R.id.spnPrioridad);
        assertEquals("Baja", ((Cursor) priority.getSelectedItem()).getString(1)); // the new task's priority (1), on a list sorted by name
        tap(form, R.id.txtGuardar);
        assertEquals("Tarea Almacenada", toast());
        assertTrue(form.get().isFinishing());
        assertEquals(List.of("3"), column("SELECT per FROM TSK WHERE asn='Pintar exhibidor'"));
        assertTrue(column("SELECT fecfin FROM TSK WHERE asn='Pintar exhibidor'").get(0).startsWith(tomorrow.toString()));
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SyncType.SendTareas.getCode(), send.getIntExtra("tipo", 0));
        StandInSession.offMain(() -> AppComponents.sync.sendTasks(1, app));
        assertEquals("Pintar exhibidor", server.table("TAREAS").get(server.table("TAREAS").size() - 1).get("asn").getAsString());

        // listed on return; opened, it is realized
        list.pause().resume();
        idle();
        assertEquals(2, rows.getCount());
        View row = find(rows, "Con pintura roja");
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        form = form(shadowOf(list.get()).getNextStartedActivity());
        assertEquals("TAREA PROGRAMADA", ((TextView) form.get().findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals("Pintar exhibidor", ((EditText) info(form).findViewById(R.id.txtAsunto)).getText().toString());
        tap(form, R.id.txtAplicar);
        assertEquals(List.of("2"), column("SELECT est FROM TSK WHERE asn='Pintar exhibidor'"));
    }

    @Test
    public void aCallAndAnEmailNeedTheirAccountThenAreSaved() throws Exception {
        for (String tipo : new String[]{"call", "mail"}) {
            ActivityController<frmActividad> form = form(new Intent(app, frmActividad.class).putExtra("tipo", tipo)
                    .putExtra("idu", 1).putExtra("_id", 0).putExtra("est", 0));
            tap(form, R.id.txtGuardar);
            assertEquals("Seleccione el campo Cuenta", toast());
            assertFalse(form.get().isFinishing());

            info(form).findViewById(R.id.flContacto).performClick();
            frmListaCuentasActivity accounts = Robolectric.buildActivity(frmListaCuentasActivity.class,
                    shadowOf(info(form)).getNextStartedActivity()).setup().get();
            idle();
            form.pause();
            View account = find(accounts.getWindow().getDecorView(), "Farmacia San Rafael");
            while (!account.hasOnClickListeners()) account = (View) account.getParent();
            account.performClick();
            form.resume();
            idle();
            assertEquals("Farmacia San Rafael", ((EditText) info(form).findViewById(R.id.txtContacto)).getText().toString());
            type(info(form), R.id.txtAsunto, "Pedido de la semana");
            type(info(form), R.id.txtDescripcion, "Confirmar cantidades");
            tap(form, R.id.txtGuardar);
            assertTrue(form.get().isFinishing());
        }
        assertEquals(List.of("Pedido de la semana"), column("SELECT asn FROM CALL WHERE idcont='102'"));
        assertEquals(List.of("Pedido de la semana"), column("SELECT asn FROM EMAIL WHERE idcont='102'"));
    }
}
