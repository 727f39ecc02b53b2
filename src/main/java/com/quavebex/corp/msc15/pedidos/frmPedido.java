/*
 * Hosts a two-tab order form, info and products, for an order found in the local database by its
 * mobile id. onCreate reads the launching intent's extras, which later handlers keep reusing. It
 * calls loadPedidoTemp and loadDetallesTemp for that order and listens for broadcasts that change
 * the selected warehouse. Menu item 300 opens product search; item 400 validates the temporary
 * order and, if the restriction check allows, runs SaveTask. SaveTask shows a progress dialog,
 * saves, requests a sync and hands its result text to SaveResultRunnable.
 */
package com.quavebex.corp.msc15.pedidos;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.NotificationRestriction;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.master.adapters.TabsPagerAdapter;
import com.quavebex.corp.msc15.master.frmMasterPageTabs;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.pedidos.detalle.InfoPedidoFragment;
import com.quavebex.corp.msc15.pedidos.detalle.PedidoDetalleFragment;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import logging.core.Logger;
import app.ui.dialog.ProgressDialogCompat;

import corp.msc.pro.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmPedido extends frmMasterPageTabs {
    appPedidos app;
    Bundle extras;
    int pedidoId;
    int almacenId;
    int tipoModulo;
    String almacen;
    private Menu menu;
    Etiquetas etiquetas;
    /**
     * Default validation text for an empty account; loadEtiquetas replaces it with the configured
     * account label when the labels parse.
     */
    String mensajeCuenta = "Seleccione el campo cuenta";
    /**
     * Overwritten in onCreate from the nombreModulo extra with one trailing s removed, e.g.
     * Pedidos becomes Pedido.
     */
    String tituloModulo = "Pedido";

    /**
     * Keeps almacenId and almacen in step with cambiaIdAlmacen broadcasts; a broadcast without ida
     * resets the id to 0. Both values are forwarded to product search and the save.
     */
    private BroadcastReceiver almacenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            almacenId = arg1.getIntExtra("ida", 0);
            almacen = arg1.getStringExtra("alm");
        }
    };

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation; only this listener, passed to the dialog, calls finish.
        View.OnClickListener dialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        AppComponents.dialogs.showConfirmDialogRes(
                getResources().getString(R.string.app_name),
                "¿Está seguro(a) que desea salir del formulario de " + tituloModulo + "?",
                frmPedido.this,
                getLayoutInflater(),
                dialogClickListener,
                R.string.label_Si, R.string.label_No
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tab order matters: onTabSelected treats position 0 as the info fragment and position 1
        // as the products fragment.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new InfoPedidoFragment(), "INFO");
        adapter.addFragment(new PedidoDetalleFragment(), "PRODUCTOS");
        viewPager.setAdapter(adapter);

        app = (appPedidos) getApplicationContext();

        extras = getIntent().getExtras();
        // extras must be non-null and carry ida, ide, nombreModulo and idMovil, or the reads below
        // throw.
        almacenId = extras.getInt("ida");
        // A price-list value of 3 for module ide later makes an order category mandatory on save.
        tipoModulo = app.getParameterStore().getListaPrecio(extras.getInt("ide"));
        tituloModulo = extras.getString("nombreModulo");
        // Singular form of the module name for titles and messages
        if (tituloModulo.endsWith("s"))
            tituloModulo = tituloModulo.substring(0, tituloModulo.length() - 1);

        infoModulo.setText(new StringBuilder().append("Detalle de ").append(tituloModulo).toString());
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    int position = tab.getPosition();
                    switch (position) {
                        case 0:
                            menu.findItem(300).setVisible(false);
                            break;
                        case 1:

                            String subtotal = app.getOrderDatabase().getSubtotal(extras.getInt("idp"));
                            if (extras.getInt("est") == 1 && Double.valueOf(subtotal.trim()).doubleValue() == 0) {
                                menu.findItem(300).setVisible(true);
                            }

                            break;
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
        // Every later load, save and product search uses this local id.
        pedidoId = app.getOrderDatabase().getLocalOrderId(extras.getString("idMovil"));
        app.getOrderDatabase().loadPedidoTemp(pedidoId);
        app.getOrderDatabase().loadDetallesTemp(pedidoId);
        // Unregistered in onDestroy, so warehouse changes are received only while the form exists.
        AppComponents.device.registerReceiver(this, almacenReceiver, new IntentFilter("cambiaIdAlmacen"));
        loadEtiquetas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 300 (add) and 400 (save) are shared with onTabSelected and onOptionsItemSelected.
        // Add starts hidden until the products tab qualifies; save stays hidden unless est is 1.
        menu.add(0, 300, 0, "Agregar").setIcon(R.drawable.ic_list_add_white_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(300).setVisible(false);
        menu.add(0, 400, 1, "Guardar").setIcon(R.drawable.ic_save_white_24dp).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (extras.getInt("est") != 1) menu.findItem(400).setVisible(false);
        // Kept so onTabSelected can toggle item 300 later.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(almacenReceiver);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 300:
                // Copies all original extras, then overrides idp, ida and alm with current values;
                // nombreModulo is replaced by the warehouse name for the search screen.
                Intent myIntent = new Intent(frmPedido.this, frmBusProductos.class);
                myIntent.putExtras(extras);
                myIntent.putExtra("idp", pedidoId);
                myIntent.putExtra("ida", almacenId);
                myIntent.putExtra("alm", almacen);

                // Looks for an attached info fragment to forward its current price list and
                // category; if none is found those extras are left out.
                InfoPedidoFragment f = null;
                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    List<Fragment> ff = manager.getFragments();
                    for (Fragment fr : ff) {
                        if (fr != null && fr instanceof InfoPedidoFragment) {
                            f = (InfoPedidoFragment) fr;
                            break;
                        }
                    }
                }
                if (f != null) {
                    myIntent.putExtra("IdListaActual", f.priceListId);
                    myIntent.putExtra("IdCategoriaActual", f.categoryId);
                }
                myIntent.putExtra("nombreModulo", almacen);
                startActivity(myIntent);
                return true;

            case 400:
                // Validation reads the first row of PEDDTMP; with no row, nothing is validated or
                // saved.
                Cursor c = app.getOrderDatabase().query("SELECT * FROM PEDDTMP");
                if (c != null) {
                    if (c.moveToFirst()) {
                        appPedidos.currentMethod = "frmPedido. valida(Cursor c)";

                        // When the order's trimmed idconpag is 1, e.g. " 1 ", its total and
                        // idcntas feed validaCartera below; otherwise carteraOk stays true.
                        Cursor cuenta = app.getOrderDatabase().queryOrder(pedidoId);
                        BigDecimal saldoActual = new BigDecimal(0);
                        Map<String, String> cartera = new HashMap<String, String>();
                        Boolean tieneCartera, carteraOk = true;
                        int idmodulo = getIntent().getExtras().getInt("ide");
                        tieneCartera = app.getParameterStore().isInCartera(idmodulo);
                        String cuentaPorCobrar = "";
                        int idCuenta = 0;
                        if (cuenta.moveToFirst()) {
                            cartera = app.getOrderDatabase().getCreditBalance(Integer.parseInt(cuenta.getString(cuenta.getColumnIndex("idcntas"))));
                            cuentaPorCobrar = cuenta.getString(cuenta.getColumnIndex("idconpag")).trim();

                            if (Integer.parseInt(cuentaPorCobrar) == 1) {
                                idCuenta = Integer.parseInt(cuenta.getString(cuenta.getColumnIndex("idcntas")));
                                saldoActual = new BigDecimal(cuenta.getString(cuenta.getColumnIndex("total")));
                            }
                        }

                        cuenta.close();
                        // The length check avoids parsing an empty string when the order query
                        // returned no row.
                        if (cuentaPorCobrar.length() > 0 && Integer.parseInt(cuentaPorCobrar) == 1) {
                            carteraOk = app.getOrderDatabase().validaCartera(saldoActual, idCuenta, pedidoId);
                        }

                        // Only the first failing check sets mensaje: empty account in column 3, no
                        // detail rows, negative column 6, empty date in column 8, then the credit
                        // limit. A CarteraDisponible of -1 skips the credit check.
                        String mensaje = "";
                        Cursor d = app.getOrderDatabase().getOrderDetail(c.getInt(0));
                        if (c.getString(3).trim().equals("")) {
                            mensaje = mensajeCuenta;
                        } else if (d.getCount() == 0) {
                            mensaje = "Ingrese al menos un producto!";
                        } else if (Double.valueOf(c.getString(6)) < 0) {
                            mensaje = "El descuento no puede ser mayor al subtotal!";
                        } else if (c.getString(8).length() == 0) {
                            mensaje = "Ingrese una fecha!";
                        } else if (tieneCartera && Double.valueOf(cartera.get("CarteraDisponible").trim()).doubleValue() != -1.0D && !carteraOk) {
                            mensaje = "Monto de " + tituloModulo + " supera el monto de cartera disponible";
                        }
                        d.close();
                        // Runs after the chain and overrides any earlier message, so in type 3
                        // modules a category of 0 in column 17 is the error reported.
                        if (tipoModulo == 3) {
                            if (c.getInt(17) == 0) {
                                mensaje = "Seleccione la categoría del pedido!";
                            }
                        }
                        if (mensaje.length() > 0) {
                            AppComponents.dialogs.showMsgboxInflater(mensaje, this, getLayoutInflater());
                        } else {
                            // A non-zero pedidoId means the order already exists, so the
                            // restriction is checked for modifying rather than creating.
                            ActivityAction activityAction = ActivityAction.Crear;
                            if (pedidoId != 0) {
                                activityAction = ActivityAction.Modificar;
                            }

                            //Dialogo de restricción para guardar pedido
                            String restriction = AppComponents.dialogs.validateRestriction(app, extras.getInt("idu"),
                                    c.getString(2), Section.Pedidos, activityAction);
                            // Only the literal Exito saves; a restriction with notification shows
                            // a message without a listener, and any other result shows one with a
                            // PedidoOpenListener.
                            if (restriction.equals("Exito")) {
                                new SaveTask().execute();
                            } else if (restriction.equals(NotificationRestriction.ConRestriccion_ConNotificacion.name())) {
                                if (etiquetas != null) etiquetas.getLblCuenta();
                                AppComponents.dialogs.showRestrictionMessage(frmPedido.this, null, true);
                            } else {
                                if (etiquetas != null) etiquetas.getLblCuenta();
                                AppComponents.dialogs.showRestrictionMessage(frmPedido.this, new PedidoOpenListener(frmPedido.this), false);
                            }
                        }
                    }
                    // Closes the header cursor whether or not it had a row.
                    c.close();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("StaticFieldLeak")
    class SaveTask extends AsyncTask<Void, Integer, String> {
        ProgressDialogCompat progressDialog;

        @Override
        protected String doInBackground(Void... params) {
            // Empty means success; any exception becomes its toString and is shown as the snackbar
            // text.
            String result = "";
            appPedidos.currentMethod = "frmPedido.guardar.doInBackground(Void... params)";

            try {
                int id_pedido;
                String uuid = AppComponents.dialogs.createMobileId(extras.getInt("idu"), getApplicationContext());
                // guardarPedido returns the saved id, which actualizarPedido pairs with the
                // original pedidoId before a sync of orders is requested. If a step throws, the
                // steps after it are skipped.
                id_pedido = app.getOrderDatabase().guardarPedido(pedidoId, almacenId, extras.getInt("idu"), uuid);
                app.getOrderDatabase().actualizarPedido(pedidoId, id_pedido, almacenId);
                AppComponents.dialogs.startServiceSync(getApplicationContext(), SyncType.SendPedidos, null);

            } catch (Exception ex) {
                result = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String message) {
            appPedidos.currentMethod = "frmPedido.guardar.onPostExecute(Integer i)";

            // Defers dismissing the dialog and reporting the result by 500 ms.
            new Handler().postDelayed(new SaveResultRunnable(this, message), 500);
        }

        @Override
        protected void onPreExecute() {
            try {
                // A failure here is only logged; the save still runs.
                progressDialog = new ProgressDialogCompat(frmPedido.this,
                        getString(R.string.app_name), "Guardando " + tituloModulo + "...");
                progressDialog.show();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        // Activity that started this task
        frmPedido getOwner() {
            return frmPedido.this;
        }
    }

    public void loadEtiquetas() {
        // When parseEtiquetas yields null, the default account message stays.
        etiquetas = MscUtils.parseEtiquetas(app.getOrderDatabase());
        if (etiquetas != null) {
            mensajeCuenta = "Seleccione el campo " + etiquetas.getLblCuenta();
        }
    }
}
