/*
 * Cancelling the splash dialog restarts loading by executing a new SplashLoadTask on the outer
 * frmSplash instance.
 */
package com.quavebex.corp.orders;

import android.content.DialogInterface;

class SplashCancelListener implements DialogInterface.OnCancelListener {
    final frmSplash.SplashLoadTask owner;

    SplashCancelListener(frmSplash.SplashLoadTask task) {
        owner = task;
    }

    @Override
    public void onCancel(DialogInterface di) {
        owner.outer.new SplashLoadTask().execute(new String[0]);
    }
}
