package com.quavebex.corp.msc15.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.network.EndpointsFactory;
import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.msc15.androidqflow.AndroidQFlowActivity;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import java.util.List;

import server.StubServer;

/** J02: the verification-key screen, reached as the splash sends an unactivated device there. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** One stand-in for the class: the activation's Retrofit client keeps the base URL it was first built with, for the process. */
    private static StubServer server;
    private appPedidos app;
    private int requestsBefore;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        requestsBefore = server.table("PETICIONES").size();
        app = (appPedidos) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(EndpointsFactory.SERVER_SETTING, server.baseUrl()).commit();
    }

    @Test
    public void verificationKeyScreenRejectsAnEmptyAndATooShortCode() {
        AndroidQFlowActivity intro = Robolectric.buildActivity(AndroidQFlowActivity.class).setup().get();
        intro.findViewById(R.id.btnContinuar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TextInputLayout codeLayout = screen.findViewById(R.id.tilCodigo);
        screen.findViewById(R.id.btnActivar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.login_codigo_vacio), String.valueOf(codeLayout.getError()));

        ((EditText) screen.findViewById(R.id.txtCodigo)).setText("ABCD-1234-EF");
        screen.findViewById(R.id.btnActivar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.login_codigo_corto), String.valueOf(codeLayout.getError()));

        // Refused before any request: nothing reached the server, no activation was stored.
        assertEquals(requestsBefore, server.table("PETICIONES").size());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", app.getPreferenceStore().getString(app.getString(R.string.imei)));
    }

    @Test
    public void aWellFormedKeyIsSentAndTheRefusalShows() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtCodigo)).setText("ABCD-1234-EFGH-5678");
        screen.findViewById(R.id.btnActivar).performClick();
        StandInSession.idleUntil(() -> ShadowToast.getLatestToast() != null, 30_000);

        // the key went to the stand-in, whose activation gate refuses it: its message shows, the screen stays
        List<JsonObject> requests = server.table("PETICIONES");
        JsonObject sent = requests.get(requests.size() - 1);
        assertEquals("/employee/auth/session", sent.get("Ruta").getAsString());
        assertFalse(sent.getAsJsonObject("Parametros").get("verificationKey").getAsString().isEmpty());
        assertEquals("No hay una sesión activa para este dispositivo.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", app.getPreferenceStore().getString(app.getString(R.string.imei)));
    }
}
