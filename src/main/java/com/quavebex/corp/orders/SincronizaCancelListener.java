/*
 * When the sync progress dialog is cancelled before the outer frmSincroniza has started syncing,
 * dismisses its dialog pd and launches a fresh SyncTask. Once syncing has started, cancelling does
 * nothing.
 */
package com.quavebex.corp.orders;

import android.content.DialogInterface;

class SincronizaCancelListener implements DialogInterface.OnCancelListener {
    final frmSincroniza.SyncTask owner;

    SincronizaCancelListener(frmSincroniza.SyncTask task) {
        owner = task;
    }

    @Override
    public void onCancel(DialogInterface di) {
        if (!owner.outer.isStarted) {
            owner.outer.pd.dismiss();
            owner.outer.new SyncTask().execute(new String[0]);
        }
    }
}
