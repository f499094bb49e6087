/*
 * Shows a status-bar notification built from intent extras, either when this receiver gets a
 * broadcast or when BuildNotification is called directly; tapping the notification opens
 * OverrideActivity.
 */
package com.galvozo.overrideplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

	public static final String TITLE_ENUM = "title";
	public static final String BODY_ENUM = "body";
	public static final String ID_ENUM = "id";
	public static final String WHEN_ENUM = "when";

	public static final String DEFAULT_ICON = "app_icon";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BuildNotification(context, intent);
	}
	
	public static void BuildNotification(Context context, Intent intent)
	{
		String title = intent.getStringExtra(TITLE_ENUM);
		String body = intent.getStringExtra(BODY_ENUM);
		// A missing id defaults to 1 and a missing when defaults to 0. Posting with an id already
		// shown replaces that notification.
		int id = intent.getIntExtra(ID_ENUM, 1);
		long when = intent.getLongExtra(WHEN_ENUM, 0);
		
		Intent notificationIntent = new Intent(context, OverrideActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, and each post updates it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		Resources res = context.getResources();
		// The large icon is looked up at run time by the resource name app_icon, while the small
		// icon is a fixed resource.
		int iconId = res.getIdentifier(DEFAULT_ICON, "drawable", context.getPackageName());
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			    .setContentTitle(title)
			    .setContentText(body)
			    .setSmallIcon(R.drawable.android_notify_msg)
			    .setLargeIcon(icon)
			    .setAutoCancel(true)
			    .setOnlyAlertOnce(true)
			    .setContentIntent(pendingIntent)
			    .setWhen(when);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE );
		mNotificationManager.notify(id, mBuilder.build());
	}
}
