/*
 * Shows the current user's accounts in a searchable list and applies the chosen account to the
 * purpose named by the "tipo" extra: appointment, mail, call or order. onCreate reads the caller's
 * ids and the price-list mode. onResume reloads the list each time through an AsyncTask, which
 * also builds the adapter and the filter used by the search menu. The adapter reports a tapped
 * account to onAction through ActionListener. For orders, onAction picks a price list and limit
 * and calls saveOrderDetail, which writes the temporary order header and its payment terms.
 */
package com.quavebex.corp.msc15.cuentas;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.cuentas.adapter.CuentasAdapter;
import com.quavebex.corp.msc15.cuentas.filter.CuentasFilter;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.AnalyticsLogger;
import com.quavebex.util.MscUtils;
import com.quavebex.util.ToolbarHelper;
import app.records.ContactRecord;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.HashMap;

public class frmListaCuentasActivity extends AppCompatActivity implements ActionListener {
    protected appPedidos app;
    /**
     * Filled from the extras idu, idp, ide and idModuloPadre. mode is the entity's price-list
     * mode, read from the parameter store.
     */
    int userId, partnerId, entityId, mode, parentModuleId;
    String type;
    Bundle extras;
    /**
     * Only the value 1 makes saveOrderDetail look up the client's own payment terms.
     */
    int condition = 0;

