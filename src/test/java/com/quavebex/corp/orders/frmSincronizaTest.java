package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The sync screen as login opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class frmSincronizaTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Productos, Section.Pedidos);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The progress texts the screen showed. */
    private final List<String> shown = new ArrayList<>();

    /** What frmLogin hands the sync screen. */
    private frmSincroniza startFromLogin() throws InterruptedException {
        Bundle b = new Bundle();
        b.putInt("idu", 1);
        b.putInt("ide", 1);
        b.putString("user", "jperez");
        b.putString("pass", "Ventas2024");
        b.putInt("ida", 1);
        b.putInt("idp", 1);
        b.putBoolean("fromLogin", true);
        frmSincroniza screen = Robolectric.buildActivity(frmSincroniza.class, new Intent(app, frmSincroniza.class).putExtras(b))
                .setup().get();
        ((TextView) screen.findViewById(R.id.tvTexto_000)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        StandInSession.idleUntil(() -> screen.isFinishing() && StandInSession.tasksDone(), 90_000);
        return screen;
    }

    private List<String> column(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    private List<String> methodsCalled() {
        List<String> out = new ArrayList<>();
        for (JsonObject r : server.table("PETICIONES")) out.add(r.get("Metodo").getAsString());
        return out;
    }

    @Test
    public void fullSyncFillsTheTablesFromTheStandInThenOpensHome() throws Exception {
        frmSincroniza screen = startFromLogin();

        // each download band counts the records it got out of those the server announced
        assertTrue(shown.toString(), shown.containsAll(List.of("Sincronizando [ Cuentas 3 de 3 ]... 19%",
                "Sincronizando [ Productos 4 de 4 ]... 74%", "Sincronizando [ Listas 4 de 4 ]... 97%")));
        assertEquals("Sincronización Lista... 100%", ((TextView) screen.findViewById(R.id.tvTexto_000)).getText().toString());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(frmPrincipal.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isSessionActive());
        // accounts of user 1, products of his warehouse, the price lists, the users of his company
        assertEquals(List.of("Abarrotería La Esperanza", "Farmacia San Rafael", "Supermercado El Trébol"),
                column(app.getDataDao().runQuery("SELECT nom FROM CNTAS WHERE idu=1 AND tipo='S' ORDER BY _id")));
        assertEquals(List.of("Arroz Blanco 1 kg", "Frijol Negro 1 lb", "Agua Pura 600 ml (24)", "Detergente en Polvo 900 g"),
                column(app.getOrderDatabase().query("SELECT nom FROM PRDTS WHERE ida=1 ORDER BY _id")));
        assertEquals(List.of("9.50", "7.25", "42.00", "8.90"),
                column(app.getOrderDatabase().query("SELECT Precio FROM tblDetListaPrecio ORDER BY CAST(_id AS INTEGER)")));
        assertEquals(List.of("jperez", "mlopez", "csanchez"), column(app.getUserRepository().query("SELECT log FROM USR ORDER BY _id")));
    }

    @Test
    public void refusedDeviceStatusKeepsTheSyncBehindTheGate() throws Exception {
        // frmLogin asks for the device status first: the stand-in refuses it
        assertFalse(StandInSession.offMain(() -> app.getWebService().checkDeviceActive(app)));
        assertFalse(app.isLineActive());

        startFromLogin();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(frmDialogIMEI.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("msg").contains("línea no se encuentra activada"));
        assertEquals(List.of("ped_fCESTDISP"), methodsCalled());
        assertEquals(List.of(), column(app.getDataDao().runQuery("SELECT nom FROM CNTAS")));
    }

    @Test
    public void withoutServerTheSyncReportsItAndChangesNothing() throws Exception {
        server.stop();

        startFromLogin();

        assertNotNull(ShadowToast.getLatestToast());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.tvTitulo);
        assertTrue(message.getText().toString().contains("la empresa no esta configurada"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(app.isSessionActive());
        assertEquals(List.of(), column(app.getDataDao().runQuery("SELECT nom FROM CNTAS")));
        assertEquals(List.of(), column(app.getOrderDatabase().query("SELECT nom FROM PRDTS")));
        assertEquals(List.of("jperez"), column(app.getUserRepository().query("SELECT log FROM USR")));
    }
}
