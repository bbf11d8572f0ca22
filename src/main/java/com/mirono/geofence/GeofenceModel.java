/*
 * Plain holder for a Geofence, a device Location and a LocationModel. All fields start null and
 * are filled in by callers.
 */
package com.mirono.geofence;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.mirono.api.model.LocationModel;

/**
 * The check-out fence of a check-in, with the device fix at check-in and the site.
 */
public class GeofenceModel {
	public Geofence geofence;
	public Location location;
	public LocationModel locationModel;
}
