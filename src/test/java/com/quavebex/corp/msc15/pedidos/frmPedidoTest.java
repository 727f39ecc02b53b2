package com.quavebex.corp.msc15.pedidos;

import static com.quavebex.corp.msc15.pedidos.OrdersSession.next;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.row;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.settle;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** J12: the store's orders; a new order from the account picker and the product search, saved and sent. */
@RunWith(RobolectricTestRunner.class)
public class frmPedidoTest {

    private appPedidos app;
    private StubServer server;
    private ActivityController<frmPedidosMaster> list;
    private ActivityController<frmPedido> form;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        OrdersSession.synced(app);
        // home → Pedidos → "+"
        Intent intent = new Intent(app, frmPedidosMaster.class).putExtras(OrdersSession.home("Pedidos")).putExtra("ID_FRAGMENT", 100);
        list = Robolectric.buildActivity(frmPedidosMaster.class, intent).setup();
        settle();
        list.get().findViewById(R.id.llAgregar).performClick();
        list.pause();
        form = next(app, frmPedido.class);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private void pickAccount(String name) throws InterruptedException {
        form.get().findViewById(R.id.flright).performClick();
        form.pause();
        row(next(app, frmListaCuentasActivity.class).get().findViewById(R.id.list), name).performClick();
        form.resume();
        settle();
    }

    /** PRODUCTOS tab, "Agregar": the product search. */
    private frmBusProductos productSearch() throws InterruptedException {
        form.get().viewPager.setCurrentItem(1);
        settle();
        form.get().onOptionsItemSelected(new RoboMenuItem(300));
        form.pause();
        return next(app, frmBusProductos.class).get();
    }

    /** The row of a product or order line, laid out. */
    private static View line(RecyclerView rv, String product) {
        return row(OrdersSession.laidOut(rv), product);
    }

    private static EditText quantity(frmBusProductos search, String product) {
        return line(search.findViewById(R.id.rvProductos), product).findViewById(R.id.txtCantidad);
    }

    private void back(frmBusProductos search) throws InterruptedException {
        search.onBackPressed();
        form.resume();
        settle();
    }

    private String text(int id) {
        return ((TextView) form.get().findViewById(id)).getText().toString();
    }

    private List<String> lines() {
        List<String> out = new ArrayList<>();
        Cursor c = app.getOrderDatabase().getOrderDetail(0);
        while (c.moveToNext()) out.add(c.getString(2) + " " + c.getInt(4) + " " + c.getString(6) + " " + c.getInt(7));
        return out;
    }

