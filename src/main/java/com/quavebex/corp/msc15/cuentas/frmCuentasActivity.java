package com.quavebex.corp.msc15.cuentas;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.cuentas.fragments.ListaCuentasFragment;
import com.quavebex.corp.msc15.master.frmMasterPage;

public class frmCuentasActivity extends frmMasterPage {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmCuentasActivity.onCreate";
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        // The intent extras are handed to the fragment's j before showFragment displays it.
        // The list brings its own "+"; the page's one, left over the detail, has no action here.
        findViewById(corp.msc.pro.R.id.llAgregar).setVisibility(View.GONE);
        Fragment fragment = new ListaCuentasFragment();
        fragment.setArguments(extras);
        AppComponents.dialogs.replaceFragment(fragment, true, this);
        AppComponents.dialogs.applyTheme((Activity) this);
    }
}
