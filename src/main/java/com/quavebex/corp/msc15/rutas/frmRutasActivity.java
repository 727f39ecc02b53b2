/*
 * Hosts the route list. After the master page is built, it hides the add button and shows a
 * RouteListFragment that receives the launching intent's extras, such as "idu" and "nomc", as its
 * arguments.
 */
package com.quavebex.corp.msc15.rutas;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.rutas.fragments.RouteListFragment;

import corp.msc.pro.R;

public class frmRutasActivity extends frmMasterPage {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Routes cannot be added here either: the page's own "+" has no use.
		findViewById(R.id.llAgregar).setVisibility(View.GONE);

		appPedidos app = (appPedidos) getApplicationContext();

		Bundle bundle = getIntent().getExtras();

		Fragment f = new RouteListFragment();
		f.setArguments(bundle);
		AppComponents.dialogs.replaceFragment(f, true, this);
	}
}