    @Test
    public void newOrderWithTwoProductsIsListedWithItsTotalAndSent() throws Exception {
        pickAccount("Supermercado El Trébol");
        assertEquals("Supermercado El Trébol", text(R.id.txtCuenta));
        LocalDate day = LocalDate.now().plusDays(3);
        form.get().findViewById(R.id.btnFecha).performClick();
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dates.findViewById(R.id.dpFecha)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dates.findViewById(R.id.btnOk).performClick();
        assertEquals(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(R.id.txtFecha));
        frmBusProductos search = productSearch();
        quantity(search, "Arroz Blanco 1 kg").setText("10");
        quantity(search, "Agua Pura 600 ml (24)").setText("2");
        back(search);
        assertEquals("Subtotal: US$ 179.00", text(R.id.tvSub));
        assertEquals("US$ 200.48", text(R.id.txtTotal)); // 179.00 plus 12 % IVA

        form.get().onOptionsItemSelected(new RoboMenuItem(400));
        StandInSession.idleUntil(() -> form.get().isFinishing(), 10_000);
        OrdersSession.runSyncService(app, SyncType.SendPedidos);
        list.resume();
        settle();

        JsonObject sent = server.table("PEDIDOS").get(1);
        assertEquals(103, sent.get("idcont").getAsInt());
        assertTrue(sent.get("fecpro").getAsString().startsWith(day + " "));
        assertEquals("200.48", sent.get("total").getAsString()); // as the server priced it
        assertEquals(2, server.table("DETALLE_PEDIDOS").stream().filter(d -> d.get("idpedd").equals(sent.get("_id"))).count());
        RecyclerView orders = list.get().findViewById(R.id.list);
        View order = row(orders, "Supermercado El Trébol");
        assertEquals("US$ 200.48", ((TextView) order.findViewById(R.id.tvPrecio)).getText().toString());
        // the search keeps the orders of the accounts whose name has the text
        ((SearchView) ((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.mBuscar).getActionView()).setQuery("trébol", false);
        settle();
        assertEquals(1, orders.getAdapter().getItemCount());
    }

    @Test
    public void saveIsRefusedWithoutAnAccountOrWithoutLines() throws Exception {
        form.get().onOptionsItemSelected(new RoboMenuItem(400));
        assertEquals("Seleccione el campo Cliente", toast());
        pickAccount("Farmacia San Rafael");
        form.get().onOptionsItemSelected(new RoboMenuItem(400));
        assertEquals("Ingrese al menos un producto!", toast());
        assertEquals(1, server.table("PEDIDOS").size());
        assertEquals(1, app.getOrderDatabase().countOrders(1));
    }

    @Test
    public void productSearchChecksTheStockAndTheDiscountRange() throws Exception {
        pickAccount("Supermercado El Trébol");
        frmBusProductos search = productSearch();
        EditText water = quantity(search, "Agua Pura 600 ml (24)");
        water.setText("80");
        assertEquals("Este producto solo tiene disponible 75 items", toast());
        assertEquals("", water.getText().toString());
        // the rice discount applies from 5 to 50 bags: refused for 3, taken for 6
        EditText rice = quantity(search, "Arroz Blanco 1 kg");
        rice.setText("3");
        View riceRow = line(search.findViewById(R.id.rvProductos), "Arroz Blanco 1 kg");
        riceRow.findViewById(R.id.flrightDesc).performClick();
        pickDiscount("10");
        assertEquals("Descuento aplica para cantidades entre 5 y 50 ", toast());
        rice.setText("6");
        riceRow.findViewById(R.id.flrightDesc).performClick();
        pickDiscount("10");
        // a discount without a range, picked before the quantity
        line(search.findViewById(R.id.rvProductos), "Frijol Negro 1 lb").findViewById(R.id.flrightDesc).performClick();
        pickDiscount("5");
        quantity(search, "Frijol Negro 1 lb").setText("4");
        back(search);
        assertEquals(List.of("Arroz Blanco 1 kg 6 3 10", "Frijol Negro 1 lb 4 4 5"), lines());
        assertEquals("Subtotal: US$ 78.85", text(R.id.tvSub)); // 6 x 9.50 less 10 %, 4 x 7.25 less 5 %
        form.get().onOptionsItemSelected(new RoboMenuItem(400));
        StandInSession.idleUntil(() -> form.get().isFinishing(), 10_000);
        OrdersSession.runSyncService(app, SyncType.SendPedidos);
        // the server prices the lines by their discounts (plus the IVA sent); each line carries its percent
        assertEquals("88.31", server.table("PEDIDOS").get(1).get("total").getAsString());
        String detail = "";
        for (JsonObject r : server.table("PETICIONES"))
            if (r.get("Metodo").getAsString().equals("ped_fAPEDDS_V6")) detail = r.getAsJsonObject("Parametros").get("t_str12").getAsString();
        assertTrue(detail, detail.contains("\"ValorDescuento\":10,") && detail.contains("\"ValorDescuento\":5,"));
    }

    /** Taps the discount of that percent in the picker the app opened. */
    private static void pickDiscount(String percent) {
        ViewGroup picker = (ViewGroup) ((MaterialDialog) ShadowDialog.getLatestDialog()).getView();
        line((RecyclerView) picker.getChildAt(1), percent).performClick();
    }

    /** The text in the confirmation the app showed last, or null. */
    private static TextView question(String text) {
        return OrdersSession.withText(((MaterialDialog) ShadowDialog.getLatestDialog()).getView(), text);
    }

    /** Taps that button of the confirmation the app showed last. */
    private static void answer(String button) throws InterruptedException {
        OrdersSession.withText(((MaterialDialog) ShadowDialog.getLatestDialog()).getView(), button).performClick();
        settle();
    }

    /** The line's edit dialog: a new quantity, "Aceptar". */
    private static void editLine(View line, String qty) {
        line.findViewById(R.id.llDatos).performClick();
        line.findViewById(R.id.btnEditar).performClick();
        MaterialDialog editor = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.getCustomView().findViewById(R.id.txtCantidad)).setText(qty);
        OrdersSession.withText(editor.getView(), "Aceptar").performClick();
    }

