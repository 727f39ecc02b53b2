/*
 * Master-page activity that hosts the form list. After the base onCreate, it hands the launching
 * intent's extras, unchanged and possibly null, to a new FormListFragment as its arguments. It
 * then asks the shared dialogs helper to put that fragment in place with the true flag.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.encuestasV2.dialogs.FormListFragment;

public class frmEncuestasActivity extends frmMasterPage {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        appPedidos.currentMethod = "frmEncuestasActivity.onCreate";
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        Fragment fragment = new FormListFragment();
        fragment.setArguments(extras);

        AppComponents.dialogs.replaceFragment(fragment, true, this);
    }
}
