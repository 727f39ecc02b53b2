/*
 * Handles the cancel button of the fragment's confirmation dialog: logs a confirmation_cancel
 * event tagged with module_id dynamics_forms, then dismisses the dialog.
 */
package com.quavebex.encuestasV2.dialogs;

import android.os.Bundle;
import android.view.View;

import com.quavebex.corp.orders.appPedidos;

class CancelClickListener implements View.OnClickListener {

    final FormListFragment fragment;

    CancelClickListener(FormListFragment formListFragment) {
        fragment = formListFragment;
    }

    @Override
    public void onClick(View view) {
        try {
            // A new Bundle replaces the fragment's shared analyticsParams on each click, so keys
            // from earlier events are not carried over.
            fragment.analyticsParams = new Bundle();
            fragment.analyticsParams.putString("module_id", "dynamics_forms");
            fragment.analyticsLogger.logEvent(fragment.getContext(), "confirmation_cancel", fragment.analyticsParams);
            fragment.dialog.dismiss();
        } catch(Exception e) {
            // If logging or dismissing throws, the dialog may stay open; only
            // appPedidos.currentMethod is set, to tracePrefix plus a fixed method label.
            appPedidos.currentMethod = (new StringBuilder()).append(fragment.tracePrefix).append("editConfiguration()").toString();
        }
    }
}
