package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.quavebex.corp.msc15.actions.InterruptionLevel;
import com.quavebex.corp.msc15.location.escuchadores.bcrAlarmReiniciarApp;
import com.quavebex.corp.msc15.services.MscJobService;
import com.quavebex.corp.msc15.services.servDozeApp;

import corp.msc.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import server.StubServer;

/** The keep-alive in doze: the alarm at the level the server set, its firing, the job and the restart alarm. */
@RunWith(RobolectricTestRunner.class)
public class brcAlalmDozeAppTest {

    private appPedidos app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        StandInSession.newProcess();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        StandInSession.signedInPastGates(app);
        StandInSession.homeMenu(app);
    }

    /** The doze level as the parameters sync stores it. */
    private void level(InterruptionLevel level) {
        AppComponents.dialogs.updateDbValue(app, app.getString(R.string.KEY_TYPE_DOZEMODE), level.getCode());
    }

    @Test
    public void theDozeAlarmIsScheduledAtItsIntervalAndItsFiringWakesTheScreenAndRearms() throws Exception {
        level(InterruptionLevel.InterruptionMedium);
        Robolectric.buildIntentService(servDozeApp.class).create().handleIntent();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(10 * 60_000L, alarm.interval);
        assertEquals(brcAlalmDozeApp.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the low level: one exact alarm at a time, each firing arms the next 15 minutes on
        level(InterruptionLevel.InterruptionLow);
        app.handleDozeMode();
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(0, alarm.interval);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        alarms.getScheduledAlarms().clear();
        long before = System.currentTimeMillis();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertTrue(next.triggerAtTime >= before + 15 * 60_000L && next.triggerAtTime < before + 16 * 60_000L);

        // no interruption: the alarm is cancelled
        level(InterruptionLevel.NotInterruption);
        app.handleDozeMode();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theSyncArmsTheAlarmAtTheServersLevelAndStartsTheJobForTheSession() throws Exception {
        StubServer server = StandInSession.startServer(app);
        try {
            frmSincroniza sync = Robolectric.buildActivity(frmSincroniza.class, new Intent(app, frmSincroniza.class).putExtra("idu", 1)
                    .putExtra("ide", 1).putExtra("user", "jperez").putExtra("pass", "Ventas2024").putExtra("ida", 1).putExtra("idp", 1)
                    .putExtra("fromLogin", true)).setup().get();
            StandInSession.idleUntil(() -> sync.isFinishing() && StandInSession.tasksDone(), 90_000);
            assertEquals(frmPrincipal.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // the session is on: the job's first run waits its minute
            assertEquals(60_000L, shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(353535).getMinLatencyMillis());

            // the parameters stored the server's level (low) and started servDozeApp, which arms the exact alarm 15 minutes on
            Intent doze;
            do doze = shadowOf(app).getNextStartedService(); while (!servDozeApp.class.getName().equals(doze.getComponent().getClassName()));
            long before = System.currentTimeMillis();
            Robolectric.buildIntentService(servDozeApp.class, doze).create().handleIntent();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(brcAlalmDozeApp.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertEquals(0, alarm.interval);
            assertTrue(alarm.triggerAtTime >= before + 15 * 60_000L && alarm.triggerAtTime < before + 16 * 60_000L);
        } finally {
            StandInSession.stop(server);
        }
    }

    @Test
    public void theJobReschedulesItselfWhileTheSessionIsOnAndTheRestartAlarmReopensHome() {
        level(InterruptionLevel.InterruptionHigh);
        app.setSynchronized(true);
        Robolectric.buildService(MscJobService.class).create().get().onStartJob(null);
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(353535);
        assertNotNull(job);
        assertEquals(60_000L, job.getMinLatencyMillis());
        level(InterruptionLevel.NotInterruption);
        Robolectric.buildService(MscJobService.class).create().get().onStartJob(null);
        assertNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(353535));

        new bcrAlarmReiniciarApp().onReceive(app, new Intent());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(frmPrincipal.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("idu", 0));
        assertEquals("jperez", home.getStringExtra("user"));
    }
}
