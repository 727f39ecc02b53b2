/*
 * Lists a user's orders for one selected store and opens the order screen, either for a new order
 * or for a tapped one. A spinner backed by a store cursor sets almacenId, and each selection
 * starts PedidosLoadTask. That task queries the orders off the main thread, then rebuilds the
 * RecyclerView adapter and the search filter. Loads also run on a brcModuloRefrescaLista broadcast
 * and on any onResume that follows an onPause. The receiver is registered in onResume and
 * unregistered in onPause. The store cursor lives from onCreateView to onDestroyView.
 */
package com.quavebex.corp.msc15.pedidos.detalle;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.Metric;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.pedidos.adapters.OrderListAdapter;
import com.quavebex.corp.msc15.pedidos.filter.PedidoFilter;
import com.quavebex.corp.msc15.pedidos.frmPedido;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import java.util.ArrayList;

public class PedidosFragment extends Fragment implements ActionListener {

    /**
     * Static, so every instance and the task overwrite the same value. It is used to build the
     * label stored in appPedidos.currentMethod.
     */
    public static String tag;
    appPedidos app;
    private RecyclerView recyclerView;
    private ArrayList<Metric> pedidosList;
    private Context context;
    private ProgressBar progressBar;
    private int userId;
    private String moneda;
    private int ide;
    private int almacenId;

    private String moduleName;

    private View rootView;

    private LinearLayout emptyView;
    private OrderListAdapter pedidosAdapter;
    private PedidoFilter searchFilter;
    /**
     * Opened in onCreateView and closed in onDestroyView. In between, the spinner, its listener
     * and the add button all read and move this one cursor.
     */
    private Cursor almacenesCursor;

    /**
     * Taken from isInCartera(ide) and passed to setLoaded on the order database before each query.
     */
    boolean loaded = false;

    /**
     * This starts true, so the first onResume() does not load. Until onPause() has run, only the spinner's
     * selection listener triggers a load.
     */
    private boolean needsReload = true;


    private class PedidosLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // The progress bar appears only on the first load. Later reloads keep the old list on
            // screen until the new one is ready.
            if (pedidosList == null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            app.getOrderDatabase().setLoaded(loaded);
            // The query runs on a background thread with the userId and almacenId current when the
            // task runs. The result is read in onPostExecute.
            pedidosList = app.getOrderDatabase().getOrders(userId, almacenId);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            tag = PedidosLoadTask.class.getSimpleName();
            appPedidos.currentMethod = tag + ".onPostExecute";
            if (pedidosList != null && pedidosList.size() > 0) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }

