package com.quavebex.corp.msc15.productos.Activity;

import static com.quavebex.corp.msc15.pedidos.OrdersSession.laidOut;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.next;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.row;
import static com.quavebex.corp.msc15.pedidos.OrdersSession.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.pedidos.OrdersSession;
import com.squareup.picasso.PicassoProvider;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmProducto;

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

import server.StubServer;

/** J14: the catalogue of the synced products, its search and the product detail. */
@RunWith(RobolectricTestRunner.class)
public class frmListaProductosTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        OrdersSession.synced(app);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNombre)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tvPrecio)).getText());
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void catalogueListsTheSyncedProductsAndTheDetailShowsThePriceWithTax() throws Exception {
        Intent intent = new Intent(app, frmListaProductos.class).putExtras(OrdersSession.home("Productos"));
        frmListaProductos catalogue = Robolectric.buildActivity(frmListaProductos.class, intent).setup().get();
        RecyclerView list = catalogue.findViewById(R.id.rvProductos);
        StandInSession.idleUntil(() -> list.getAdapter().getItemCount() == 4, 10_000);
        laidOut(list);
        assertEquals(List.of("Agua Pura 600 ml (24) US$ 42.0", "Arroz Blanco 1 kg US$ 9.5", "Detergente en Polvo 900 g US$ 24.9",
                "Frijol Negro 1 lb US$ 7.25"), names(list));

        SearchView search = (SearchView) ((Toolbar) catalogue.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mBuscar).getActionView();
        search.setQuery("arz", false); // by code
        settle();
        laidOut(list);
        assertEquals(List.of("Arroz Blanco 1 kg US$ 9.5"), names(list));

        // Picasso's provider, declared as its library declares it and created at start as Android does, hands it the context
        Robolectric.buildContentProvider(PicassoProvider.class).create(app.getPackageManager().resolveContentProvider(app.getPackageName() + ".com.squareup.picasso", 0));
        row(list, "Arroz Blanco 1 kg").performClick();
        frmDetalleProducto detail = next(app, frmDetalleProducto.class).get();
        assertEquals(List.of("Arroz Blanco 1 kg", "US$ 10.64", "US$ 9.50", "480", "450", "Bodega Central", "Marca", "Doña Blanca"),
                List.of(text(detail, R.id.txtNombre), text(detail, R.id.txtPrecio), text(detail, R.id.txtPrecioSinIva),
                        text(detail, R.id.txtExistencias), text(detail, R.id.txtDisponibilidad), text(detail, R.id.txtAlmacen),
                        text(detail, R.id.tvEtiqueta), text(detail, R.id.tvDescripcion)));
        ImageView image = detail.findViewById(R.id.imgProducto);
        StandInSession.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable, 10_000);
        assertTrue(image.getDrawable() instanceof BitmapDrawable); // the product's image, as the stand-in serves it, over the placeholder

        // the older detail screen takes the same extras
        frmProducto older = Robolectric.buildActivity(frmProducto.class, detail.getIntent()).setup().get();
        assertEquals(List.of("US$ 10.64", "US$ 9.50", "Doña Blanca"),
                List.of(text(older, R.id.txtPrecio), text(older, R.id.txtPrecioSinIva), text(older, R.id.tvDescripcion)));
    }
}
