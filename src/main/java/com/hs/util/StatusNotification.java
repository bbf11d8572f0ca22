/*
 * Builds and posts a status-bar notification from values fixed at construction, plus an optional
 * vibration pattern. Calling show again reposts it under the same id.
 */
package com.hs.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mirono.R;

/**
 * A status-bar notification with the app's name as title; a tap starts the given intent. A later
 * notification with the same id replaces it.
 */
public class StatusNotification {

	private Context context;
	private String message;
	private Intent intent;
	private int id;
	/**
	 * Stays null until setVibration is called, and is passed to setVibrate unchanged.
	 */
	private long[] vibration;

	public StatusNotification(Context context, String message, Intent intent, int id) {
		this.context = context;
		this.message = message;
		this.intent = intent;
		this.id = id;
	}

	public void setVibration(long[] pattern) {
		vibration = pattern;
	}

	public void show() {
		// The notification id is also the PendingIntent request code, so each id keeps its own
		// pending intent. FLAG_UPDATE_CURRENT refreshes that intent's extras when the same id is
		// shown again. setAutoCancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.app_name))
				.setContentText(message).setTicker(message).setAutoCancel(true).setVibrate(vibration)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
}
