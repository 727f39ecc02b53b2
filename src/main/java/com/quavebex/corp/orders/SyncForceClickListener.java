/*
 * Click handler that ends the sync task it was given by calling finalizar on it.
 */
package com.quavebex.corp.orders;

import android.view.View;

class SyncForceClickListener implements View.OnClickListener {
    final frmSincroniza.SyncTask task;

    SyncForceClickListener(frmSincroniza.SyncTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        this.task.finalizar();
    }
}
