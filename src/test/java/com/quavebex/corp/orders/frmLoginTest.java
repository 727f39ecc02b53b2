package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import corp.msc.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** J03: the local login against the stored users, with remember me, on to the sync screen. */
@RunWith(RobolectricTestRunner.class)
public class frmLoginTest {

    private StubServer server;
    private appPedidos app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = (appPedidos) RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivatedDevice.set(app, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private frmLogin login(String user, String password, boolean remember) {
        frmLogin screen = Robolectric.buildActivity(frmLogin.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtUser)).setText(user);
        ((EditText) screen.findViewById(R.id.txtPass)).setText(password);
        ((CheckBox) screen.findViewById(R.id.chkRemember)).setChecked(remember);
        screen.findViewById(R.id.btnEntrar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private int rememberedFlag() {
        Cursor c = app.getUserRepository().query("SELECT rem FROM TMPUSR WHERE log = '" + ActivatedDevice.USER + "'");
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void localLoginAcceptsTheStoredUserAndOpensSync() {
        frmLogin screen = login(ActivatedDevice.USER, ActivatedDevice.PASSWORD, false);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(frmSincroniza.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
        assertEquals(1, next.getIntExtra("idu", 0));
        assertEquals(ActivatedDevice.USER, app.getCurrentUser().getName());
        assertEquals(0, rememberedFlag());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void localLoginRefusesAWrongPassword() {
        frmLogin screen = login(ActivatedDevice.USER, "Ventas2025", false);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo);
        assertEquals("Verifique el usuario y la contraseña.", message.getText().toString());
    }

    @Test
    public void rememberMeFillsTheNextLogin() {
        login(ActivatedDevice.USER, ActivatedDevice.PASSWORD, true);
        assertEquals(1, rememberedFlag());

        frmLogin next = Robolectric.buildActivity(frmLogin.class).setup().get();
        assertEquals(ActivatedDevice.USER, ((EditText) next.findViewById(R.id.txtUser)).getText().toString());
        assertEquals(ActivatedDevice.PASSWORD, ((EditText) next.findViewById(R.id.txtPass)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.chkRemember)).isChecked());
    }
}
