package com.quavebex.corp.msc15.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The background full sync, as the location service starts it once the user has synced. */
@RunWith(RobolectricTestRunner.class)
public class ItServSincronizaTodoTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Sincronizar, Section.Cuentas, Section.Actividades, Section.Productos,
                Section.Pedidos);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private int count(Cursor c) {
        int n = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return n;
    }

    @Test
    public void backgroundSyncSendsThePendingCallAndDownloadsTheData() throws Exception {
        app.setSynchronized(true); // the first sync of this user on the device went through
        app.getAgendaDao().insertCall(-1, "102", "Farmacia San Rafael", "Confirmar entrega", 3, "Alta", "2024-02-01 11:00:00",
                "Llamar a compras", "2024-02-01 10:45:00", 0, 1, 1, 0, "M");
        Intent intent = new Intent(app, ItServSincronizaTodo.class);
        ItServSincronizaTodo service = Robolectric.buildIntentService(ItServSincronizaTodo.class, intent).create().get();

        // as IntentService does, on its worker thread
        StandInSession.offMain(() -> { service.onHandleIntent(intent); return null; });

        JsonObject call = null;
        for (JsonObject c : server.table("LLAMADAS")) if (c.get("asn").getAsString().equals("Confirmar entrega")) call = c;
        assertEquals(102, call.get("idcont").getAsInt());
        assertEquals(1, call.get("idu").getAsInt());
        assertEquals(1, count(app.getAgendaDao().rawQuery2("SELECT COUNT(1) FROM CALL WHERE tipo='S' AND _id=" + call.get("_id"))));
        assertEquals(3, count(app.getDataDao().runQuery("SELECT COUNT(1) FROM CNTAS WHERE idu=1")));
        assertEquals(4, count(app.getOrderDatabase().query("SELECT COUNT(1) FROM PRDTS")));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "brcPrincipalRefrescaContador".equals(i.getAction())));
    }
}
