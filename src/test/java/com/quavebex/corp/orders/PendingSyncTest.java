package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Uploads of rows made on the device (PendingSync), as the sync steps of SyncRunner join them to
 * the download that follows: the stand-in stores each and sends it back.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingSyncTest {

    private appPedidos app;
    private StubServer server;
    private SyncRunner sync;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Productos, Section.Pedidos);
        sync = new SyncRunner(app);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private JsonObject stored(String table, String field, String value) {
        for (JsonObject row : server.table(table)) if (value.equals(row.get(field).getAsString())) return row;
        throw new AssertionError(table + " has no row with " + field + "=" + value);
    }

    private List<String> row(Cursor c) {
        List<String> out = new ArrayList<>();
        assertTrue(c.moveToFirst());
        for (int i = 0; i < c.getColumnCount(); i++) out.add(c.getString(i));
        c.close();
        return out;
    }

    @Test
    public void orderMadeOnTheDeviceIsStoredAndComesBackPricedByTheServer() throws Exception {
        StandInSession.offMain(() -> { sync.syncWarehouses(); return null; });
        String idMovil = AppComponents.dialogs.createMobileId(1, app);
        app.getOrderDatabase().saveOrder(-1, idMovil, "2024-02-01 10:00:00", "101", "", "0", "12.00", "112.00", 1, 1, "M", 1, 1, "",
                "2024-02-02", "Entregar temprano", 1, 0, 0, 30, 0, "", 1, 1);
        app.getOrderDatabase().saveOrderDetail(1, -1, 1001, "", "9.50", 10, "7.10", 0, 0);

        StandInSession.offMain(sync::syncOrders);

        JsonObject order = stored("PEDIDOS", "IdMovil2", idMovil);
        assertEquals(101, order.get("idcont").getAsInt());
        assertEquals("2024-02-02", order.get("fecpro").getAsString());
        assertEquals("Entregar temprano", order.get("obs").getAsString());
        assertEquals(1, order.get("ida").getAsInt());
        assertEquals("107.00", order.get("total").getAsString()); // 10 x 9.50 plus the tax sent
        for (JsonObject stock : server.table("EXISTENCIAS"))
            if (stock.get("_id").getAsInt() == 1001 && stock.get("ida").getAsInt() == 1)
                assertEquals(440, stock.get("disp").getAsInt()); // 450 available less the 10 ordered
        // the local order now carries the server's number and the server's pricing of it
        assertEquals(List.of(order.get("_id").getAsString(), "S", "PED-00000" + order.get("_id").getAsString(),
                        "Abarrotería La Esperanza", "107.00"),
                row(app.getOrderDatabase().query("SELECT _id, tipo, docped, cntas, total FROM PEDD WHERE idMovil='" + idMovil + "'")));
        assertEquals(List.of("Arroz Blanco 1 kg", "10"),
                row(app.getOrderDatabase().query("SELECT producto, cant FROM DETPEDD WHERE idpedd=" + order.get("_id").getAsString())));
    }

    @Test
    public void accountMadeOnTheDeviceIsStoredAndComesBackWithTheServerId() throws Exception {
        app.getDataDao().insertCntas("M-1", "Tienda Don Pepe", "1234567-8", "2230-9999", "5512-9999", "", "", "3a. Calle 4-50",
                "pepe@tienda.gt", "", "", 2, "", "14.63", "-90.55", 1, "CL-0900", 2, 1, 1, "", 1, "", 0, "M", 1, 1, "Lista General");

        StandInSession.offMain(() -> sync.syncAccountRecords(1));

        JsonObject account = stored("CUENTAS", "IdMovil", "M-1");
        assertEquals(List.of("Tienda Don Pepe", "1234567-8", "3a. Calle 4-50", "2230-9999", "5512-9999", "CL-0900", "1"),
                List.of(account.get("nom").getAsString(), account.get("ruc").getAsString(), account.get("dir").getAsString(),
                        account.get("tel").getAsString(), account.get("cel").getAsString(), account.get("cod").getAsString(),
                        account.get("idu").getAsString()));
        String id = account.get("_id").getAsString();
        // renamed to the server id, then refreshed by the download with what the server derives
        assertEquals(List.of("S", "Mixco", "Comercio minorista", "Tienda Don Pepe"),
                row(app.getDataDao().runQuery("SELECT tipo, cdd, sector, nom FROM CNTAS WHERE _id='" + id + "'")));
        assertEquals(List.of("4"), row(app.getDataDao().runQuery("SELECT COUNT(1) FROM CNTAS WHERE idu=1 AND tipo='S'")));
    }

    @Test
    public void taskMadeOnTheDeviceIsStoredAndComesBackFromTheTasksService() throws Exception {
        app.getTaskRepository().saveTask("Revisar exhibidor", 3, "", "2024-02-01 09:00:00", "2024-02-01 10:00:00",
                "Revisar el exhibidor de bebidas", "", 0, 1, 1, 0, "M-T-1", 0);

        StandInSession.offMain(sync::syncTasks);

        JsonObject task = stored("TAREAS", "IdMovil", "M-T-1");
        assertEquals("Revisar exhibidor", task.get("asn").getAsString());
        assertEquals(1, task.get("idu").getAsInt());
        // sent (env 1) and downloaded back with the server's priority text and change mark, next to the user's other task
        assertEquals(List.of("1", "Alta", task.get("fecnum").getAsString()),
                row(app.getTaskRepository().queryCursor("SELECT env, pri, fecnum FROM TSK WHERE idmovil='M-T-1'")));
        assertEquals(List.of("Actualizar lista de precios en tienda"),
                row(app.getTaskRepository().queryCursor("SELECT asn FROM TSK WHERE idmovil='JP-T-20240115-001'")));
    }
}
