package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.quavebex.corp.msc15.modulemenu.Section;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class frmSincronizaTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Productos, Section.Pedidos, Section.Actividades);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent fromLogin() {
        Bundle b = new Bundle();
        b.putInt("idu", 1);
        b.putInt("ide", 1);
        b.putString("user", "jperez");
        b.putString("pass", "Ventas2024");
        b.putInt("ida", 1);
        b.putInt("idp", 1);
        b.putBoolean("fromLogin", true);
        return new Intent(app, frmSincroniza.class).putExtras(b);
    }

    private int count(Cursor c) {
        int n = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return n;
    }

    @Test
    public void explore() throws Exception {
        Robolectric.buildActivity(frmSincroniza.class, fromLogin()).setup();
        StandInSession.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 90_000);
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("NEXT " + next);
        for (com.google.gson.JsonObject r : server.table("PETICIONES")) System.out.println("REQ " + r.get("Metodo") + " " + r.get("Parametros"));
        System.out.println("CNTAS " + count(app.getDataDao().runQuery("SELECT COUNT(1) FROM CNTAS")));
        System.out.println("PRDTS " + count(app.getOrderDatabase().query("SELECT COUNT(1) FROM PRDTS")));
        System.out.println("LP " + count(app.getOrderDatabase().query("SELECT COUNT(1) FROM tblDetListaPrecio")));
        System.out.println("USR " + count(app.getUserRepository().query("SELECT COUNT(1) FROM USR")));
    }
}
