package com.quavebex.vas.corp.update.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import server.StubServer;

/** The version check of the sync against a stand-in that publishes a newer version, and its download. */
@RunWith(RobolectricTestRunner.class)
public class frmNuevaVersionTest {

    private static final byte[] APK = "PK\u0003\u0004 msc 1.0.1".getBytes(StandardCharsets.ISO_8859_1);

    /** The stand-in's seed with version 1.0.1 of the app published as a file to download. */
    private static Path newerVersionSeed() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject version = seed.getAsJsonArray("VERSIONES").get(0).getAsJsonObject();
        version.addProperty("Version", "1.0.1");
        version.addProperty("UrlArchivo", "msc_1.0.1.apk");
        JsonObject file = new JsonObject();
        file.addProperty("_id", 99);
        file.addProperty("Nombre", "msc_1.0.1.apk");
        file.addProperty("Base64", Base64.getEncoder().encodeToString(APK));
        seed.getAsJsonArray("ARCHIVOS").add(file);
        Path path = Files.createTempFile("seed", ".json");
        Files.write(path, seed.toString().getBytes(StandardCharsets.UTF_8));
        return path;
    }

    @Test
    public void aNewerVersionOpensTheUpdateScreenAndTheDownloadArrives() throws Exception {
        appPedidos app = (appPedidos) RuntimeEnvironment.getApplication();
        StubServer server = StandInSession.startServer(app, newerVersionSeed());
        try {
            StandInSession.signedInPastGates(app);
            StandInSession.offMain(() -> {
                new SyncRunner(app).updateVersionCheck();
                return null;
            });
            Intent update = shadowOf(app).getNextStartedActivity();
            assertEquals(frmNuevaVersion.class.getName(), update.getComponent().getClassName());
            assertTrue(app.isUpdatePending());

            frmNuevaVersion screen = Robolectric.buildActivity(frmNuevaVersion.class, update).setup().get();
            screen.findViewById(R.id.btnActualizar).performClick();
            StandInSession.idleUntil(screen::isFinishing, 20_000);
            assertArrayEquals(APK, Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://corp.msc.pro/files/update.apk", install.getData().toString());
        } finally {
            StandInSession.stop(server);
        }
    }
    @Test
    public void aPlayStoreUpdateGetsTheDailyNotificationAndItsTapSyncsThenOpensTheStore() throws Exception {
        appPedidos app = (appPedidos) RuntimeEnvironment.getApplication();
        StubServer server = StandInSession.startServer(app);
        try {
            StandInSession.signedInPastGates(app, Section.Sincronizar);
            // what the version check stored: 1.0.1 published, to be had from Play Store
            app.getSharedPreferences("VERSION_OFFLINE_VASCORP_18", 0).edit().putString("VS_OFFLINE", "1.0.1").commit();
            AppComponents.dialogs.setPreference(app, app.getString(R.string.KEY_TYPE_UPDATE), "2");
            app.onCreate(); // the next start of the app
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                    .getNextScheduledAlarm();
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(16, java.time.Instant.ofEpochMilli(alarm.triggerAtTime).atZone(java.time.ZoneId.systemDefault()).getHour());

            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification prompt = shadowOf(notifications).getNotification(99);
            assertEquals(app.getString(R.string.notification_update_title_playstore), shadowOf(prompt).getContentTitle().toString());

            prompt.contentIntent.send();
            StandInSession.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 60_000);
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=corp.msc.pro", store.getDataString());
            assertNull(shadowOf(notifications).getNotification(99));
            assertFalse(server.table("PETICIONES").isEmpty());
        } finally {
            StandInSession.stop(server);
        }
    }
}
