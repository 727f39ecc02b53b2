/*
 * Click handler that starts a new SyncTask on the frmSincroniza that owns the stored task, running
 * it with no arguments.
 */
package com.quavebex.corp.orders;

import android.view.View;

class SyncStartClickListener implements View.OnClickListener {
    final frmSincroniza.SyncTask task;

    SyncStartClickListener(frmSincroniza.SyncTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        this.task.outer.new SyncTask().execute(new String[0]);
    }
}
