package com.quavebex.corp.msc15.modulemenu;

import android.content.DialogInterface;

/**
 * Dialog button handler that closes the clicked dialog and does nothing else, whatever button
 * index it receives.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    DismissDialogListener(MenuBuilder menuBuilder) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
