package com.quavebex.corp.msc15.pedidos;

import static com.quavebex.corp.msc15.pedidos.OrdersSession.next;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.settle;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmPagoPedidos;

import corp.msc.pro.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/** J13: the receivables of an account (order 1 of Abarrotería La Esperanza: 221.76, 100.00 paid) and their payment. */
@RunWith(RobolectricTestRunner.class)
public class CarteraFragmentTest {

    private appPedidos app;
    private StubServer server;
    private ActivityController<frmPedidosMaster> cartera;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        OrdersSession.synced(app);
        // the order form's "Ver cartera"
        Intent intent = new Intent(app, frmPedidosMaster.class).putExtras(OrdersSession.home("Cartera"))
                .putExtra("ID_FRAGMENT", 200).putExtra("IdCuenta", 101);
        cartera = Robolectric.buildActivity(frmPedidosMaster.class, intent).setup();
        settle();
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private String text(int id) {
        return ((TextView) cartera.get().findViewById(id)).getText().toString();
    }

    /** Taps the order in the list, types the amount and "Pagar"; back on the list once the sends ran. */
    private frmPagoPedidos pay(String amount) throws Exception {
        ListView orders = cartera.get().findViewById(R.id.lvClientes);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        cartera.pause();
        frmPagoPedidos payment = next(app, frmPagoPedidos.class).get();
        ((TextView) payment.findViewById(R.id.edtPago)).setText(amount);
        payment.findViewById(R.id.btnSi).performClick();
        if (payment.isFinishing()) {
            OrdersSession.runSyncService(app, SyncType.SendCartera);
            OrdersSession.runSyncService(app, SyncType.SendPedidos);
        }
        cartera.resume();
        settle();
        return payment;
    }

    @Test
    public void aPartialThenTheFullPaymentClosesTheOrder() throws Exception {
        assertEquals(List.of("US$ 121.76", "US$ 1,128.24", "US$ 121.76"),
                List.of(text(R.id.tvCarteraUsada), text(R.id.tvDisponible), text(R.id.tvCarteraVencida)));

        assertTrue(pay("28.50").isFinishing());
        assertEquals("Pago registrado exitosamente.", toast());
        assertEquals("US$ 128.50", text(R.id.tvTotalPagado));
        assertEquals("US$ 93.26", text(R.id.tvCarteraUsada));
        JsonObject sent = server.table("PAGOS").get(1);
        assertEquals(List.of("1", "28.50", "jperez"), List.of(sent.get("IdPedido").getAsString(), sent.get("Monto").getAsString(),
                sent.get("Usuario").getAsString()));

        frmPagoPedidos rest = pay(""); // nothing typed: refused
        assertEquals("Debe ingresar un monto para Pago.", toast());
        ((TextView) rest.findViewById(R.id.edtPago)).setText("93.27");
        rest.findViewById(R.id.btnSi).performClick();
        assertEquals("Pago no debe ser mayor que el saldo pendiente.", toast());
        ((TextView) rest.findViewById(R.id.edtPago)).setText("93.26");
        rest.findViewById(R.id.btnSi).performClick();
        OrdersSession.runSyncService(app, SyncType.SendCartera);
        cartera.pause().resume();
        settle();

        // paid in full: closed here and on the server, no longer a receivable
        assertEquals("US$ 0.00", text(R.id.tvCarteraUsada));
        assertEquals(View.VISIBLE, cartera.get().findViewById(R.id.tvNoData).getVisibility());
        Cursor order = app.getOrderDatabase().query("SELECT est, Pagado FROM PEDD WHERE _id=1");
        order.moveToFirst();
        assertEquals(List.of("2", "1"), List.of(order.getString(0), order.getString(1)));
        assertEquals(List.of("100.00", "28.50", "93.26"), server.table("PAGOS").stream().map(p -> p.get("Monto").getAsString()).toList());
        assertEquals(1, server.table("PEDIDOS").get(0).get("Pagado").getAsInt());
    }

    @Test
    public void aZeroPaymentWrittenWithOneDecimalIsRefused() throws Exception {
        frmPagoPedidos payment = pay("0.0");
        assertEquals("No se permiten pagos con valor cero.", toast());
        assertFalse(payment.isFinishing());
        // nothing recorded or sent: the server keeps only the seed's payment
        assertEquals(List.of("100.00"), server.table("PAGOS").stream().map(p -> p.get("Monto").getAsString()).toList());
    }
}
