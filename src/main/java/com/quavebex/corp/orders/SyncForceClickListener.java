package com.quavebex.corp.orders;

import android.view.View;

class SyncForceClickListener implements View.OnClickListener {
    final com.quavebex.corp.orders.SyncTask task;

    SyncForceClickListener(com.quavebex.corp.orders.SyncTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        // Set first so the flag is already true when finishAndNavigate runs.
        this.task.this$0.closeRequested = true;
        this.task.finishAndNavigate();
    }
}
