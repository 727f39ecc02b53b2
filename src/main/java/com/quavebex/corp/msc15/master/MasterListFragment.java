/*
 * Shows one kind of list in a RecyclerView, with a progress bar and an empty view. DataLoadTask
 * reads string parameters, sets the shared listType field in the background, and loads rows from
 * the application's stores. It then switches between the list and the empty view and calls
 * populateList, which builds the adapter that matches listType. onCreateView must run before the
 * task starts, because the task's callbacks use the views it looks up.
 */
package com.quavebex.corp.msc15.master;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.cuentas.adapter.CuentasAdapter;
import com.quavebex.corp.msc15.cuentas.filter.CuentasFilter;
import com.quavebex.corp.msc15.developer.adapters.DevConfigAdapter;
import com.quavebex.corp.msc15.helpers.adapters.OrderListAdapter;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.rutas.adapter.RouteAdapter;

import java.util.ArrayList;

public class MasterListFragment extends Fragment implements ActionListener {

    private View rootView;

    private appPedidos app;
    public Context context;
    public RelativeLayout addLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyView;

    /**
     * Static, so every instance shares it; each onCreateView overwrites it with this class's
     * simple name.
     */
    public static String className;
    /**
     * Written by DataLoadTask on its background thread and read later by populateList, which needs
     * it to be set first.
     */
    public ListType listType;
    /**
     * Only assigned for the accounts list; for other kinds it keeps whatever value it already had.
     */
    public Filter filter;

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A view's visibility only changes when the view is in the opposite state, so a view set to
     * INVISIBLE is left as it is.
     */
    public void showContent(boolean show) {
        if (show) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the host activity lacks these views, the exception that results is ignored and the
        // fragment still inflates.
        try {
            getActivity().findViewById(corp.msc.pro.R.id.flBackground_000).setVisibility(View.GONE);
            getActivity().findViewById(corp.msc.pro.R.id.nombreActividad).setVisibility(View.GONE);
        } catch (Exception e) {}

        className=this.getClass().getSimpleName();
        appPedidos.currentMethod = className + ".onCreateView";
        rootView = inflater.inflate(corp.msc.pro.R.layout.fragment_master_list, container, false);

        setHasOptionsMenu(true);
        context = getContext();
        // This cast requires the application object to be an appPedidos.
        app = (appPedidos) context.getApplicationContext();
        progressBar = rootView.findViewById(corp.msc.pro.R.id.progressBar);
        addLayout = rootView.findViewById(corp.msc.pro.R.id.llAgregar);
        recyclerView = rootView.findViewById(corp.msc.pro.R.id.list);
        emptyView = rootView.findViewById(corp.msc.pro.R.id.tvNoData);

        // The views are looked up above; no view injection is left to run.
        return rootView;
    }

    @Override
    public void onAction(Object action) {
    }

    /**
     * Kinds without a case, such as ListaDeActividades, leave adapter null, so the RecyclerView
     * keeps its current adapter.
     */
    public void populateList(ArrayList<?> list) {
        ItemListAdapter adapter = null;
        switch (listType) {
            case ListaDeRutas:
                adapter = new RouteAdapter(context, list, ListType.ListaDeRutas);
                adapter.setListener(this);
                break;
            case ListaDeContactos:
                adapter = new OrderListAdapter(context, list, ListType.ListaDeContactos);
                adapter.setListener(this);
                break;
            case ListaDeCuentas:
                adapter = new CuentasAdapter(context, list, ListType.ListaDeCuentas);
                adapter.setListener(this);
                // The filter is built from this adapter and the full loaded list.
                filter = new CuentasFilter((CuentasAdapter) adapter, (ArrayList) list);
                break;
            case ListaDeModulos:
                // This adapter gets no listener, so onAction is never called for module items.
                adapter = new DevConfigAdapter(context, list, ListType.ListaDeModulos);
                break;
        }

        if (adapter != null) {

            // configurar adapter
            adapter.setLoaded(true);
            // The list is vertical and not reversed.
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
    }

    public void showMessage(String msg) {
        Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG).show();
    }

    /**
     * params[0] is the ListType code; params[1], params[2] and params[3] hold ids whose meaning
     * depends on that kind.
     */
    public class DataLoadTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Object doInBackground(String... params) {
            // Text that is not a number throws NumberFormatException here, on the background
            // thread.
            int codType = Integer.valueOf(params[0]);
            listType = ListType.fromCode(codType);
            Object result = null;
            // Kinds without a case return null, which onPostExecute shows as the empty view.
            switch (listType) {
                case ListaDeRutas:
                    result = app.getCoordinateStore().getDaysByUser(Integer.valueOf(params[1]));
                    break;
                case ListaDeContactos:
                    result = app.getChatDao().getContacts(Integer.valueOf(params[1]), params[2]);
                    break;
                case ListaDeCuentas:
                    // For example, the params "6","10","5","0" have params[3] equal to 0, so this
                    // loads getCntasListByIdu(5); with "6","10","5","3" it loads getRutaCntas(10,
                    // 3).
                    if (Integer.valueOf(params[3]) != 0) {
                        result = app.getDataDao().getRutaCntas(Integer.valueOf(params[1]), Integer.valueOf(params[3]));
                    } else {
                        result = app.getDataDao().getCntasListByIdu(Integer.valueOf(params[2]));
                    }
                    break;
                case ListaDeModulos:
                    result = app.getOrderDatabase().getAllModules(app.getPackageId());
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result must be an ArrayList or null; a null or empty list shows the empty view
            // and a Snackbar message.
            ArrayList<?> list = (ArrayList<?>)result;
            if (list != null && list.size() > 0) {
                showContent(true);
                populateList(list);
            } else {
                showContent(false);
                showMessage("No hay datos disponibles");
            }
            // This runs in both branches, so the progress bar is hidden after every load.
            hideProgress();
        }
    }
}
