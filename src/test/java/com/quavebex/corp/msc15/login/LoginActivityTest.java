package com.quavebex.corp.msc15.login;

import static org.junit.Assert.assertEquals;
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
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** J02: the verification-key screen, reached as the splash sends an unactivated device there. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer server;
    private appPedidos app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = (appPedidos) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(EndpointsFactory.SERVER_SETTING, server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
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
        assertTrue(server.table("PETICIONES").isEmpty());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", app.getPreferenceStore().getString(app.getString(R.string.imei)));
    }
}
