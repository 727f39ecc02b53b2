/*
 * Handles a tap on the update reminder. When online, it swaps the reminder for an ongoing progress
 * notification and runs a full sync on a background thread. After the sync, UpdateRunnable removes
 * the notification and opens the app's store page. When offline, it only shows a toast and leaves
 * the reminder in place.
 */
package com.quavebex.notificationupdate;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.SyncRunner;

import corp.msc.pro.R;

public class UpdatePlayStoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(context == null) return;
        if(intent == null) return;
        Bundle extras = intent.getExtras();
        int notificationId = 0;
        if (extras != null) {
            // A missing _id reads as 0, which skips the progress notification, though the sync
            // still runs.
            notificationId = extras.getInt("_id");
        }
        if (!AppComponents.dialogs.isOnline(context.getApplicationContext()))
            Toast.makeText(context, "Sin conexi\u00f3n a internet", Toast.LENGTH_LONG).show();
        else {
            if (notificationId != 0) {
                // A max and progress of 0 with indeterminate set to true show a bar with no
                // percentage. setOngoing keeps the notification from being swiped away during the
                // sync.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, "com.quavebex.corp.msc15.UpdateChannelId")
                                .setContentTitle((CharSequence) context.getString(R.string.sincronizando))
                                .setContentText((CharSequence) context.getString(R.string.sincronizando_message))
                                .setSmallIcon(R.drawable.logo_not_small)
                                .setPriority(1)
                                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.color_app, null))
                                .setOngoing(true)
                                .setProgress(0, 0, true);
                UpdateNotifier.launchNotification(context, notificationId, mBuilder.build());
            }
            final SyncRunner syncTask = new SyncRunner(context.getApplicationContext());
            final int finalNotificationId = notificationId;
            // onReceive runs on the main thread, so the sync runs on its own thread. The runnable
            // keeps the receiver and its context for the cancel and store launch that follow.
            new Thread(new UpdateRunnable(this, syncTask, context, finalNotificationId)).start();
        }
    }

    /**
     * Any failure to start the store activity, such as no installed app being able to view the
     * link, is logged and swallowed.
     */
    final void openPlayStore(Context context) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=corp.msc.pro"));
            // A receiver's context starts an activity only as a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }catch (Exception ex){
            Timber.e(ex);
            ex.printStackTrace();
        }
    }



     /**
      * Matches UpdateNotifier.cancelNotification; UpdateRunnable calls it once the sync returns.
      */
     final void cancelNotification(Context context, int notificationId) {
        Timber.d("UpdateNotifier.cancelNotification", new Object[0]);
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
