/*
 * Retry handler: each click executes a new SplashLoadTask instance on the outer frmSplash, so
 * repeated taps start repeated loads.
 */
package com.quavebex.corp.orders;

import android.view.View;

class SplashRetryClickListener implements View.OnClickListener {
    final frmSplash.SplashLoadTask owner;

    SplashRetryClickListener(frmSplash.SplashLoadTask task) {
        owner = task;
    }

    @Override
    public void onClick(View view) {
        owner.outer.new SplashLoadTask().execute(new String[0]);
    }
}
