package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.androidqflow.AndroidQFlowActivity;
import com.quavebex.permission.frmDialogPermissions;

import corp.msc.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StubServer;

/** J01: the launcher's start-up sequence and where it sends the device. */
@RunWith(RobolectricTestRunner.class)
public class frmSplashTest {

    private StubServer server;
    private appPedidos app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = (appPedidos) RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        appPedidos.rememberSession.set(false);   // a new process: static state as it starts
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher Activity, lets its load task end and returns the screen it opens. */
    private Intent launch() {
        Robolectric.buildActivity(frmSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> methodsCalled() {
        List<String> methods = new ArrayList<>();
        for (JsonObject request : server.table("PETICIONES")) {
            methods.add(request.get("Metodo").getAsString());
        }
        return methods;
    }

    @Test
    public void splashRoutesToLoginWhenNoUserIsSignedIn() throws Exception {
        ActivatedDevice.set(app, server.baseUrl());
        // No network: the app goes on with what it stored, without asking the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent next = launch();

        assertEquals(frmLogin.class.getName(), next.getComponent().getClassName());
        assertEquals(ActivatedDevice.USER, next.getStringExtra("user"));
        assertEquals(1, next.getIntExtra("idu", 0));
        assertTrue(methodsCalled().isEmpty());
    }

    @Test
    public void refusedLineShowsTheAccountStatusAndRetryStartsAgain() throws Exception {
        ActivatedDevice.set(app, server.baseUrl());

        Intent next = launch();

        assertTrue(methodsCalled().contains("ped_fCESTDISP"));
        assertFalse(app.isLineActive());
        assertEquals(frmDialogIMEI.class.getName(), next.getComponent().getClassName());
        frmDialogIMEI dialog = Robolectric.buildActivity(frmDialogIMEI.class, next).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.txtMensaje)).getText().toString().contains("línea no se encuentra activada"));
        dialog.findViewById(R.id.btnIntentar).performClick();
        assertEquals(frmSplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());

        // With the line not active the splash searches every configured environment (CENAM, COL).
        assertEquals(frmDialogIMEI.class.getName(), launch().getComponent().getClassName());
        assertEquals(3, Collections.frequency(methodsCalled(), "ped_fCESTDISP"));
    }

    @Test
    public void deviceBehindItsGatesGoesToPermissionsThenToActivation() throws Exception {
        Intent permissions = launch();
        assertEquals(frmDialogPermissions.class.getName(), permissions.getComponent().getClassName());

        // The user grants the permissions: the permissions screen goes back to the splash.
        ActivatedDevice.set(app, server.baseUrl());
        app.getPreferenceStore().putString(app.getString(R.string.imei), "");
        Robolectric.buildActivity(frmDialogPermissions.class, permissions).setup();
        assertEquals(frmSplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals(AndroidQFlowActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(methodsCalled().isEmpty());
    }
}
