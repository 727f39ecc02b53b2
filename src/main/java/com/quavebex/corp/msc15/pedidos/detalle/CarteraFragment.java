/*
 * Shows the credit orders of one account, taken from the host activity's intent, in a list whose
 * footer holds the used, available and overdue credit. CarteraLoadTask reads the orders and the
 * credit balance and fills the list and the first two footer fields. The overdue figure comes
 * separately, through an updateCartera broadcast caught by sumReceiver. onCreateView registers
 * that receiver and onDestroyView unregisters it. Tapping an order opens the payment screen, and
 * onResume reloads once a previous load has set pedidos.
 */
package com.quavebex.corp.msc15.pedidos.detalle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.OrderDatabase;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.Indicator;
import com.quavebex.corp.orders.frmPagoPedidos;
import com.quavebex.corp.msc15.pedidos.adapters.CarteraAdapter;

import corp.msc.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CarteraFragment extends Fragment {
    /**
     * Holds the latest overdue total from the updateCartera broadcast. It starts at zero, and each
     * broadcast replaces it rather than adding to it.
     */
    public BigDecimal sumTotal = new BigDecimal(0);
    int idCuenta;
    CarteraAdapter adapter;
    Context context;
    String moneda;
    ArrayList<Indicator> pedidos;
    ListView listView;
    OrderDatabase db;
    appPedidos app;
    TextView carteraUsadaView;
    TextView carteraDisponibleView;
    public TextView carteraVencidaView;
    LinearLayout noDataView;
    ViewGroup footer;
    /**
     * The SumTotal extra must be a BigDecimal, or the cast throws ClassCastException. The footer
     * shows the current route's notes, a space, then the formatted total.
     */
    private BroadcastReceiver sumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            sumTotal = (BigDecimal) intent.getSerializableExtra("SumTotal");
            carteraVencidaView.setText(app.getCurrentRoute().getNotes() + " " + AppComponents.dialogs.formatDecimalFloor(sumTotal));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lista_pedidos_cartera, container, false);

        // Inputs come from the host activity's intent, not from fragment arguments, so getExtras()
        // must not return null here.
        Bundle intentExtras = getActivity().getIntent().getExtras();
        int codigoEmpresa = intentExtras.getInt("ide");
        moneda = intentExtras.getString("mnd");
        int operacion = intentExtras.getInt("idu");
        idCuenta = intentExtras.getInt("IdCuenta");

        context = getContext();
        app = (appPedidos) context.getApplicationContext();
        db = app.getOrderDatabase();

        listView = (ListView) rootView.findViewById(R.id.lvClientes);
        // The list is passed as the parent only to get layout params, so the footer is not
        // attached. addFooterView then places it after every adapter row.
        footer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.footer_cartera, listView, false);
        carteraUsadaView = (TextView) footer.findViewById(R.id.tvCarteraUsada);
        carteraDisponibleView = (TextView) footer.findViewById(R.id.tvDisponible);
        carteraVencidaView = (TextView) footer.findViewById(R.id.tvCarteraVencida);
        listView.addFooterView(footer);
        noDataView = (LinearLayout) rootView.findViewById(R.id.tvNoData);

        // Hides the host activity's add button whenever this fragment's view is created.
        RelativeLayout agregar = (RelativeLayout) getActivity().findViewById(R.id.llAgregar);
        agregar.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The footer row sits after the last order
                if (pos != pedidos.size()) {
                    adapter.selectPosition(pos);
                    // Turns off the adapter's footer broadcasts before the payment screen opens.
                    // The next load builds a new adapter with them on again.
                    adapter.setBroadcastEnabled(false);
                    Indicator o = pedidos.get(pos);
                    Intent myIntent = new Intent(context.getApplicationContext(), frmPagoPedidos.class);
                    myIntent.putExtra("IdPedido", o.getCurrent());
                    myIntent.putExtra("mnd", moneda);
                    startActivity(myIntent);
                }

            }
        });

        // This receiver is registered on every onCreateView and unregistered in onDestroyView(). Keep the two
        // paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        AppComponents.device.registerReceiver(context, sumReceiver, new IntentFilter("updateCartera"));

        new CarteraLoadTask().execute();
        noDataView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(sumReceiver);
        // The list is cleared but not set to null, so onResume() still sees it and reloads.
        if (pedidos != null) pedidos.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // pedidos stays null until a load's onPostExecute assigns it, and stays null if the
        // database returns null. The clear in onDestroyView keeps it non-null, so a resumed
        // fragment reloads.
        if (pedidos != null) {
            new CarteraLoadTask().execute();
        }
    }

    /**
     * The background step does nothing. Both database reads and every view update run in
     * onPostExecute, on the main thread.
     */
    private class CarteraLoadTask extends AsyncTask<Void, Void, Integer> {
        Map<String, String> totales = new HashMap<String, String>();

        @Override
        protected Integer doInBackground(Void... voids) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            appPedidos.currentMethod = "frmListaPedidoCartera.inicia.onPostExecute(Integer i)";
            pedidos = db.getOrdersWithCredit(idCuenta);
            totales = db.getCreditBalance(idCuenta);
            // A new adapter is built on every load, replacing any previous one together with its
            // broadcast setting.
            adapter = new CarteraAdapter(pedidos, getActivity());
            adapter.setBroadcastEnabled(true); // the overdue rows report their pending amount to the footer
            listView.setAdapter(adapter);
            String cartera = totales.get("CarteraUsada");
            // getCreditBalance must supply both keys as numeric text. new BigDecimal throws
            // NullPointerException for a missing key and NumberFormatException for non-numeric
            // text.
            cartera = AppComponents.dialogs.formatDecimalFloor(new BigDecimal(cartera));
            String disponible = totales.get("CarteraDisponible");
            disponible = AppComponents.dialogs.formatDecimalFloor(new BigDecimal(disponible));
            carteraUsadaView.setText(moneda + " " + cartera);
            carteraDisponibleView.setText(moneda + " " + disponible);

            // Every load starts a SendCartera sync, including each reload from onResume().
            AppComponents.dialogs.startServiceSync(context, SyncType.SendCartera, null);

            // A null result and an empty list both show the no-data view and hide the list, footer
            // included.
            if (pedidos == null) {
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else if (pedidos.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

}
