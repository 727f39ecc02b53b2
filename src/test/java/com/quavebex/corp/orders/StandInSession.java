package com.quavebex.corp.orders;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.OrderDatabase;
import app.network.EndpointsFactory;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StubServer;

/**
 * Shared setup of the tests that talk to the server stand-in: the stand-in started and named in
 * the server setting, the state the app stores once a user is past the device-status gate, and
 * the threads. Volley hands its answers to the main looper, so the app's blocking calls run on a
 * real thread (AsyncTasks too) while the test thread runs the main looper.
 */
public final class StandInSession {

    /** Seed user 1 (jperez) and his registered device. */
    public static final String IMEI = "356938035643809";

    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();

    private StandInSession() {
    }

    /** Starts the stand-in on a free loopback port and points the server setting at it. */
    public static StubServer startServer(appPedidos app) throws Exception {
        return startServer(app, null);
    }

    /** Same, seeded from another file (null = stubs/server/seed.json). */
    public static StubServer startServer(appPedidos app, Path seed) throws Exception {
        // an AsyncTask a previous test left running would write into this test's databases
        long deadline = System.currentTimeMillis() + 30_000;
        while (running.get() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        freshProcess();
        StubServer server = StubServer.start(0, seed);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(EndpointsFactory.SERVER_SETTING, server.baseUrl()).commit();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        return server;
    }

    /**
     * What the app stores once user 1 signed in on this device past the device-status gate: the
     * device id, line and package active (package 1, with the given modules placed), the user
     * (USR), the session user (TMPUSR) and the user's download marks (VER).
     */
    public static void signedInPastGates(appPedidos app, Section... modules) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppComponents.dialogs.setPreference(app, app.getString(R.string.imei), IMEI);
        AppComponents.dialogs.setActiveLine(app, true);
        app.setPackageId(1);
        app.setPackageActive(true);
        for (Section s : modules)
            app.getOrderDatabase().saveMenuConfig(s.getCode(), 1, 1, s.getCode(), Module.ModuleState.visible_activo.getCode());
        app.getUserRepository().insertUser(1, "jperez", "Ventas2024", "Juan Pérez Gómez", 1, 1, "Bodega Central", 1, 1, 0, 0);
        app.getUserRepository().loginUser("jperez", "Ventas2024", 1);
        app.getDataDao().initVerRows(1, 1); // as frmLogin does on login
        app.refreshData();
    }

    /**
     * As signedInPastGates, for seed user 3 (csanchez, admin, profile 2), who supervises users 1
     * and 2, on his own device, with the company parameters the first sync stored.
     */
    public static void supervisorPastGates(appPedidos app, Section... modules) {
        signedInPastGates(app, modules);
        AppComponents.dialogs.setPreference(app, app.getString(R.string.imei), "356938035643825");
        app.getUserRepository().insertUser(3, "csanchez", "Super2024", "Carlos Sánchez Díaz", 1, 1, "Bodega Central", 2, 1, 1, 1);
        app.getUserRepository().loginUser("csanchez", "Super2024", 1);
        app.getDataDao().initVerRows(3, 1);
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 2, "US$", "",
                "14.6349", "-90.5069", "Adm#Andina24", 1, 1, 1, 60, 300, 15, 60, 1);
        app.refreshData();
    }

    /**
     * The company parameters (EMPPARAM) and the home menu a sync stores for package 1: every menu
     * container with its colours, and the given modules in the grid, in that order.
     */
    public static void homeMenu(appPedidos app, Section... grid) {
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 1, "Q", "", "14.6", "-90.5", "",
                0, 0, 1, 60, 60, 60, 60, 60);
        OrderDatabase db = app.getOrderDatabase();
        for (MenuPosition zone : MenuPosition.values()) {
            String container = zone == MenuPosition.GridView || zone == MenuPosition.NavigationDrawer ? "#FFFFFF" : "#0D47A1";
            db.saveMenuContainer(zone.getCode(), 12, 1, zone.name(), container, "#1565C0", "#0D47A1", "#B0BEC5", "#FFFFFF",
                    "#E3F2FD", "#FFFFFF", "#E3F2FD", "#0D47A1", "#082F6B", "#E53935", "#B71C1C", "#FFFFFF", "#FFFFFF", 1);
        }
        for (int i = 0; i < grid.length; i++) {
            db.saveModule(grid[i].getCode(), grid[i].name(), grid[i].name().toLowerCase(), 1);
            db.saveMenuConfig(grid[i].getCode(), MenuPosition.GridView.getCode(), 1, i + 1, Module.ModuleState.visible_activo.getCode());
        }
    }

    /** The view under v that shows that text (a row, a button, a dialog's message), or null. */
    public static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = withText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Stops the stand-in once the test's AsyncTasks ended and their results reached the main looper (a task left
     * running would post into the next test's set-up); the next test starts as a new process would.
     */
    public static void stop(StubServer server) throws Exception {
        do idleUntil(StandInSession::tasksDone, 60_000); while (!tasksDone());
        server.stop();
        freshProcess();
    }

    /** For a test without the stand-in: the app's singletons dropped, as a new process starts without them. */
    public static void newProcess() throws Exception {
        freshProcess();
    }

    /**
     * The database helpers (and other helpers) the app keeps as process-wide singletons: Robolectric runs every test
     * in one process, so each test drops them, as a new process would start without them.
     */
    private static void freshProcess() throws Exception {
        for (String name : new String[]{"app.db.ActivityDatabase", "app.db.MscDatabase", "app.db.CoordinatesDbHelper",
                "app.db.DataUsageDbHelper", "app.db.SurveyDbHelper", "com.quavebex.util.DozeAlarmScheduler",
                "com.quavebex.permission.PermissionManager"}) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs a blocking call of the app on another thread while the main looper runs. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> f = background.submit(call);
        idleUntil(f::isDone, 60_000);
        return f.get();
    }

    /** Runs the main looper (and waits for the AsyncTasks) until the condition holds, or the real-time limit. */
    public static void idleUntil(BooleanSupplier done, long limitMs) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + limitMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            main.idle();
            Thread.sleep(10);
            if (running.get() == 0)
                main.idleFor(Duration.ofMillis(100));
        }
        main.idle();
    }

    /** Whether no AsyncTask is running. */
    public static boolean tasksDone() {
        return running.get() == 0;
    }
}
