/*
 * A click handler that closes the AlertDialog passed in at construction whenever the clicked view
 * fires.
 */
package com.quavebex.corp.orders;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
    final AlertDialog dialog;

    DismissDialogClickListener(frmTareaInfo activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