    private TextView moduleNameView;
    private RecyclerView recyclerView;
    /**
     * Stays null until a load returns rows. accountFilter is created in the same step, so a
     * non-null, non-empty list means the filter exists.
     */
    private ArrayList<AccountModel> accounts;
    private CuentasFilter accountFilter;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private AnalyticsLogger tracker;
    private HashMap<String, String> params = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmListaCuentas.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.frm_lista_cuentas_activity);
        this.extras = this.getIntent().getExtras();

        // Bundle.getInt returns 0 for a missing key, so absent ids read as 0.
        this.userId = this.extras.getInt("idu");
        this.partnerId = this.extras.getInt("idp");
        this.entityId = this.extras.getInt("ide");
        this.type = this.extras.getString("tipo");
        this.condition = this.extras.getInt("condP");
        this.parentModuleId = this.extras.getInt("idModuloPadre");

        app = (appPedidos) getApplicationContext();
        tracker = new AnalyticsLogger();

        AppComponents.dialogs.loadCuentaMap((Context) this, "D");

        // Mode 1 keeps the caller's list and category for orders. Other modes use the account's
        // own list, and only mode 3 keeps a category limit.
        this.mode = app.getParameterStore().getListaPrecio(this.entityId);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.coordinatorLayout);
        recyclerView = (RecyclerView) this.findViewById(R.id.list);
        moduleNameView = (TextView) this.findViewById(R.id.nombreModulo);
        RelativeLayout addLayout = (RelativeLayout) this.findViewById(R.id.llAgregar);

        addLayout.setVisibility(View.GONE);

        ToolbarHelper.setupBackToolbar(this, toolbar);

        setModuleTitle();

        AppComponents.dialogs.applyTheme((Activity) this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final SearchView searchView = MscUtils.setupSearchMenu(menu, this.getMenuInflater());

        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // The guard keeps typing before the first successful load from touching the
                // still-null filter.
                if (accounts != null && accounts.size() > 0)
                    accountFilter.filter(query);

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();

                // Filtering already happens on each change, so submit only hides the keyboard.
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Section section = Section.fromCode(this.parentModuleId);
        ScreenId screenId = ScreenId.ListaCuentas;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onPause;
        section.name();
        screenId.name();
        MscUtils.recordAppUse(this.getApplicationContext(), section.getCode(), screenId.getCode(), action, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Section section = Section.fromCode(this.parentModuleId);
        ScreenId screenId = ScreenId.ListaCuentas;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onResume;
        section.name();
        screenId.name();
        MscUtils.recordAppUse(this.getApplicationContext(), section.getCode(), screenId.getCode(), action, event);
        ContactRecord contact = app.getCurrentUser();
        // A new task runs on every resume, so the list is rebuilt when the user comes back to this
        // screen.
        new LoadAccountsTask(contact.getType()).execute();
    }

    public void setModuleTitle() {
        Etiquetas etiquetas = MscUtils.parseEtiquetas(this.app.getOrderDatabase());
        if (etiquetas != null) {
            // For example, the label "Clientes" gives "Lista de clientes". A null parse result
            // falls back to the fixed title.
            this.moduleNameView.setText("Lista de " + etiquetas.getLblTituloCuenta().toLowerCase());
        } else {
            this.moduleNameView.setText("Lista de cuentas");
        }
    }

    // Only mode 3 keeps the category; there, category 1 is replaced by the "Limit1NoCombi" setting.
    private int resolveLimit(int limit) {
        // For example, in mode 3 a limit of 5 returns 5, and a limit of 1 returns the stored
        // setting, or 0 if it has no row. Modes 1 and 2 always return 0.
        if(mode == 3) {
            if(limit != 1)
                return limit;

            Cursor c = app.getSettingsDao().query("SELECT value FROM tblKeyValue WHERE key='Limit1NoCombi'");

            if(c.moveToFirst())
                return c.getInt(0);
        }

        return 0;
    }

    @Override
    public void onAction(Object item) {
        AccountModel account = (AccountModel) item;

        // Selections are logged only for accounts that have a server id.
        if (account.getAccountId() != 0) {
            Bundle params = new Bundle();
            params.putString("selected_item", String.valueOf(account.getAccountId()));
            params.putString("module_id", Section.fromCode(this.parentModuleId).toString());
            tracker.logEvent(this.getApplicationContext(), "select_item_list", params);
        }

        // Id 0 marks an account that has not been synced yet; the message is shown and the screen
        // stays open.
        if (account.getAccountId() == 0) {
            AppComponents.dialogs.showMsgboxInflater("El elemento no se ha sincroniado", this, this.getLayoutInflater());
        } else {
            try {
                if (type.equals("cit")) {
                    app.getAgendaDao().setAppointment("2", "");
                    app.clienteSeleccionadoId = String.valueOf(account.getAccountId());
                    app.clienteSeleccionadoNombre = account.getNombre();
                }

                if (type.equals("mail")) {
                    app.getAgendaDao().setMail(String.valueOf(account.getAccountId()), account.getNombre());
                }

                if (type.equals("call")) {
                    app.getAgendaDao().setCall(String.valueOf(account.getAccountId()), account.getNombre());
                }

                if (type.equals("ped")) {
                    extras.getInt("IdClienteActual");
                    // lp 0 means the order has no price list yet; c is the caller's current
                    // category.
                    int lp = extras.getInt("IdListaActual");
                    int c = extras.getInt("IdCategoriaActual");

                    // Mode 1 takes the caller's list and category without consulting the account.
                    if (mode == 1) {
                        saveOrderDetail(String.valueOf(account.getAccountId()), account.getNombre(), lp, c, false);
                    } else {
                        // Column 0 holds the account's price-list id and column 1 its category
                        // value, which is passed through resolveLimit.
                        Cursor cp = app.getDataDao().getCntasListaCategoria(account.getAccountId());

                        cp.moveToFirst();
                        int listId = cp.getInt(0);
                        int combi = cp.getInt(1);

                        // With no list assigned, nothing is written; the code still falls through
                        // to refresh and finish.
                        if (cp.getInt(0) == 0) {
                            AppComponents.dialogs.showMsgboxInflater("El cliente no tiene lista de precio asignada", this, this.getLayoutInflater());
                        } else {
                            final String id = String.valueOf(account.getAccountId());
                            final String name = account.getNombre();

                            // This is the first list for the order, so the account's list is used.
                            // For example, listId 7 and combi 1 in mode 3 with the setting at 4
                            // gives saveOrderDetail(id, name, 7, 4, false).
                            if (lp == 0) {
                                saveOrderDetail(id, name, listId, resolveLimit(combi), false);
                            } else {
                                // If the account uses the same list as the order, the caller's
                                // list and category are kept.
                                if (lp == cp.getInt(0)) {
                                    saveOrderDetail(id, name, lp, c, false);
                                } else {
                                    // The lists differ. Existing temporary detail rows trigger a
                                    // confirmation; with none, the new list is saved directly.
                                    Cursor cDET = app.getOrderDatabase().query("Select * from DETPEDDTMP");
                                    final int taLista = resolveLimit(combi);
                                    final int idLista = listId;

                                    if (cDET.moveToFirst()) {
                                        View.OnClickListener listener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Passes true so the old temporary detail is deleted
                                                // before the new header is inserted.
                                                saveOrderDetail(id, name, idLista, taLista, true);
                                                finish();
                                            }
                                        };

                                        AppComponents.dialogs.showConfirmDialog("QuaveBex", "El detalle de productos será eliminado debido a que este cliente usa una lista de precio diferente. ¿Desea continuar?", this, this.getLayoutInflater(), listener);
                                        // The screen stays open for the answer; confirming closes it.
                                        return;
                                    } else {
                                        saveOrderDetail(id, name, idLista, taLista, false);
                                    }
                                }
                            }
                        }
                    }

                    if (type.equals("calificacion")) {
                        app.clienteSeleccionadoId = String.valueOf(account.getAccountId());
                        app.clienteSeleccionadoNombre = account.getNombre();
                    }

                    app.getAgendaDao().refresh();
                }

                finish();
            } catch (Exception ex) {
                AppComponents.errorReporter.reset();
            }
        }
    }

    /**
     * Optionally clears the temporary detail, then inserts the temporary order header for
     * partnerId with the account, price list and limit. The client's own payment terms are set
     * only when condition is 1 and the entity is in cartera; otherwise they are set to 0.
     * Exceptions are printed and swallowed, so the caller still reaches finish.
     */
    private void saveOrderDetail(String id, String name, int idLista, int taLista, boolean insertarNueva) {
        try {
            if (insertarNueva) {
                app.getOrderDatabase().deleteTempDetail(0);
            }

            app.getOrderDatabase().insertPedidoTemp(partnerId, id, name, 0, "", idLista, taLista);

            if (condition == 1) {
                if (app.getParameterStore().isInCartera(entityId)) {
                    // Parses the account id string back into an integer for the client lookup.
                    app.getOrderDatabase().updatePaymentTerms(partnerId, app.getOrderDatabase().getCondicionPagoCliente(Integer.valueOf(id)));
                } else {
                    app.getOrderDatabase().updatePaymentTerms(partnerId, 0);
                }
            } else {
                app.getOrderDatabase().updatePaymentTerms(partnerId, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/* Loads the account list off the UI thread. */

    private class LoadAccountsTask extends AsyncTask<Void, Void, Object> {

        LoadAccountsTask(int companyId) {
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Loads the accounts for the userId taken from the extras, then releases the database
            // before returning to the UI thread.
            ArrayList<AccountModel> accountList = app.getDataDao().getCntasListByIdu(userId);
            app.getDataDao().releaseDatabase();

            return accountList;
        }

        @Override
        protected void onPostExecute(Object results) {

            @SuppressWarnings("unchecked")
            ArrayList<AccountModel> cresults = (ArrayList<AccountModel>) results;

            // On a null or empty result, the previous list, adapter and filter are left unchanged
            // and a message is shown.
            if (cresults != null && cresults.size() > 0) {
                accounts = new ArrayList<AccountModel>(cresults);

                CuentasAdapter accountsAdapter = new CuentasAdapter(frmListaCuentasActivity.this, accounts, ListType.ListaDeCuentas);
                accountsAdapter.setLoaded(true);
                accountsAdapter.setListener(frmListaCuentasActivity.this);

                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));

                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(accountsAdapter);

                // The filter receives the same list instance the adapter displays.
                accountFilter = new CuentasFilter(accountsAdapter, accounts);
            } else {
                Snackbar.make(coordinatorLayout, "No hay datos disponibles", Snackbar.LENGTH_LONG).show();
            }

            // Hidden on both paths, so a failed load does not leave the spinner running.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {

            // The spinner shows only on the first load; later resumes keep the old list visible
            // while it reloads.
            if (accounts == null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

    }

}
