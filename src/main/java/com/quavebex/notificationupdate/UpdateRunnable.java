/*
 * Runs on the worker thread started by UpdatePlayStoreReceiver.
 */
package com.quavebex.notificationupdate;

import android.content.Context;

import com.quavebex.corp.orders.SyncRunner;

class UpdateRunnable implements Runnable {

    final UpdatePlayStoreReceiver receiver;
    final SyncRunner syncTask;
    final Context context;
    final int notificationId;

    UpdateRunnable(UpdatePlayStoreReceiver receiver, SyncRunner syncTask, Context context, int notificationId) {
        this.receiver = receiver;
        this.syncTask = syncTask;
        this.context = context;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        // Order matters here: the progress notification is removed only after runAll returns, and
        // then the store opens. If runAll throws, neither of those later steps runs.
        syncTask.runAll();
        receiver.cancelNotification(context, notificationId);
        receiver.openPlayStore(context);
    }
}
