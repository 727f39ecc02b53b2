/*
 * Lists an order's products grouped by category, for browsing and search. onCreate reads the
 * order, warehouse, price list and currency from the launching intent. Every onResume runs
 * InitialLoadTask with an empty query, and each change to the search text runs ProductSearchTask
 * with that text. Both tasks store their results in the activity's shared fields, flatten them
 * with buildRows into header and product rows, and replace the ProductListAdapter. Only the
 * initial load then starts the product send sync.
 */
package com.quavebex.corp.msc15.pedidos;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.pedidos.adapters.ProductListAdapter;
import com.quavebex.corp.msc15.pedidos.catalog.Category;
import com.quavebex.corp.msc15.pedidos.catalog.Restriction;
import com.quavebex.util.ToolbarHelper;

import corp.msc.pro.R;

import app.profile.OrderLineData;
import app.db.OrderDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmBusProductos extends AppCompatActivity {

    int pedidoId;
    int warehouseId;
    String currencyName;
    int listId;
    int priceListId;

    RecyclerView productList;
    /**
     * Parallel arrays: categoryNames[i] names group i and productGroups[i] holds that group's
     * lines, so buildRows needs at least as many groups as names.
     */
    String[] categoryNames;
    OrderLineData[][] productGroups;
    /**
     * Passed to each new adapter; nothing in this class adds to it.
     */
    List<Restriction> restrictions = new ArrayList<>();
    Map<String,Integer> viewMap = new HashMap<>();
    LinearLayout emptyView;
    ProductListAdapter adapter;
    /**
     * Row 0 holds the category names at index 0 and the product groups at index 1; both tasks
     * overwrite it.
     */
    Object[][] searchResults;
    Bundle extras;
    /**
     * Today's local date in Ymd form, passed to every product query.
     */
    String sessionToken;
    appPedidos app;

    @Override
    public void onBackPressed() {
        // The adapter exists only after a load that found categories; otherwise the activity just
        // finishes.
        if(adapter != null) adapter.loadProducts();
        finish();
    }

    RelativeLayout addPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmBusProductos.onCreate(Bundle savedInstanceState)";
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmbusproductos);
        ToolbarHelper.setupBackToolbar(this, findViewById(R.id.toolbar));

        AppComponents.dialogs.applyTheme(this);

        // The launching intent must carry extras, otherwise the getInt calls throw
        // NullPointerException; missing keys read as 0 or null.
        extras = getIntent().getExtras();
        pedidoId = extras.getInt("ide");
        int customerId = extras.getInt("idu");
        priceListId = extras.getInt("idp");
        warehouseId = extras.getInt("ida");
        currencyName = extras.getString("mnd");
        sessionToken = AppComponents.dialogs.getLocalDateYmd();
        app = (appPedidos) getApplicationContext();
        AppComponents.dialogs.loadCuentaMap(this, "C");
        // The list id comes from the parameter store for this order, separate from the price list
        // id passed in "idp".
        listId = app.getParameterStore().getListaPrecio(pedidoId);
        productList = findViewById(R.id.rvProductos);
        emptyView = findViewById(R.id.tvNoData);
        addPanel = findViewById(R.id.llAgregar);
        addPanel.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.mBuscar).getActionView();

        searchView.clearFocus();
        EditText search_src_text = searchView.findViewById(R.id.search_src_text);
        search_src_text.setTextColor(Color.WHITE);
        search_src_text.setHintTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke starts a task; AsyncTask.execute runs them one after another, so
                // the last query typed is the one displayed.
                new ProductSearchTask().execute(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Submitting only closes the keyboard, since the text change already ran the
                // search.
                searchView.clearFocus();

                return true;
            }
        });

        return true;
    }

    @Override
    protected void onResume(){
        appPedidos.currentMethod = "frmBusProductos.onResume()";
        super.onResume();
        // Reloads each time the screen returns to the foreground, so edits made elsewhere show up.
        new InitialLoadTask().execute();
    }

    @SuppressLint ( "StaticFieldLeak" )
    private class InitialLoadTask extends AsyncTask<Void, Void, Integer>
    {
        List<Category> rows;
        Object[][] results;
        String[] names;

        protected void onPreExecute()

        {
        }

        protected Integer doInBackground( Void... params)
        {
            appPedidos.currentMethod = "frmBusProductos.inicia.doInBackground(Void... params)";
            OrderDatabase orderDb = app.getOrderDatabase();
            // An empty query asks for all products; the current list and category extras read as 0
            // when absent.
            searchResults = orderDb.getProductsGrouped(warehouseId, "", sessionToken, extras.getInt("IdListaActual"), extras.getInt("IdCategoriaActual"), listId);
            if(searchResults != null && searchResults.length > 0) {
                int i = 0;
                // With i at 0 this reads index [0][0], the category names.
                categoryNames = (String[]) searchResults[i][i];
                productGroups = (OrderLineData[][]) searchResults[i][1];
                if (categoryNames != null) {
                    // rows stays null when there are no names; onPostExecute builds an adapter
                    // only when names is set.
                    rows = buildRows();
                }
            }else{
                categoryNames = null;
                productGroups = null;
            }
            // Copies the results into this task's fields so onPostExecute reads what this run
            // loaded.
            results = searchResults;
            names = categoryNames;
            return 1;
        }

        protected void onPostExecute(Integer i)
        {
            appPedidos.currentMethod = "frmBusProductos.inicia.onPostExecute(Integer i)";
            if(names != null) {
                adapter = new ProductListAdapter(frmBusProductos.this,
                        rows, currencyName, warehouseId, 0, priceListId, productList, 100, restrictions);
                // Orientation 1 is vertical, not reversed.
                productList.setLayoutManager(new LinearLayoutManager(productList.getContext(), 1, false));
                productList.setAdapter(adapter);

            }
            // A null or empty result shows the empty view in place of the list.
            if(results == null) {
                emptyView.setVisibility(View.VISIBLE);
                productList.setVisibility(View.GONE);
            }else if(results.length == 0){
                emptyView.setVisibility(View.VISIBLE);
                productList.setVisibility(View.GONE);
            }else {
                emptyView.setVisibility(View.GONE);
                productList.setVisibility(View.VISIBLE);
            }

            // Starts the product send sync after the initial load; searches do not trigger it.
            AppComponents.dialogs.startServiceSync(getApplicationContext(), SyncType.SendProductos, null);
        }
    }

    /**
     * Flattens groups into one list: names ["A","B"] with groups [[p1,p2],[p3]] give A header, p1,
     * p2, B header, p3, five rows in all. Each product row also carries its category name.
     */
    public List<Category> buildRows(){
        List<Category> rows = new ArrayList<>();
        for(int i=0;i<categoryNames.length;i++) {
            // 0 = group header row, 1 = product row
            rows.add(new Category(0, categoryNames[i]));
            for (int idx = 0; idx < productGroups[i].length; idx++) {
                rows.add(new Category(1, categoryNames[i], productGroups[i][idx]));
            }
        }
        return rows;
    }

    @SuppressLint ( "StaticFieldLeak" )
    private class ProductSearchTask extends AsyncTask<String, Void, Integer>
    {
        List<Category> rows;

        protected void onPreExecute()
        {

        }

        String query;
        Object[][] results;
        String[] names;

        // Same flow as the initial load, but filtered by the typed text and without starting a
        // sync.
        protected Integer doInBackground( String... params)
        {
            appPedidos.currentMethod = "frmBusProductos.busca.doInBackground(Void... params)";
            // The query is the current search text and may be empty when the field is cleared,
            // which lists everything again.
            query = params[0];
            OrderDatabase orderDb = app.getOrderDatabase();
            searchResults = orderDb.getProductsGrouped(warehouseId, query, sessionToken, extras.getInt("IdListaActual"), extras.getInt("IdCategoriaActual"), listId);
            if(searchResults != null && searchResults.length > 0) {
                int i = 0;
                categoryNames = (String[]) searchResults[i][i];
                productGroups = (OrderLineData[][]) searchResults[i][1];
                if (categoryNames != null) {
                    rows = buildRows();
                }
            }else{
                categoryNames = null;
                productGroups = null;
            }
            results = searchResults;
            names = categoryNames;
            return 1;
        }

        protected void onPostExecute(Integer i)
        {
            appPedidos.currentMethod = "frmBusProductos.busca.onPostExecute(Integer i)";
            if(names != null) {
                adapter = new ProductListAdapter(frmBusProductos.this,
                        rows, currencyName, warehouseId, 0, priceListId, productList, 100, restrictions);
                productList.setLayoutManager(new LinearLayoutManager(productList.getContext(), 1, false));
                productList.setAdapter(adapter);
            }
            if(results == null) {
                emptyView.setVisibility(View.VISIBLE);
                productList.setVisibility(View.GONE);
            }else if(results.length == 0){
                emptyView.setVisibility(View.VISIBLE);
                productList.setVisibility(View.GONE);
            }else {
                emptyView.setVisibility(View.GONE);
                productList.setVisibility(View.VISIBLE);
            }
        }
    }

}
