/*
 * Posts a reminder notification each time this receiver gets a broadcast; tapping it opens
 * MainActivity and dismisses it.
 */
package com.sytabex.breathometerapp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Broadcast receiver to create system tray with reminder message 
 *
 */
public class BlowTestAlarmReciver extends BroadcastReceiver {
	
	
    /**
     * Notification.Builder.build() needs API 16, so this annotation only silences the lint API
     * check and adds no runtime guard.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onReceive(Context context, Intent intent) {
		// With request code 0 and no flags, repeated broadcasts match and reuse the same
		// PendingIntent for MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, new Intent(context, MainActivity.class), 0);

	   // Posting with the fixed notification id 0 makes each new reminder replace the previous one
	   // instead of stacking.
	   NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
       Notification notification = new Notification.Builder(context)
       .setContentIntent(contentIntent)
       .setContentTitle(context.getText(R.string.sytabex))
       .setContentText("Time to test")
       .setSmallIcon(R.drawable.device_icon_connected)
       .setWhen(System.currentTimeMillis())
       .setAutoCancel(true)
       .build();
		// Display the notification
		mNM.notify(0, notification);
	}

}
