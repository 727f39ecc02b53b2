/*
 * Click listener that closes the AlertDialog it was built with, from whichever view it is attached
 * to.
 */
package com.quavebex.corp.msc15.helpers;

import android.app.AlertDialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {
    final AlertDialog dialog;

    DialogDismissListener(AppHelper appHelper, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
