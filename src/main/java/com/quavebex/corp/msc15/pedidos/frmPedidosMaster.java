/*
 * Picks the fragment from the ID_FRAGMENT extra: 100 gives PedidosFragment and 200 gives
 * CarteraFragment, and the whole launch bundle becomes its arguments. Any other value leaves only
 * the base master page.
 */
package com.quavebex.corp.msc15.pedidos;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.pedidos.detalle.CarteraFragment;
import com.quavebex.corp.msc15.pedidos.detalle.PedidosFragment;

public class frmPedidosMaster extends frmMasterPage {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPedidos app = (appPedidos) getApplicationContext();

        Fragment fragment = null;
        Bundle bundle = getIntent().getExtras();
        // getExtras must be non-null; a missing ID_FRAGMENT reads as 0, which matches no case.
        int IdCat = bundle.getInt("ID_FRAGMENT");

        switch (IdCat) {
            case 100:
                fragment = new PedidosFragment();
                break;
            case 200:
                fragment = new CarteraFragment();
                break;
        }

        if (fragment != null) {
            fragment.setArguments(bundle);
            AppComponents.dialogs.replaceFragment(fragment, true, frmPedidosMaster.this);
        }
    }
}
