/*
 * Posts a notification for a Section, plus a group summary for that Section on API 24 and up. Each
 * instance fixes its notification id, channel id and flags at construction, so repeated show calls
 * on one instance replace the same notification. show creates the channel on API 26 and up and
 * builds the detailed notification and the summary with buildNotification. It then posts both
 * through startForeground when ongoing and called from a Service, or through
 * NotificationManagerCompat otherwise.
 */
package com.quavebex.corp.msc15.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

public class NotificationHelper {

	private final int notificationId;
	private final Section category;
	private final boolean ongoing;
	private final boolean vibrate;
	private final boolean playSound;
	private final boolean highPriority;
	private final String channelId;

	public NotificationHelper() {
		category = Section.DatosEmpresa;
		// The cast binds before %, so the id is the low 32 bits of the clock, possibly negative,
		// plus the category code; channelId derives from it, giving each instance its own channel.
		notificationId = (int) System.currentTimeMillis() % Integer.MAX_VALUE
			+ category.getCode();
		ongoing = false;
		vibrate = false;
		playSound = false;
		highPriority = false;
		channelId = "msc_notif_chanel" + notificationId;
	}
	
	public NotificationHelper(Section category, boolean ongoing, boolean vibrate, boolean playSound, boolean highPriority) {
		this.category = category;
		notificationId = (int) System.currentTimeMillis() % Integer.MAX_VALUE
			+ category.getCode();
		this.ongoing = ongoing;
		this.vibrate = vibrate;
		this.playSound = playSound;
		this.highPriority = highPriority;
		channelId = "msc_notif_chanel" + notificationId;
	}

	private NotificationCompat.Builder
		buildNotification(Context context, String contentTitle, String contentText, PendingIntent pendingIntent)
	{
		NotificationCompat.Builder builder = null;
		builder = new NotificationCompat.Builder(context, channelId);

		// Set Title
		builder.setContentTitle((CharSequence) contentTitle);

		// Set Text
		builder.setContentText((CharSequence) contentText);

		// Set theme color
		builder.setColor(AppComponents.dialogs.getAppColor(context));
		builder.setAutoCancel(true);

		if (ongoing) {
			// Set Ongoing Notification
			builder.setOngoing(true);
			// For ongoing notifications the auto-cancel set above is turned off, so a tap does not
			// dismiss them; dismissal fires the MSC_NOTIFICATION_DELETED broadcast.
			builder.setAutoCancel(false);
			
			// Add a Delete intent
			builder.setDeleteIntent(PendingIntent.getBroadcast(context, 1000, new Intent("MSC_NOTIFICATION_DELETED"), 0));
		}

		// 2 is the value of NotificationCompat.PRIORITY_MAX, set on every notification regardless
		// of highPriority.
		builder.setPriority(2);

		// Set Icon
		int small = R.drawable.logo_not_small;
		String title = category.toString();
		int normal = R.drawable.logo;
		int large = R.drawable.logo;
		// Only the Section constant at ordinal 27 switches to the Geocercas group and geofence
		// icons; reordering the Section enum changes which constant matches.
		if (category.ordinal() == 27) {
			title = "Geocercas";
			normal = R.drawable.geofence_normal;
			small = R.drawable.geofence_small;
			large = R.drawable.geofence_large;
		}
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// The group key is the title, so every notification of one category lands in one group
			// with the summary posted below.
			builder.setGroup(title);
			builder.setSmallIcon(small);
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), large);
			builder.setLargeIcon(icon);
		} else {
			builder.setSmallIcon(normal);
		}

		// Intent opened when the notification is tapped
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}

		return builder;
	}

    public void show(Context context, String contentTitle, String contentText, PendingIntent pendingIntent) {
		if (Debug.isDebuggerConnected()) Debug.waitForDebugger();

		// Create NotificationChanel
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel is named after contentTitle and has no sound unless playSound is set.
			// From API 26 the channel's settings govern the notification.
			NotificationChannel channel = new NotificationChannel(channelId, contentTitle,
				NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(contentTitle);
			if (!playSound) {
				// A channel's sound and vibration cannot be changed once it exists, so these flags
				// take effect only on the first show for this channelId.
				channel.setSound(null, null);
			}
			channel.enableVibration(vibrate);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

        // Obtain Notification Builder
		NotificationCompat.Builder builder =
			buildNotification(context, AppComponents.dialogs.getModuleName(context, category), contentText, pendingIntent);

		// Notification Builder Options
		if (vibrate) {
			final long[] vibrate = {0, 1000};
			builder.setVibrate(vibrate);
		}
		if (playSound) {
			Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
			builder.setSound(notification);
		}
		if (highPriority) {
			// 4 is the value of DEFAULT_LIGHTS, so highPriority only adds the default light here.
			builder.setDefaults(4);
		}

		// Specify the 'big view' content to display the long event description
		// that may not fit the normal content text.
		NotificationCompat.Builder notBuilder =
			buildNotification(context, AppComponents.dialogs.getModuleName(context, category), contentText, null);
		// The expanded view shows the full contentText under contentTitle, while the collapsed
		// title is the module name.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(contentText);
		bigTextStyle.setBigContentTitle(contentTitle);
		builder.setStyle(bigTextStyle);

		notBuilder.setStyle(new NotificationCompat.InboxStyle());
		// The summary has no content intent and is posted under category.getCode(), so each show
		// replaces the single summary for that category.
		notBuilder.setGroupSummary(true);

		// Get NotificationManager
		boolean doNotify = true;
		if (ongoing) {
			// Only an ongoing show from a Service goes through startForeground; an ongoing show
			// from any other context is posted normally.
			if (context instanceof Service) {
				doNotify = false;
				Service service = (Service)context;
				service.startForeground(notificationId, builder.build());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					service.startForeground(category.getCode(), notBuilder.build());
				}
			}
		}
		if (doNotify) {
			NotificationManagerCompat mNotificationManager =
				NotificationManagerCompat.from(context);
			// Build the notification and issues it with notification manager.
			mNotificationManager.notify(notificationId, builder.build());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				mNotificationManager.notify(category.getCode(), notBuilder.build());
			}
		}
	}
}
