/*
 * Opens the monitoring screen inside the shared master page layout. It hides the page's header
 * card and add button, then shows a MonitoreoFragment that gets this activity's intent extras as
 * its arguments. Selection callbacks are accepted but do nothing.
 */
package com.quavebex.corp.msc15.monitoreo;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.master.callback.SelectionListener;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.monitoreo.fragment.MonitoreoFragment;

import corp.msc.pro.R;

public class MonitoreoActivity extends frmMasterPage implements SelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen hides the header card and the add button.
        this.nombreActividadCard.setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.llAgregar)).setVisibility(View.GONE);

        Bundle currentExtra = getIntent().getExtras();
        Fragment currentFragmentInDisplay = null;
        currentFragmentInDisplay = new MonitoreoFragment();
        // getExtras returns null when the intent carries no extras, and in that case the fragment
        // gets null arguments.
        currentFragmentInDisplay.setArguments(currentExtra);
        AppComponents.dialogs.replaceFragment(currentFragmentInDisplay, true, this);
    }

    @Override
    public void onSelect(Object obj) {

    }
}
