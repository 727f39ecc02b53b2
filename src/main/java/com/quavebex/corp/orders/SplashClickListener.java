/*
 * A click forwards to the task's finalizarCarga, and the clicked view itself is ignored.
 */
package com.quavebex.corp.orders;

import android.view.View;

class SplashClickListener implements View.OnClickListener {
    final frmSplash.SplashLoadTask owner;

    SplashClickListener(frmSplash.SplashLoadTask task) {
        owner = task;
    }

    @Override
    public void onClick(View view) {
        owner.finalizarCarga();
    }
}
