/*
 * Dialog button handler that runs the host MenuBuilder's syncWithProgress first and only then
 * dismisses the clicked dialog, whichever button index arrives.
 */
package com.quavebex.corp.msc15.modulemenu;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MenuBuilder host;

    ConfirmDialogListener(MenuBuilder menuBuilder) {
        this.host = menuBuilder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.host.syncWithProgress();
        dialogInterface.dismiss();
    }
}
