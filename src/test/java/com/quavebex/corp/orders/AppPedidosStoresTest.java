package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.db.OrderDatabase;
import app.records.ContactRecord;
import com.quavebex.entidades.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application the manifest names and the stores the jobs use most. */
@RunWith(RobolectricTestRunner.class)
public class AppPedidosStoresTest {

    private appPedidos app() {
        return (appPedidos) RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationHandsOutOneInstanceOfEachStore() {
        appPedidos app = app();
        assertSame(app, appPedidos.instance);
        assertSame(app.getOrderDatabase(), app.getOrderDatabase());
        assertSame(app.getAgendaDao(), app.getAgendaDao());
        Cursor c = app.getOrderDatabase().query("SELECT COUNT(1) FROM PEDD");
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void orderWithLinesRoundTrip() {
        OrderDatabase db = app().getOrderDatabase();
        db.saveOrder(10, "M-1-7", "2026-12-16", "55", "Bodega Central", "0", "12.00", "112.00", 3, 0, "S", 1, 7,
                "P-10", "2026-12-17", "", 1, 0, 0, 0, 0, "", 0, 0);
        db.saveOrderDetail(1, 10, 501, "Aceite 1L", "50.00", 2, "40.00", 0, 0);
        Cursor c = db.query("SELECT p.cntas, d.producto, d.cant FROM PEDD p JOIN DETPEDD d ON d.idpedd = p._id WHERE p.idMovil = 'M-1-7'");
        assertTrue(c.moveToFirst());
        assertEquals("Bodega Central", c.getString(0));
        assertEquals("Aceite 1L", c.getString(1));
        assertEquals(2, c.getInt(2));
        c.close();
        assertEquals(1, db.countOrders(7));
    }

    @Test
    public void agendaCallRoundTrip() {
        app().getAgendaDao().insertCall(21, "55", "Bodega Central", "Seguimiento", 1, "Alta", "2026-12-16 10:00:00",
                "Confirmar pedido", "", 0, 7, 0, 0, "S");
        CallRecord call = app().getAgendaDao().loadCall(21);
        assertEquals("Seguimiento", call.getAssignee());
        assertEquals("Confirmar pedido", call.getDescription());
    }

    @Test
    public void localLoginAcceptsTheStoredUserOnly() {
        app().getUserRepository().insertUser(7, "jperez", "Ventas2024", "jperez@example.com", 2, 3, "Central", 4, 0, 0, 0);
        assertNull(app().getUserRepository().loginUser("jperez", "otra", 1));
        ContactRecord user = app().getUserRepository().loginUser("jperez", "Ventas2024", 1);
        assertNotNull(user);
        assertEquals(7, user.getId());
        assertEquals("jperez", app().getUserRepository().getTempUser().getName());
    }
}
