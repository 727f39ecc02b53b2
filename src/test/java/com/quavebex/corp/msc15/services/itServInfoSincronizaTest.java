package com.quavebex.corp.msc15.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Targeted sends: each SyncType the screens ask for (AppHelper.startServiceSync) runs its own send. */
@RunWith(RobolectricTestRunner.class)
public class itServInfoSincronizaTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Actividades, Section.Visitas);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The web methods the stand-in received while the service handled a request of this type. */
    private List<String> send(SyncType type) throws Exception {
        int before = server.table("PETICIONES").size();
        AppComponents.dialogs.startServiceSync(app, type, null);
        Intent intent = shadowOf(app).getNextStartedService();
        itServInfoSincroniza service = Robolectric.buildIntentService(itServInfoSincroniza.class, intent).create().get();
        StandInSession.offMain(() -> { service.onHandleIntent(intent); return null; }); // on the IntentService's worker thread
        List<JsonObject> all = server.table("PETICIONES");
        List<String> methods = new ArrayList<>();
        for (JsonObject r : all.subList(before, all.size())) methods.add(r.get("Metodo").getAsString());
        return methods;
    }

    private JsonObject last(String table) {
        List<JsonObject> rows = server.table(table);
        return rows.get(rows.size() - 1);
    }

    @Test
    public void eachSyncTypeRunsItsOwnSend() throws Exception {
        app.getDataDao().insertCntas("M-1", "Tienda Don Pepe", "1234567-8", "2230-9999", "", "", "", "3a. Calle 4-50", "", "", "", 2,
                "", "14.63", "-90.55", 1, "CL-0900", 2, 1, 1, "", 1, "", 0, "M", 1, 1, "Lista General");
        app.getAgendaDao().insertCall(-1, "102", "Farmacia San Rafael", "Confirmar entrega", 3, "Alta", "2024-02-01 11:00:00",
                "Llamar a compras", "", 0, 1, 1, 0, "M");
        app.getAgendaDao().insertEmail(-2, "101", "Abarrotería La Esperanza", "Cotización", 2, "Media", "compras@esperanza.gt",
                "2024-02-01 12:00:00", "Enviar cotización", "", 0, 1, 1, 0, "M");
        app.getTaskRepository().saveTask("Revisar exhibidor", 3, "", "2024-02-01 09:00:00", "2024-02-01 10:00:00", "", "", 0, 1, 1, 0,
                "M-T-1", 0);
        app.getAgendaDao().insertCit(-3, "103", "Supermercado El Trébol", "Visita de cobro", "Boulevard El Naranjo 5-20", "2024-02-03",
                "2024-02-03 09:00", "2024-02-03 09:30", "Cobrar factura", 2, "Cobranza", 3, "Cobro", 0, 0, 0, "", 1, 0, "", "", 0, 1, 0,
                "M-V-1", "Llevar recibo", 0);

        assertEquals(List.of("ped_fICNTAS_V2", "ped_fCCNTAS_V2"), send(SyncType.SendCuentas));
        assertEquals("Tienda Don Pepe", last("CUENTAS").get("nom").getAsString());
        assertEquals(List.of("prcACTCALLINS"), send(SyncType.SendLlamadas));
        assertEquals("Confirmar entrega", last("LLAMADAS").get("asn").getAsString());
        assertEquals(List.of("prcACTMAILINS"), send(SyncType.SendCorreo));
        assertEquals("compras@esperanza.gt", last("EMAILS").get("cc").getAsString());
        assertEquals(List.of("prcTAREAINS", "fnGTAREAS_1_5"), send(SyncType.SendTareas));
        assertEquals(List.of("prcCITINS_1_05_006"), send(SyncType.SendVisitas));
        JsonObject visit = last("CITAS");
        assertEquals(List.of("M-V-1", "Boulevard El Naranjo 5-20", "2024-02-03 09:00", "Llevar recibo"),
                List.of(visit.get("IdMovil").getAsString(), visit.get("lug").getAsString(), visit.get("fecini").getAsString(),
                        visit.get("notas").getAsString()));
    }
}
