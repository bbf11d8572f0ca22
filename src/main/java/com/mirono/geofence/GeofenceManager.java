/*
 * Stores the current fence's request id in a private preferences file named "geofence". The static
 * get reads any key from that file without an instance.
 */
package com.mirono.geofence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the check-out fence of the current check-in. Its request id, the check-in id, is stored
 * under "check_in_id" until the fence is removed, so that signing out can check out.
 */
public class GeofenceManager {

	private Context context;

	private GeofenceManager(Context context) {
		// Keeps only the application context.
		this.context = context.getApplicationContext();
	}

	public static GeofenceManager getInstance(Context context) {
		// Returns a new manager on every call; managers share state only through the preferences
		// file.
		return new GeofenceManager(context);
	}

	public static String get(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public void addGeofence(GeofenceModel model) {
		// Only the request id is stored, and a second add overwrites the first.
		prefs(context).edit().putString("check_in_id", model.geofence.getRequestId()).commit();
	}

	public void removeGeofence(String checkInId) {
		prefs(context).edit().remove("check_in_id").commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("geofence", Context.MODE_PRIVATE);
	}
}
