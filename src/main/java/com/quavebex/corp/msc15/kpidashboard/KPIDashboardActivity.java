/*
 * Hosts the KPI dashboard screen. On creation it hides two inherited header areas and shows a
 * MenuDashboardFragment, which receives this activity's intent extras as its arguments.
 */
package com.quavebex.corp.msc15.kpidashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.kpidashboard.fragment.MenuDashboardFragment;
import com.quavebex.corp.msc15.master.callback.SelectionListener;
import com.quavebex.corp.msc15.master.frmMasterPage;

import corp.msc.pro.R;

public class KPIDashboardActivity extends frmMasterPage
        implements SelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the header card and the llAgregar layout, so neither shows with the dashboard.
        nombreActividadCard.setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.llAgregar)).setVisibility(View.GONE);

        // getExtras returns null when the launching intent carried no extras, and the fragment
        // then gets null arguments.
        Bundle bundle = getIntent().getExtras();
        MenuDashboardFragment menuFragment = new MenuDashboardFragment();
        menuFragment.setArguments(bundle);

        AppComponents.dialogs.replaceFragment(menuFragment, true, this);
    }

    @Override
    public void onSelect(Object item) {

    }
}
