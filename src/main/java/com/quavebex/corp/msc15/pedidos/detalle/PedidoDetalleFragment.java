/*
 * Shows one order's detail lines in a RecyclerView grouped by category, with a subtotal and a
 * warehouse spinner. onViewCreated reads the order id, currency and status from the activity's
 * intent extras, fills the spinner from a stores cursor and registers a receiver for
 * "refrescarDatos" broadcasts. refrescarDatos reloads the detail cursor and grids from the order
 * database, recomputes the subtotal and rebuilds the list adapter. Picking a new warehouse
 * broadcasts "cambiaIdAlmacen" and, after the first pick, deletes the order's temporary detail and
 * reloads. onResume locks the spinner when the order already has quantity, and onPause and
 * onDestroy release cursors and receivers.
 */
package com.quavebex.corp.msc15.pedidos.detalle;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.pedidos.adapters.ProductListAdapter;
import com.quavebex.corp.msc15.pedidos.catalog.Category;

import app.profile.KeyValue;
import app.profile.OrderLineData;
import app.profile.Profile;
import app.records.RouteRecord;

import corp.msc.pro.R;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PedidoDetalleFragment extends Fragment {

    TextView vacioTv;
    TextView subTotalTv;

    RecyclerView pedidoRv;


    Button btnEnviar;

    /**
     * Detail cursor of the current order; each refresh closes the old one before replacing it, and
     * onPause closes it too.
     */
    Cursor cursor = null;

    int almLocalId;
    /**
     * Local order id resolved from the "idMovil" extra; it stays 0 when there are no extras, and
     * together with estado it decides whether the spinner is editable.
     */
    int idMovil=0;
    int estado;
    String mnd;
    /**
     * Exchange rate as a decimal string, multiplied by subTotal in the send button dialog; it
     * stays "0" when the route's customer id equals its priority, so the dialog then shows zero.
     */
    String cantidad = "0";
    String um ="";

    AppCompatSpinner spinnerAlmacen;
    Cursor crAlmacen;

    /**
     * The first warehouse pick only broadcasts the change; later picks also delete the temporary
     * detail.
     */
    boolean primeraVez = true;

    private BroadcastReceiver bcRefrescarDatos = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refrescarDatos();
        }
    };

    /**
     * Sum of the discounted line totals, set by refrescarDatos.
     */
    BigDecimal subTotal;

    appPedidos app;

    Context context;

    /**
     * headers and lines are parallel: lines[i] holds the rows shown under headers[i], both taken
     * from rsgrids[0].
     */
    KeyValue[] headers;
    Profile[][] lines;
    Object[][] rsgrids = null;

    ProductListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frm_fragment_detalle_pedido, container, false);
        AppComponents.dialogs.applyTheme(getActivity());
        return view;
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        vacioTv = (TextView) v.findViewById(R.id.tvTexto_000);
        subTotalTv = (TextView) v.findViewById(R.id.tvSub);
        pedidoRv = (RecyclerView) v.findViewById(R.id.lvPedidos);
        btnEnviar = (Button) v.findViewById(R.id.btnMnd);
        spinnerAlmacen = (AppCompatSpinner) v.findViewById(R.id.spnAlmacen);

        // The application context is cast to appPedidos and also used to register and unregister
        // the refresh receiver.
        context = getContext().getApplicationContext();

        app = (appPedidos) context;

        // Without extras, idMovil stays 0 and crAlmacen stays null, so the spinner adapter gets no
        // cursor.
        Bundle b = getActivity().getIntent().getExtras();

        if (b != null) {
            this.idMovil = app.getOrderDatabase().getLocalOrderId(b.getString("idMovil"));
            this.mnd = b.getString("mnd");
            this.estado = b.getInt("est");
        }

        RouteRecord record = app.getCurrentRoute();

        // A rate and unit name are fetched only when the route's customer id differs from its
        // priority.
        if(record.getCustomerId() != record.getPriority()) {
            this.cantidad = app.getParameterStore().getExchangeRate(record.getId(), record.getCustomerId(), record.getPriority());
            this.um = record.getName();
        }

        if (b != null) {
            this.crAlmacen = app.getOrderDatabase().getStoresCursor(b.getInt("idu"));
        }
        // Binds the "_desc" column of the stores cursor to text1 in both the closed and the
        // dropdown spinner layouts.
        ResourceCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.spinerlayout, this.crAlmacen, new String[] {"_desc" }, new int[] { R.id.text1 }); adapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        spinnerAlmacen.setAdapter(adapter);

        // The spinner stays editable only for a new order: status 1 and no local id.
        if(estado != 1 || idMovil != 0) {
            spinnerAlmacen.setEnabled(false);
        }
        spinnerAlmacen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // Accept action of the confirm dialog; it applies the pick the same way as the
                    // unconfirmed path below.
                    View.OnClickListener layoutCancel = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Column 0 of the stores cursor is the warehouse id and column 1
                                // its name; both go into the broadcast.
                                crAlmacen.moveToPosition(position);

                                Intent intent = new Intent();
                                intent.setAction("cambiaIdAlmacen");
                                intent.putExtra("ida", crAlmacen.getInt(0));
                                intent.putExtra("alm", crAlmacen.getString(1));

                                almLocalId = crAlmacen.getInt(0);

                                context.sendBroadcast(intent);
                                if (primeraVez) {
                                    primeraVez = false;
                                } else {
                                    // The old lines are deleted before reloading, so the list
                                    // comes back empty, and the new position becomes the one later
                                    // picks are compared with.
                                    app.getOrderDatabase().deleteTempDetail(idMovil);
                                    refrescarDatos();
                                    selectedPosition = spinnerAlmacen.getSelectedItemPosition();
                                }
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        }
                    };

                    // Cancel action: moving back to the stored position fires onItemSelected
                    // again, but with position equal to selectedPosition nothing else happens.
                    View.OnClickListener layoutCancelCancel = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                spinnerAlmacen.setSelection(selectedPosition);
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        }
                    };

                    // Changing the warehouse of an order with lines needs confirmation first
                    if(lines != null && selectedPosition != position) {
                        AppComponents.dialogs.showConfirmDialogButtons(getContext().getString(R.string.app_name), "Al cambiar de almacén se perderá el detalle del pedido. \n¿Desea realizar esta acción?", getContext(), getActivity().getLayoutInflater(), layoutCancel, layoutCancelCancel, R.string.aceptar_string, R.string.cancelar_string);
                    } else {
                        // Runs on a real change or on the first load; the setSelection call at the
                        // end of onViewCreated triggers it with primeraCarga still true, so the
                        // initial warehouse is broadcast without deleting any detail.
                        if (selectedPosition != position || primeraCarga) {
                            crAlmacen.moveToPosition(position);

                            Intent intent = new Intent();
                            intent.setAction("cambiaIdAlmacen");
                            intent.putExtra("ida", crAlmacen.getInt(0));
                            intent.putExtra("alm", crAlmacen.getString(1));

                            almLocalId = crAlmacen.getInt(0);

                            context.sendBroadcast(intent);
                            if (primeraVez) {
                                primeraVez = false;
                            } else {
                                app.getOrderDatabase().deleteTempDetail(idMovil);
                                refrescarDatos();
                                selectedPosition = spinnerAlmacen.getSelectedItemPosition();
                            }
                            if (primeraCarga) {
                                primeraCarga = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Dialog total is rate times subtotal, e.g. a rate of "2" and a subtotal of 150.5
                // give 301.0, shown floored after the unit name.
                BigDecimal bdAux = new BigDecimal(cantidad);
                BigDecimal bdtotal = bdAux.multiply(subTotal);
                String content = new StringBuilder("<b>")
                        .append(um).append(" ")
                        .append(AppComponents.dialogs.formatDecimalFloor(bdtotal))
                        .append("</b>").toString();
                AppComponents.dialogs.showInfoBox("SubTotal", content, getActivity(), getActivity().getLayoutInflater());
            }
        });

        int idAlmSel = 0;
        if (b != null) {
            // Finds the spinner position of the warehouse id passed in the extras; it stays 0 when
            // there are no extras.
            idAlmSel = AppComponents.dialogs.getCursorPositionById(b.getInt("ida"), crAlmacen);
        }
        spinnerAlmacen.setSelection(idAlmSel, true);
        // Records the starting position so later picks can tell a real change and a cancel can
        // restore it.
        selectedPosition = spinnerAlmacen.getSelectedItemPosition();
        AppComponents.device.registerReceiver(context, bcRefrescarDatos, new IntentFilter("refrescarDatos"));
    }

    /**
     * Last accepted spinner position; it detects real changes and is the target when a change is
     * cancelled.
     */
    private int selectedPosition = 0;

    private boolean primeraCarga = true;

    /**
     * Reloads the order from the database: subtotal first, then the grouped list, then which of
     * the empty label and the list is visible.
     */
    private void refrescarDatos() {
        appPedidos.currentMethod = "frmPedidoDetalle.refrescaDatos()";
        if (cursor != null)
            cursor.close();
        cursor = app.getOrderDatabase().getOrderDetail(this.idMovil);
        this.rsgrids = app.getOrderDatabase().getOrderGrids(this.idMovil);
        if (rsgrids != null) {
            headers = ((KeyValue[]) rsgrids[0][0]);
            lines = ((Profile[][]) rsgrids[0][1]);
        } else {
            headers = null;
            lines = null;
        }
        Cursor c = cursor;

        try {
            appPedidos.currentMethod = "DetallePedidoFragment.setSubTotal(Cursor p)";
            BigDecimal total = new BigDecimal(0);
            BigDecimal iva = new BigDecimal(0);
            // Each row adds price minus price times discount percent over 100, times quantity,
            // using columns 3, 7 and 4; e.g. price 10, discount 15 and quantity 3 give (10 - 1.5)
            // × 3 = 25.5.
            if ((c != null) && (c.moveToFirst()))
                do {
                    String a = c.getString(3);
                    BigDecimal precio = new BigDecimal(a);
                    a = c.getString(7);
                    BigDecimal descuento = new BigDecimal(a);
                    int cantidad = c.getInt(4);
                    BigDecimal cant = new BigDecimal(cantidad);
                    BigDecimal total2 = precio.subtract(precio.multiply(descuento.divide(new BigDecimal(100))));
                    total2 = total2.multiply(cant);
                    total = total.add(total2);
                    iva = iva.add(total2);
                }
                while (c.moveToNext());
            subTotal = total;
            subTotalTv.setText(String.format("Subtotal: %s %s", new Object[] { this.mnd, AppComponents.dialogs.formatDecimalFloor(iva) }));
        } catch (Exception ex) {
            Timber.e(ex);
        }

        List<Category> cats = new ArrayList<>();

        // Flattens the grids into one list: a type 0 Category per header, then a type 1 Category
        // per line holding an OrderLineData built from the row's Profile fields. Without headers
        // the previous adapter stays in place.
        if (headers != null) {
            FragmentActivity activity = this.getActivity();

            for (int i = 0; i < headers.length; i++) {
                String key2 = headers[i].getKey();
                String ordenCarga = headers[i].getValue();
                cats.add(new Category(0, key2, ordenCarga));

                for (int j = 0; j < lines[i].length; j++) {
                    String profileD = lines[i][j].getCode();
                    String desc = lines[i][j].getName();
                    String prec = lines[i][j].getCity();
                    String prod = lines[i][j].getPhone();
                    String extra = lines[i][j].getZone();
                    String inst = lines[i][j].getEmail();
                    String valAtt = lines[i][j].getNotes();
                    String key1 = lines[i][j].getStreet();

                    OrderLineData p = new OrderLineData(profileD, desc, prec, prod, "", extra, inst, valAtt, key1);
                    String key = headers[i].getKey();
                    cats.add(new Category(1, key, p));
                }
            }

            String currArg = this.mnd;
            int almAlgIdArg = this.almLocalId;
            int statusArg = this.estado;
            int idLocalArg = this.idMovil;

            RecyclerView rv = pedidoRv;
            // A new adapter is built on each refresh from the current warehouse, status and order
            // id.
            this.adapter = new ProductListAdapter(activity, cats, currArg, almAlgIdArg, statusArg, idLocalArg, rv, 200, null);

            RecyclerView rv2 = pedidoRv;
            LinearLayoutManager linearLayout = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            rv2.setLayoutManager(linearLayout);

            pedidoRv.setAdapter(adapter);
        }

        // The empty label shows when there is no detail cursor or it has no rows, whatever the
        // grids hold.
        if (cursor == null) {
            vacioTv.setVisibility(View.VISIBLE);
            pedidoRv.setVisibility(View.GONE);
        } else {
            if (cursor.getCount() == 0) {
                vacioTv.setVisibility(View.VISIBLE);
                pedidoRv.setVisibility(View.GONE);
            } else {
                vacioTv.setVisibility(View.GONE);
                pedidoRv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(bcRefrescarDatos);

        if(this.crAlmacen != null)
            this.crAlmacen.close();

        // The adapter has its own receiver, which must be released here along with the fragment's.
        if(this.adapter != null) {
            this.adapter.unregisterReceiver();
            this.adapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cursor closed here is reopened by the refresh in onResume.
        if(this.cursor != null)
            this.cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the order has a non-zero quantity, both the warehouse spinner and the list are
        // disabled.
        double qty = Double.valueOf(app.getOrderDatabase().getOrderQuantity(idMovil).trim()).doubleValue();

        if(qty != 0.0) {
            spinnerAlmacen.setEnabled(false);
            pedidoRv.setEnabled(false);

        }

        refrescarDatos();


    }
}
