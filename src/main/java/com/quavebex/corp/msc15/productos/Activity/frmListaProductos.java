/*
 * Product list screen: shows the products of the warehouse picked in a spinner, narrows them with
 * a toolbar search, and opens frmDetalleProducto for a tapped product. onCreate builds the
 * warehouse spinner from a cursor and a RecyclerView with a ProductAdapter. loadProducts queries
 * products for selectedWarehouseId on an io thread and fills the adapter on the main thread. Loads
 * run in onResume, on each spinner selection and on the brcModuloRefrescaLista broadcast, which is
 * received only between onResume and onPause. The spinner, its listener and onAction share
 * warehouseCursor, which onDestroy closes.
 */
package com.quavebex.corp.msc15.productos.Activity;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.Ranking;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.product.adapter.ProductAdapter;

import corp.msc.pro.R;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@SuppressWarnings("DanglingJavadoc")
public class frmListaProductos extends frmMasterPage implements ActionListener<Ranking> {
    LinearLayout emptyView;
    RecyclerView recyclerView;
    ProductAdapter adapter;
    RelativeLayout addPanel;
    AppCompatSpinner warehouseSpinner;

    EditText searchText;
    ArrayList<Ranking> products;
    int defaultWarehouseId;
    /**
     * Warehouse whose products are loaded and whose row onAction reads. It is updated by the
     * spinner listener.
     */
    int selectedWarehouseId;
    String currency;
    Cursor warehouseCursor;
    appPedidos app;

    /**
     * Collects each load's Disposable so that onDestroy can cancel loads still in flight.
     */
    CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmListaProductos.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(frmListaProductos.this);
        final View v = inflater.inflate(R.layout.frmlistaproductos_activity, null);
        contenidoLayout.addView(v);
        app = (appPedidos) getApplicationContext();
        // Both ids start from the user's getState value. The warehouse query below uses
        // defaultWarehouseId, and selectedWarehouseId is then overwritten.
        selectedWarehouseId = app.getCurrentUser().getState();
        defaultWarehouseId = app.getCurrentUser().getState();

        // extras is read without a null check, so this screen needs an intent with extras.
        Bundle extras = getIntent().getExtras();
        int lid = extras.getInt("ide");
        // Kept only to pass on as "mnd" to the detail screen.
        currency = extras.getString("mnd");

        recyclerView = (RecyclerView) findViewById(R.id.rvProductos);
        emptyView = (LinearLayout) findViewById(R.id.tvNoData);
        warehouseSpinner = (AppCompatSpinner) findViewById(R.id.spnAlmacen);
        addPanel = (RelativeLayout) findViewById(R.id.llAgregar);
        addPanel.setVisibility(View.GONE);
        // The cursor stays open for the activity's lifetime because the spinner adapter and
        // onAction read from it.
        warehouseCursor = app.getOrderDatabase().getWarehouses(defaultWarehouseId);

        recyclerView.setLayoutManager(new LinearLayoutManager(frmListaProductos.this, LinearLayoutManager.VERTICAL, false));
        adapter = new ProductAdapter(frmListaProductos.this);
        adapter.setOnItemClickListener(frmListaProductos.this);
        recyclerView.setAdapter(adapter);

        // Column 0 is the warehouse id. The first row becomes the initial selection, matching
        // setSelection(0) below, and an empty cursor gives 0.
        if (warehouseCursor.moveToFirst())
            selectedWarehouseId = warehouseCursor.getInt(0);
        else
            selectedWarehouseId = 0;

        // Maps the _desc column onto text1 in each spinner row. SimpleCursorAdapter also needs an
        // _id column in this cursor.
        String[] columnas = {"_desc"};
        int[] layout = {R.id.text1};

        ResourceCursorAdapter spinnerAdapter = new SimpleCursorAdapter(
                frmListaProductos.this,
                R.layout.spinerlayout,
                warehouseCursor,
                columnas, layout);

        spinnerAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        warehouseSpinner.setAdapter(spinnerAdapter);
        warehouseSpinner.setSelection(0, false);
        warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // This moves the shared cursor to the selected row to read the warehouse id.
                    warehouseCursor.moveToPosition(position);
                    selectedWarehouseId = warehouseCursor.getInt(0);
                    // If the move or read throws, the exception is logged and no reload runs. A
                    // throw from getInt leaves selectedWarehouseId unchanged.
                    loadProducts();

                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Hidden until the first load decides between the list and the empty view.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        MenuItem searchItem = menu.findItem(R.id.mBuscar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.clearFocus();
        // The SearchView's inner EditText is kept so that loadProducts can reapply the current
        // query after new data arrives.
        searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Color.WHITE);
        searchText.setHintTextColor(Color.WHITE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) {
                    // Filters on every keystroke through ProductAdapter's Filter.
                    adapter.getFilter().filter(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only clears focus, because filtering already ran on each change;
                // returning true marks the submit as handled.
                searchView.clearFocus();
                return true;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        if (products != null)
            products.clear();
        // Disposing cancels pending loads so that their consumers do not update views after
        // destroy.
        if (subscriptions != null && !subscriptions.isDisposed())
            subscriptions.dispose();
        if (warehouseCursor != null && !warehouseCursor.isClosed())
            warehouseCursor.close();
    }

    /**
     * Reloads for the warehouse currently in selectedWarehouseId.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            loadProducts();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while paused are missed, but
        // onResume loads again anyway.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made on other screens appear on return.
        loadProducts();
        AppComponents.device.registerReceiver(this, refreshReceiver, new IntentFilter("brcModuloRefrescaLista"));

    }

    private void loadProducts() {

        Callable<ArrayList<Ranking>> flowableSource = new Callable<ArrayList<Ranking>>() {
            // selectedWarehouseId is read when this runs on the io thread, not when loadProducts
            // is called.
            public ArrayList<Ranking> call() {
                return app.getOrderDatabase().getProducts(selectedWarehouseId);
            }
        };
        // fromCallable emits the one list. The query runs on Schedulers.io and both consumers run
        // on the main thread, where views may be touched.
        Disposable disposable = Flowable.fromCallable(flowableSource).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object result) {
                ArrayList<Ranking> categories = (ArrayList<Ranking>) result;

                products = categories;
                // Replace the adapter's contents with the loaded list and refresh it
                adapter.items.clear();
                adapter.items.addAll(products);
                // allItems refers to the same list object as products.
                adapter.allItems = products;
                adapter.notifyDataSetChanged();
                // Reapplies the active search text so that a reload does not show the unfiltered
                // list.
                if (searchText != null)
                    adapter.getFilter().filter(searchText.getText());
                // Empty view for a null or empty result, the list otherwise.
                if (products == null) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    if (products.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Timber.e(throwable);
                // Any failure in the query shows the empty view instead of the list.
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        });

        subscriptions.add(disposable);
    }

    @Override
    public void onAction(Ranking item) {
        Intent frm = new Intent(frmListaProductos.this, frmDetalleProducto.class);
        // Product data for the tapped item's rank in the selected warehouse. The currency and
        // warehouse name are added on top.
        Bundle catBd = app.getOrderDatabase().getProductBundle(item.getRank(), selectedWarehouseId);
        catBd.putString("mnd", currency);
        // Column 1 of the warehouse row selected in the spinner; the cursor is moved there first.
        warehouseCursor.moveToPosition(warehouseSpinner.getSelectedItemPosition());
        // Column 1 of the warehouse row is passed as "alm", which the detail screen shows in
        // txtAlmacen.
        catBd.putString("alm", warehouseCursor.getString(1));

        Section section = Section.Productos;
        int idModulo = section.getCode();
        int idMenu = ScreenId.FrmProducto.getCode();
        String nombreModulo = "Detalle de producto";
        // Module name and ids travel in the same bundle as the product data.
        catBd.putString("nombreModulo", nombreModulo);
        catBd.putInt("idModulo", idModulo);
        catBd.putInt("subModulo", idMenu);

        frm.putExtras(catBd);
        startActivity(frm);
    }
}
