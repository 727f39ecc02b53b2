package com.quavebex.corp.orders;

import android.view.View;

class SyncStartClickListener implements View.OnClickListener {
    final com.quavebex.corp.orders.SyncTask task;

    SyncStartClickListener(com.quavebex.corp.orders.SyncTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        // Each click starts a new SyncTask on the outer instance, without arguments.
        this.task.this$0.new SyncTask(null).execute(new String[0]);
    }
}
