package com.quavebex.corp.msc15.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.EditText;

import com.quavebex.corp.msc15.actividades.Activity.frmActividad;
import com.quavebex.corp.msc15.location.escuchadores.bcrNotificacion;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmPrincipal;
import com.quavebex.corp.orders.frmSplash;
import com.quavebex.util.NotificationType;

import corp.msc.pro.R;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Reminders: the notification service srvLocation starts when an alarm is near, and the tracking notification's receiver. */
@RunWith(RobolectricTestRunner.class)
public class servNotificacionTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        app.getOrderDatabase().saveSubModule(Section.Actividades.getCode(), Section.Visitas.getCode(), 1, 1);
        StandInSession.signedInPastGates(app, Section.Actividades);
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 2, "US$", "", "14.6349", "-90.5069",
                "", 1, 1, 1, 60, 300, 15, 60, 1); // the company's parameters, as the enterprise sync stores them
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private static String at(long offsetMinutes) {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis() + offsetMinutes * 60_000)).toString();
    }

    /** A visit of user 1 in an hour, its reminder a minute ago, repeated once: saving it schedules the alarm. */
    private void visit(int id, String subject, int est) {
        app.getAgendaDao().insertCit(id, "102", "Farmacia San Rafael", subject, "Calzada Roosevelt 22-10", at(60), at(60), at(120),
                "Lista de diciembre", 1, "Preventa", 0, "", 0, 0, 0, "", 1, 3, "Alta", at(-1), 1, est, 0, "M-V" + id, "", 0);
    }

    @Test
    public void aVisitWhoseReminderFallsDuePostsItsNotificationAndATapOpensIt() throws Exception {
        visit(-5, "Presentar promociones", 1);
        visit(-6, "Visita ya realizada", 2);

        servNotificacion service = Robolectric.buildIntentService(servNotificacion.class).create().get();
        service.onHandleIntent(new Intent(app, servNotificacion.class));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(frmActividad.class.getName(), tap.getComponent().getClassName());
        assertEquals(List.of("cit", -5, "M-V-5"), List.of(tap.getStringExtra("tipo"), tap.getIntExtra("_id", 0), tap.getStringExtra("IdMovil")));
        frmActividad screen = Robolectric.buildActivity(frmActividad.class, tap).setup().get();
        StandInSession.idleUntil(StandInSession::tasksDone, 5000);
        assertEquals("Presentar promociones", ((EditText) screen.findViewById(R.id.txtAsunto)).getText().toString());
    }

    @Test
    public void aTapOnTheTrackingNotificationOpensHomeWhileTheAppRunsElseTheLauncher() {
        NotificationType.CHANNEL_07.showBroadcast(app, "MSC Pro", "Abrir", bcrNotificacion.class); // as srvLocation shows it
        Notification tracking = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(tracking.contentIntent).getSavedIntent();

        new bcrNotificacion().onReceive(app, new Intent(tap).putExtra("modulo", 1).putExtra("nombreModulo", "Actividades"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(List.of(frmSplash.class.getName(), Intent.ACTION_MAIN), List.of(launched.getComponent().getClassName(), launched.getAction()));

        app.setAppRunning(true);
        new bcrNotificacion().onReceive(app, new Intent(tap).putExtra("modulo", 1).putExtra("nombreModulo", "Actividades"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(List.of(frmPrincipal.class.getName(), "Actividades"), List.of(home.getComponent().getClassName(), home.getStringExtra("nombreModulo")));
    }
}
