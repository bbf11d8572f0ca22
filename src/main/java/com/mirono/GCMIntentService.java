package com.mirono;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.mirono.tabs.HomeTabActivity;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	public static final String TAG = "GCMIntentService";

	private static final int REQUEST_CODE = 100;

	@Override
	protected void onError(Context context, String regId)
	{
		Log.e(TAG, "onError() : regId = " + regId);
	}

	@Override
	protected void onMessage(Context context, Intent data)
	{
		try
		{
			Log.i(TAG, "onMessage() : received new message");

			String message = data.getStringExtra("message");

			/****************** local notification ******************/

			/* construct message */
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.app_name)).setContentText(message);

			/* notification touched action */
			Intent resultIntent = new Intent(this, LoginActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The stack builder object will contain an artificial back stack
			// for the started Activity.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(HomeTabActivity.class);
			// Adds the Intent that starts the Activity to the top of the
			// stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setTicker(context.getString(R.string.app_name));
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = mBuilder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.icon = R.drawable.app_icon;
			int id = (int) System.currentTimeMillis();
			mNotificationManager.notify(id, notification);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context context, String regId)
	{
		Log.i(TAG, "onRegistered() : regId = " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId)
	{
		Log.i(TAG, "onUnegistered() : regId = " + regId);
	}

	@Override
	protected String[] getSenderIds(Context context)
	{
		return new String[]
		{ context.getResources().getString(R.string.GCM_sender_id) };
	}

	// control the retry mechanism if the GCM intent service fails to register
	// due to Android framework error such as AccountManager timeouts
	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return super.onRecoverableError(context, errorId);
	}

}
