package com.quavebex.corp.orders;

import android.view.View;

class SplashRetryClickListener implements View.OnClickListener {
    final SplashLoadTask owner;

    SplashRetryClickListener(SplashLoadTask task) {
        owner = task;
    }

    @Override
    public void onClick(View view) {
        owner.outer.new SplashLoadTask().execute(new String[0]);
    }
}
