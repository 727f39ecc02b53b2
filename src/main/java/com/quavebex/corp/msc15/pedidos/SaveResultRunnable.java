/*
 * Runs after a save finishes, on the thread whose Handler posted it. It closes the save task's
 * progress dialog if it is still showing. An empty message means success, so it shows a stored
 * confirmation and closes the activity; any other text goes into a snackbar over the activity's
 * pager.
 */
package com.quavebex.corp.msc15.pedidos;

import com.quavebex.corp.orders.AppComponents;

class SaveResultRunnable implements Runnable {
    final String message;
    final frmPedido.SaveTask saveTask;

    SaveResultRunnable(frmPedido.SaveTask d_,
                       String s) {
        saveTask = d_;
        message = s;
    }

    public void run() {
        if (saveTask.progressDialog.isShowing()) {
            saveTask.progressDialog.dismiss();
        }
        frmPedido owner = saveTask.getOwner();
        // Non-empty text is the exception caught by doInBackground, so the form stays open for
        // correction.
        if (message.length() > 0) {
            AppComponents.dialogs.showSnackbar(
                    message,
                    owner,
                    owner.viewPager
            );
        } else {
            AppComponents.dialogs.showMsgboxInflater(
                    new StringBuilder().append(owner.tituloModulo).append(" Almacenado").toString(),
                    owner,
                    owner.getLayoutInflater()
            );
            owner.finish();
        }
    }
}
