package com.quavebex.corp.orders;

import android.view.View;

class SplashClickListener implements View.OnClickListener {
    final SplashLoadTask owner;

    SplashClickListener(SplashLoadTask task) {
        owner = task;
    }

    @Override
    public void onClick(View view) {
        owner.routeAfterLoad();
    }
}
