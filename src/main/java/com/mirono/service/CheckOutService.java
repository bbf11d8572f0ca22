/*
 * Runs as a foreground service that checks the user out automatically after they leave a site.
 * onStartCommand reads the check-in id and LocationModel from the intent, posts an ongoing
 * notification and starts GPS-only tracking. Each onUpdate compares the distance to the site with
 * its check-out boundary. Once outside, checkout runs a CheckOutTask, shows a vibrating notice,
 * clears the nearby-notified flag and stops the service. onDestroy then stops tracking and cancels
 * the notification.
 */
package com.mirono.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mirono.R;
import com.mirono.SiteAlertActivity;
import com.mirono.api.model.LocationModel;
import com.mirono.geofence.GeofenceManager;
import com.mirono.helper.GpsTracker;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.task.CheckOutTask;
import com.mirono.util.CALogger;
import com.hs.util.GeoUtils;
import com.hs.util.StatusNotification;

public class CheckOutService extends Service implements GpsTracker.GpsListener {

	public static final int ONGOING_NOTIFICATION_ID = 83199;

	private final GpsTracker tracker = new GpsTracker(true);
	private String check_in_id;
	private LocationModel location;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.tracker.setUseOnlyGps(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The location must be read before markForeground, which uses location.name.
		// START_REDELIVER_INTENT has the system hand this same intent back after a restart, which
		// restores both fields.
		this.check_in_id = intent.getStringExtra("check_in_id");
		this.location = ((LocationModel) intent.getExtras().get(
				"location"));
		markForeground();
		this.tracker.track(this, this);
		return START_REDELIVER_INTENT;
	}

	private void markForeground() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("You are checked in to " + this.location.name);
		mBuilder.setTicker("Checked in to " + this.location.name);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(HomeTabActivity.class);
		stackBuilder.addNextIntent(getSiteIntent());
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				ONGOING_NOTIFICATION_ID, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();
		// Assigning flags replaces the builder's flags with ONGOING_EVENT alone; startForeground
		// then ties the notification to this service.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.icon = R.drawable.app_icon;
		startForeground(ONGOING_NOTIFICATION_ID, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.tracker.stopTracking();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(ONGOING_NOTIFICATION_ID);
	}

	@Override
	public void onUpdate(Location gps) {
		try {
			// The distance is scaled by 1000 before being compared with the boundary in meters.
			// For example, 0.25 gives 250, which with a boundary of 200 triggers checkout.
			double meters = 1000.0D * GeoUtils.getDistance(gps.getLatitude(),
					gps.getLongitude(), this.location.getLatitude(),
					this.location.getLongitude());
			if (meters > this.location.getCheck_out_boundary()) {
				checkout();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void notFound() {
	}
	
	private void checkout() {
		// onSuccess sets check_in_id to null, after which checkout does nothing.
		if (this.check_in_id != null) {
			new CheckOutTask(this, null, null, true){
				@Override
				public void onSuccess(String check_out_id) {
					CALogger
					.getInstance(CheckOutService.this.getApplicationContext())
					.print("auto-checkout done; check_out_id=" + check_out_id, true);
					GeofenceManager gm = GeofenceManager.getInstance(mContext);
					gm.removeGeofence(check_in_id);
					check_in_id = null;
				}
			}.execute(new String[] {this.check_in_id,
					"you left " + this.location.name + ", so auto-checked out" });
			StatusNotification notify = new StatusNotification(this,
					"You left " + this.location.name + ", so checked out",
					getSiteIntent(), this.location.getLocationId());
			notify.setVibration(new long[] { 500L, 1500L, 500L, 1500L });
			notify.show();
			try {
				// Clearing the notified flag for this site lets NearByService alert about it
				// again. Any failure here is ignored so that stopSelf still runs.
				NearByService.setNotified(this, this.location.location_id,
						false);
			} catch (Exception ex) {
			}
			stopSelf();
		}
	}

	private Intent getSiteIntent() {
		Intent i = new Intent(this, SiteAlertActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("location", this.location);
		return i;
	}
}
