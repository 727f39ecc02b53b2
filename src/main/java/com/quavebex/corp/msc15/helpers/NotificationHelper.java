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

import com.quavebex.corp.orders.AppSettings;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

/**
 * Builds and posts notifications for one Section. Each instance gets its own id and its own
 * channel.
 */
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
		// The cast to int comes before the %, so the id can be negative. Two instances created in
		// the same millisecond for the same section share an id.
		notificationId = (int) System.currentTimeMillis() % Integer.MAX_VALUE
			+ category.getCode();
		ongoing = false;
		vibrate = false;
		playSound = false;
		highPriority = false;
		// The channel id follows the notification id, so every instance registers a separate
		// channel from API 26.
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

	private androidx.core.app.g_2
		buildNotification(Context context, String contentTitle, String contentText, PendingIntent pendingIntent)
	{
		androidx.core.app.g_2 builder = null;
		builder = new androidx.core.app.g_2(context, channelId);

		// Set Title
		builder.b((CharSequence) contentTitle);

		// Set Text
		builder.a((CharSequence) contentText);

		// Set theme color
		builder.a(AppSettings.dialogs.getThemeColor(context));
		builder.a(true);

		if (ongoing) {
			// Set Ongoing Notification
			builder.d(true);
			builder.a(false);
			
			// Add a Delete intent
			builder.b(PendingIntent.getBroadcast(context, 1000, new Intent("MSC_NOTIFICATION_DELETED"), 0));
		}

		builder.c(2);

		// Set Icon
		int small = R.drawable.logo_not_small;
		String title = category.toString();
		int normal = R.drawable.logo;
		int large = R.drawable.logo;
		// The section at ordinal 27 gets its own title and icons. Reordering Section changes which
		// one matches.
		if (category.ordinal() == 27) {
			title = "Geocercas";
			normal = R.drawable.geofence_normal;
			small = R.drawable.geofence_small;
			large = R.drawable.geofence_large;
		}
		// From API 21 a small icon plus a decoded large bitmap are set; older versions get only
		// the normal drawable.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			builder.b(title);
			builder.d(small);
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), large);
			builder.a(icon);
		} else {
			builder.d(normal);
		}

		// Intent opened when the notification is tapped
		if (pendingIntent != null) {
			builder.a(pendingIntent);
		}

		return builder;
	}

    public void show(Context context, String contentTitle, String contentText, PendingIntent pendingIntent) {
		if (Debug.isDebuggerConnected()) Debug.waitForDebugger();

		// Create NotificationChanel
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel is named after contentTitle and has no sound. From API 26 the channel's
			// settings govern the notification.
			NotificationChannel channel = new NotificationChannel(channelId, contentTitle,
				NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(contentTitle);
			channel.setSound(null, null);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

        // Obtain Notification Builder
		androidx.core.app.g_2 builder =
			buildNotification(context, AppSettings.dialogs.getSectionTitle(context, category), contentText, pendingIntent);

		// Notification Builder Options
		if (vibrate) {
			final long[] vibrate = {1000};
			builder.a(vibrate);
		}
		if (playSound) {
			Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
			builder.a(notification);
		}
		if (highPriority) {
			builder.b(4);
		}

		// Specify the 'big view' content to display the long event description
		// that may not fit the normal content text.
		androidx.core.app.g_2 notBuilder =
			buildNotification(context, AppSettings.dialogs.getSectionTitle(context, category), contentText, null);
		androidx.core.app.f_2 bigTextStyle = new androidx.core.app.f_2();
		bigTextStyle.a(contentText);
		bigTextStyle.b(contentTitle);
		builder.a(bigTextStyle);

		notBuilder.a(new androidx.core.app.h_2());
		notBuilder.b(true);

		// Get NotificationManager
		boolean doNotify = true;
		// An ongoing notification shown from a Service goes through startForeground instead of
		// notify. From API 24 a second call posts notBuilder's notification under the section
		// code.
		if (ongoing) {
			if (context instanceof Service) {
				doNotify = false;
				Service service = (Service)context;
				service.startForeground(notificationId, builder.a());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					service.startForeground(category.getCode(), notBuilder.a());
				}
			}
		}
		// From API 24 notBuilder's notification always uses the section code. Later shows for the
		// same section replace it, while the main id differs per instance.
		if (doNotify) {
			androidx.core.app.l_2 mNotificationManager =
				androidx.core.app.l_2.a(context);
			// Build the notification and issues it with notification manager.
			mNotificationManager.a(notificationId, builder.a());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				mNotificationManager.a(category.getCode(), notBuilder.a());
			}
		}
	}
}
