/*
 * Lists accounts on top of MasterListFragment. onResume starts a DataLoadTask with the account
 * list type and the user and day filters, and registers a receiver that reloads the list on each
 * "brcModuloRefrescaLista" broadcast; onPause unregisters it. The add button opens
 * frmCuentaEditActivity with mobile id "0", the search box feeds the inherited filter, and
 * onAction opens DetalleCuentaFragment for the tapped AccountModel under the "cuentaModel" key
 * that fragment reads.
 */
package com.quavebex.corp.msc15.cuentas.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import app.records.ContactRecord;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.cuentas.Activity.frmCuentaEditActivity;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.MasterListFragment;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;

public class ListaCuentasFragment extends MasterListFragment {

    public static String TAG;
    appPedidos app3;
    /**
     * Both default to 0 and are replaced only when the arguments contain "idDia".
     */
    private int idDia = 0;
    private int idUsuario = 0;


    String nombreModulo = "Cuenta";

    /**
     * Passes four strings in order: list type code, the idUsuario filter, the current user's id
     * and the day id. With no arguments, for example, both filters are "0".
     */
    private void cargarLista() {
        ContactRecord session = app3.getCurrentUser();
        DataLoadTask task = new DataLoadTask();
        task.execute(String.valueOf(ListType.ListaDeCuentas.getCode()), String.valueOf(idUsuario), String.valueOf(session.getId()), String.valueOf(idDia));
    }

    private BroadcastReceiver receptorRefresco = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cargarLista();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(receptorRefresco);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the edit or detail screen refreshes the list
        // even without a broadcast.
        cargarLista();
        context.registerReceiver(receptorRefresco, new IntentFilter("brcModuloRefrescaLista"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TAG = ListaCuentasFragment.class.getSimpleName();
        appPedidos.currentMethod = TAG + ".onCreateView";
        ((frmMasterPage) getActivity()).nombreActividadCard.setVisibility(View.GONE);

        setHasOptionsMenu(true);
        // context is set here, before onResume uses it to register the receiver.
        context = getContext();
        app3 = (appPedidos) context.getApplicationContext();

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("idDia")) {
                idDia = bundle.getInt("idDia");
                // "idu" is read only together with "idDia"; if it is missing, Bundle.getInt
                // returns 0.
                idUsuario = bundle.getInt("idu");
            }
        }
        if (bundle != null) {
            // A missing key keeps the "Cuenta" default.
            nombreModulo = bundle.getString("nombreModulo", nombreModulo);
        }
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactRecord session = app3.getCurrentUser();
                Intent intent = new Intent(context, frmCuentaEditActivity.class);
                intent.putExtra("idModulo", Section.Cuentas.getCode());
                intent.putExtra("nombreModulo", nombreModulo);
                intent.putExtra("subModulo", ScreenId.FrmCuentaEdit.getCode());
                // Passes "0" as the mobile id, where the detail fragment's edit item passes an
                // existing account's id.
                intent.putExtra("idMovil", "0");
                intent.putExtra("idu", session.getId());
                intent.putExtra("ide", session.getType());
                startActivity(intent);
            }
        });
        AppComponents.theme.applyModuleTitle(view, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final SearchView searchView = MscUtils.setupSearchMenu(menu, inflater);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // filter is inherited from MasterListFragment and is checked for null. Each
                // keystroke refilters the list, while submitting only clears focus.
                if (filter != null) {
                    filter.filter(newText);
                }
                return false;
            }
        });
    }

    @Override
    public void onAction(Object object) {
        AccountModel cuenta = (AccountModel) object;
        DetalleCuentaFragment detalleCuentaFragment = new DetalleCuentaFragment();

        Bundle bundle = new Bundle();
        // These keys match what DetalleCuentaFragment reads: the parcel supplies the mobile id it
        // looks up, and nombreModulo is carried on to the edit screen.
        bundle.putParcelable("cuentaModel", cuenta);
        bundle.putString("nombreModulo", nombreModulo);

        detalleCuentaFragment.setArguments(bundle);

        AppComponents.dialogs.replaceFragment(detalleCuentaFragment, false, (AppCompatActivity) getActivity());

    }
}