                if (recyclerView.getVisibility() == View.GONE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Each non-empty load builds a new adapter and a new layout manager. This replaces
                // any adapter from an earlier load.
                pedidosAdapter = new OrderListAdapter(context, pedidosList);
                pedidosAdapter.setHasStableIds(true);
                pedidosAdapter.setItemClickListener(PedidosFragment.this);
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));

                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(pedidosAdapter);

                // The filter is rebuilt over the new list, so search works only on the latest
                // non-empty load.
                searchFilter = new PedidoFilter(pedidosAdapter, pedidosList);

            } else {
                if (emptyView.getVisibility() == View.GONE) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
            // Runs in both branches, so the progress bar is hidden after every load.
            progressBar.setVisibility(View.GONE);
        }
    }


    private void reload() {
        new PedidosLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        tag = PedidosFragment.class.getSimpleName();
        appPedidos.currentMethod = tag + ".onCreateView";

        rootView = inflater.inflate(R.layout.fragment_lista_pedidos, container, false);

        setHasOptionsMenu(true);

        // Uses the container's context, so container must not be null when this view is created.
        context = container.getContext();
        app = (appPedidos) context.getApplicationContext();

        // If there are no arguments, ide, userId and almacenId stay 0 and moneda and moduleName
        // stay null.
        Bundle extras = getArguments();
        if (extras != null) {
            ide = extras.getInt("ide");
            moneda = extras.getString("mnd");
            userId = extras.getInt("idu");
            almacenId = extras.getInt("ida");
            moduleName = extras.getString("nombreModulo");
        }

        loaded = app.getParameterStore().isInCartera(ide);
        almacenesCursor = app.getOrderDatabase().getStoresCursor(userId);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        RelativeLayout addButton = (RelativeLayout) getActivity().findViewById(R.id.llAgregar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        AppCompatSpinner storesSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spnAlmacen);

        emptyView = (LinearLayout) rootView.findViewById(R.id.tvNoData);
        emptyView.setVisibility(View.GONE);

        AppComponents.theme.applyTheme(rootView, this, false);


        String[] fields = new String[]{"_desc"};
        int[] views = new int[]{R.id.text1};

        // When the user has any store, the first store's id replaces the ida argument.
        if (almacenesCursor.moveToFirst()) almacenId = almacenesCursor.getInt(0);

        // Shows the _desc column in text1. As a CursorAdapter, it needs the cursor to include an
        // _id column.
        ResourceCursorAdapter storesAdapter = new SimpleCursorAdapter(context, R.layout.spinerlayout, almacenesCursor, fields, views);
        storesAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        storesSpinner.setAdapter(storesAdapter);

        // The spinner reports its initial selection of position 0 once the adapter is set, and
        // that callback does the fragment's first load.
        storesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    almacenesCursor.moveToPosition(position);
                    almacenId = almacenesCursor.getInt(0);
                    reload();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // moveToFirst serves only as a test that the user has at least one store. The new
                // order gets the store currently in almacenId, not the first one.
                if (almacenesCursor.moveToFirst()) {
                    Intent intent = new Intent(context, frmPedido.class);
                    Bundle extras = new Bundle();
                    extras.putString("idMovil", "0");
                    extras.putInt("ide", ide);
                    extras.putString("mnd", moneda);
                    extras.putInt("idu", userId);
                    // A new order is marked by idMovil "0", est 1 and the FrmPedidosNuevo
                    // submodule code.
                    extras.putInt("est", 1);
                    extras.putInt("ida", almacenId);
                    extras.putString("nombreModulo", moduleName);
                    extras.putInt("idModulo", Section.Pedidos.getCode());
                    extras.putInt("subModulo", ScreenId.FrmPedidosNuevo.getCode());
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    showMessage("No tiene almacenes asignados");
                }
            }
        });

        return rootView;
    }




    private void refresh() {
        reload();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Typing filters the list through searchFilter. Submitting only clears focus and returns
        // true, so the submit is treated as handled.
        SearchView searchView = MscUtils.setupSearchMenu(menu, inflater);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the first non-empty load there is no adapter or filter, so typing has no
                // effect.
                if (pedidosAdapter != null && searchFilter != null) {
                    searchFilter.filter(newText);
                }
                // Returning false leaves the SearchView's default handling of text changes in
                // place.
                return false;
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The guard prevents closing an already closed cursor. A recreated view queries a new
        // cursor in onCreateView.
        if (almacenesCursor != null && !almacenesCursor.isClosed()) {
            almacenesCursor.close();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Requests a garbage collection after the fragment is destroyed.
        Runtime.getRuntime().gc();

    }

    /**
     * Every broadcast on brcModuloRefrescaLista reloads the list, whether or not it currently
     * shows rows.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            View firstView = null;

            if (recyclerView.getChildCount() > 0) {
                firstView = recyclerView.getChildAt(0);
                refresh();
            } else {
                refresh();
            }
        }
    };

    @Override
    public void onPause() {

        super.onPause();
        // Clearing the flag makes the next onResume() reload. The receiver is registered only in onResume() and
        // unregistered only here, so these two methods must stay paired.
        needsReload = false;
        context.unregisterReceiver(refreshReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Trace: the first onResume sees true and skips. onPause sets false, and the next onResume
        // sets true and reloads once.
        if (!needsReload) {
            needsReload = true;
            reload();
        }

        // Registered on every resume and matched by the unregister in onPause.
        AppComponents.device.registerReceiver(context, refreshReceiver, new IntentFilter("brcModuloRefrescaLista"));
    }


    /**
     * Logs the message at debug level and shows it in a long Snackbar anchored to this fragment's
     * root view.
     */
    private void showMessage(String message) {
        Timber.d(message);
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }


    @Override
    public void onAction(Object object) {
        // Called by the adapter with the tapped item. The item's getCount() is sent as idp,
        // getDescription() as idMovil and getTarget() as est. The user, store, currency and module
        // extras match a new order, but the submodule is FrmPedidosDetalle.
        Metric pedido = (Metric) object;
        Bundle extras = new Bundle();
        Intent intent = new Intent(context, frmPedido.class);
        extras.putInt("idp", pedido.getCount());
        extras.putString("idMovil", pedido.getDescription());
        extras.putInt("ide", ide);
        extras.putString("mnd", moneda);
        extras.putInt("est", pedido.getTarget());
        extras.putInt("idu", userId);
        extras.putInt("ida", almacenId);
        extras.putString("nombreModulo", moduleName);
        extras.putInt("idModulo", Section.Pedidos.getCode());
        extras.putInt("subModulo", ScreenId.FrmPedidosDetalle.getCode());
        intent.putExtras(extras);
        startActivity(intent);

    }
}