    @Test
    public void lineEditorChangesTheQuantityWithinTheStockAndDeletesALine() throws Exception {
        pickAccount("Supermercado El Trébol");
        frmBusProductos search = productSearch();
        quantity(search, "Agua Pura 600 ml (24)").setText("2");
        quantity(search, "Detergente en Polvo 900 g").setText("1");
        back(search);
        RecyclerView lines = form.get().findViewById(R.id.lvPedidos);
        View water = line(lines, "Agua Pura 600 ml (24)");
        editLine(water, "90");
        assertEquals("Este producto solo tiene disponible 75 items", toast());
        editLine(water, "20");
        settle();
        line(lines, "Detergente en Polvo 900 g").findViewById(R.id.btnEliminar).performClick();
        settle();
        assertEquals(List.of("Agua Pura 600 ml (24) 20 0 0"), lines());
        assertEquals("Subtotal: US$ 840.00", text(R.id.tvSub));
    }

    @Test
    public void anotherCategoryOrAnAccountOnAnotherPriceListAsksBeforeTheLinesAreDropped() throws Exception {
        // the company prices by each account's list and category (ListaPrecio 3); La Esperanza buys on "Mayoristas"
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("_EMP").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE EMPPARAM SET ListaPrecio=3");
        db.close();
        db = SQLiteDatabase.openDatabase(app.getDatabasePath("MSC_Cuentas").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE CNTAS SET IdLista=2 WHERE _id='101'");
        db.close();
        form.get().finish();
        list.resume();
        list.get().findViewById(R.id.llAgregar).performClick();
        list.pause();
        form = next(app, frmPedido.class);
        pickAccount("Supermercado El Trébol");
        frmBusProductos search = productSearch();
        quantity(search, "Arroz Blanco 1 kg").setText("2");
        back(search);
        // another category: asked first; "Cancelar" keeps the stored one and the line
        form.get().viewPager.setCurrentItem(0);
        settle();
        Spinner categories = form.get().findViewById(R.id.spnCategoria);
        categories.setSelection(1);
        settle();
        assertNotNull(question("Al cambiar de categoría se perderá el detalle del pedido. ¿Desea realizar esta acción?"));
        answer("Cancelar");
        assertEquals(0, categories.getSelectedItemPosition());
        // an account on another price list: asked on the picker, which stays open for the answer
        form.get().findViewById(R.id.flright).performClick();
        form.pause();
        ActivityController<frmListaCuentasActivity> accounts = next(app, frmListaCuentasActivity.class);
        row(accounts.get().findViewById(R.id.list), "Abarrotería La Esperanza").performClick();
        assertFalse(accounts.get().isFinishing());
        assertNotNull(question("El detalle de productos será eliminado debido a que este cliente usa una lista de precio diferente. ¿Desea continuar?"));
        answer("Aceptar");
        assertTrue(accounts.get().isFinishing());
        assertEquals(List.of(), lines());
    }
}
