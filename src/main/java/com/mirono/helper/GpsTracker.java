/*
 * Obtains the device location from the GPS and network providers and passes each accepted fix to a
 * GpsListener on the thread that built the tracker. track() registers the two LocationListeners
 * and arms a 20-second Timer. The first live fix cancels that timer; if the timer fires first,
 * GetLastLocation falls back to the newest last-known fix or reports notFound. Every fix goes
 * through found(), which drops fixes older than the newest one seen. Unless keepTracking was set,
 * the first fix or the timer stops tracking, while geocode() separately turns coordinates into
 * address text on a worker thread.
 */
package com.mirono.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.mirono.util.CALogger;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GpsTracker {

    public static final String TAG = "GpsTracker";

    private LocationManager lm;
    private GpsListener listener;
    /**
     * Created on the constructing thread, so it posts to that thread's Looper; listener callbacks
     * from found() and the timer run there, which needs the tracker built on a thread that has a
     * Looper, such as the main thread.
     */
    private final Handler handler = new Handler();
    private boolean isKeepTracking = false;
    private boolean isGpsEnabled = false;
    private boolean isNetworkEnabled = false;
    private Location location = null;
    private Timer mTimer;
    /**
     * Timestamp in ms of the newest accepted fix; starting at 0 lets the first fix through.
     */
    private long time = 0;
    private boolean isTracking = false;
    private boolean isUseOnlyGps = false;

    /**
     * Receives live GPS fixes; a fix here cancels the 20 s fallback timer, so GetLastLocation does
     * not run for this track() call.
     */
    private LocationListener locationListenerGps = new LocationListener() {
	public void onLocationChanged(Location location) {
	    Log.d(TAG, "got a location update by GPS provider");
	    if (mTimer != null) {
		mTimer.cancel();
	    }
	    mTimer = null;
	    found(location);

	    if (!isKeepTracking) {
		stopTracking();
	    }

	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    };

    /**
     * Same handling as the GPS listener, for fixes from the network provider, which track()
     * registers only when GPS-only mode is off.
     */
    private LocationListener locationListenerNetwork = new LocationListener() {
	public void onLocationChanged(Location location) {
	    Log.d(TAG, "got a location update by NETWORK provider");
	    if (mTimer != null) {
		mTimer.cancel();
	    }
	    mTimer = null;
	    found(location);

	    if (!isKeepTracking) {
		stopTracking();
	    }
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    };

    public GpsTracker() {
	this(false);
    }

    public GpsTracker(boolean keepTracking) {
	this(keepTracking, false);
    }

    /**
     * keepTracking true leaves the listeners registered after the first fix or the timeout; false
     * stops tracking after one result.
     */
    public GpsTracker(boolean keepTracking, boolean isGeocodeAddress) {
	isKeepTracking = keepTracking;
    }

    public boolean track(Context context) {
	return track(context, null);
    }

    /**
     * Read by track() and GetLastLocation, so set it before track(); with it on, the network
     * provider is neither registered nor read.
     */
    public void setUseOnlyGps(boolean useOnlyGps) {
	isUseOnlyGps = useOnlyGps;
    }

    /**
     * Returns false with no listeners registered when no provider it may use is enabled. listener
     * may be null. Updates are requested at most every 500 ms and 1 m of movement.
     */
    public boolean track(Context context, GpsListener listener) {
	isTracking = true;
	this.listener = listener;
	// The LocationManager is fetched once and reused, so a later call with another context still
	// uses the first one.
	if (lm == null) {

	    lm = (LocationManager) context
		    .getSystemService(Context.LOCATION_SERVICE);
	}

	// exceptions will be thrown if provider is not permitted.
	try {
	    isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    Log.d(TAG, "gps enabled = " + isGpsEnabled);
	} catch (Exception ex) {

	}
	try {
	    isNetworkEnabled = lm
		    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    Log.d(TAG, "network enabled = " + isNetworkEnabled);
	} catch (Exception ex) {
	}

	// don't start listeners if no provider they may use is enabled
	if (!isGpsEnabled && (!isNetworkEnabled || isUseOnlyGps)) {
	    Log.d(TAG,
		    "neither GPS nor NETWORK provider is enabled for location updates");
	    return false;
	} else {
	    if (isGpsEnabled) {
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1,
			locationListenerGps);
		Log.d(TAG, "tracking location with GPS");
	    }
	    if (isNetworkEnabled && !isUseOnlyGps) {
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
			500, 1, locationListenerNetwork);
		Log.d(TAG, "tracking location with Network");

	    }
	    // Without a fix by then, the last known one is reported, or notFound.
	    mTimer = new Timer();
	    mTimer.schedule(new GetLastLocation(), 20000);
	}
	return true;
    }

    /**
     * Checks only the GPS provider and, when it is off, shows a dialog whose Yes button opens the
     * system location source settings; it does not start tracking itself.
     */
    public void checkGPS(final Activity context) {

	final LocationManager manager = (LocationManager) context
		.getSystemService(Context.LOCATION_SERVICE);
	if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

	    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    builder.setTitle("GPS");
	    builder.setMessage("GPS on your device is OFF.\nWould you like to enable GPS?");
	    builder.setPositiveButton("Yes",
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    final Intent i = new Intent(
				    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			    context.startActivity(i);
			}
		    });
	    builder.setNegativeButton("No",
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			}
		    });

	    AlertDialog alert = builder.create();
	    alert.show();

	}
    }

    /**
     * Newest fix accepted by found(); null until the first one arrives.
     */
    public Location getLocation() {
	return location;
    }

    /**
     * Also called from the listeners and from the timer thread when keepTracking is false, so it
     * can run more than once per track() call.
     */
    public void stopTracking() {
	try {
	    if (lm != null) {
		if (locationListenerGps != null) {
		    lm.removeUpdates(locationListenerGps);
		}
		if (locationListenerNetwork != null) {
		    lm.removeUpdates(locationListenerNetwork);
		}
	    }
	    if (mTimer != null) {
		mTimer.cancel();
	    }
	} catch (Exception ex) {

	    ex.printStackTrace();
	}
	isTracking = false;
	Log.d(TAG, "gps tracker stopped");

    }

    public boolean isTracking() {
	return isTracking;
    }

    /**
     * Queries the provider again and refreshes the cached flag; lm is set only by track(), so
     * track() must have run first.
     */
    public boolean isGpsEnabled() {
	isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	return isGpsEnabled;
    }

    /**
     * Runs on the Timer's own thread 20 s after track() when no live fix arrived, reading
     * last-known fixes only from the providers track() found enabled.
     */
    private class GetLastLocation extends TimerTask {
	@Override
	public void run() {

	    // Without keepTracking the listeners are removed before the fallback fix is reported, so
	    // no live fix can follow it.
	    if (!isKeepTracking) {
		stopTracking();
	    }
	    Location net_loc = null;
	    Location gps_loc = null;
	    if (isGpsEnabled) {
		gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    }
	    if (isNetworkEnabled && !isUseOnlyGps) {
		net_loc = lm
			.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    }

	    // if there are both values use the latest one
	    if (gps_loc != null && net_loc != null) {
		// The newer timestamp wins; on a tie the network fix is used, e.g. both at 1000 ms gives
		// net_loc.
		if (gps_loc.getTime() > net_loc.getTime()) {
		    found(gps_loc);
		} else {
		    found(net_loc);
		}
		return;
	    }

	    if (gps_loc != null) {
		found(gps_loc);
		return;
	    }
	    if (net_loc != null) {
		found(net_loc);
		return;
	    }

	    // Neither provider has a last-known fix, so notFound is delivered on the handler's thread.
	    handler.post(new Runnable() {

		@Override
		public void run() {
		    if (listener != null) {
			listener.notFound();
		    }

		}
	    });

	}
    }

    /**
     * Accepts a fix whose time is at least the newest seen, then logs it and posts the listener
     * call to the handler. Example: after a fix at 5000 ms, one at 4000 ms is ignored and another
     * at 5000 ms is accepted.
     */
    private void found(Location loc) {

	if (loc.getTime() >= time) {
	    location = loc;
	    time = loc.getTime();

	    Log.d(TAG, "Location updated: " + location.getLatitude() + " , "
		    + location.getLongitude());
	    // The posted runnable reads the location field when it runs, not loc, so it reports
	    // whichever fix is newest at that moment.
	    handler.post(new Runnable() {

		@Override
		public void run() {
		    try {
			CALogger.getInstance(null).print(
				"Location Updated: " + location.getLatitude()
					+ " , " + location.getLongitude(), true);
			if (listener != null) {
			    listener.onUpdate(location);
			}
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
	    });

	} else {
	    Log.d(TAG, "ignored an older location fix");
	}

    }

    /**
     * Callbacks run on the handler's thread: onUpdate once per accepted fix, notFound when the
     * fallback timer finds no fix at all.
     */
    public static interface GpsListener {
	void onUpdate(Location location);

	void notFound();
    }

    /**
     * Looks up one address on a new thread and calls the listener from that thread, not the
     * handler's. No result, a null context or an exception gives no callback; only a missing
     * Geocoder calls onError.
     */
    public void geocode(final Context context, final double latitude,
	    final double longitude, final GeocodeListener listener) {
	Thread th = new Thread() {
	    @Override
	    public void run() {
		try {
		    if (context != null) {
			Geocoder coder = new Geocoder(context.getApplicationContext(), Locale
				.getDefault());
			if (!Geocoder.isPresent()) {
			    Log.e(TAG, "Geocoder not present");
			    if (listener != null) {
				listener.onError("Service not available");
			    }
			} else {

			    List<Address> results = coder.getFromLocation(latitude,
				    longitude, 1);
			    if (results != null && !results.isEmpty()) {
				Address address = results.get(0);
				String addr = String.format("%s, %s, %s", address
					.getMaxAddressLineIndex() >= 0 ? address
					.getAddressLine(0) : "", address
					.getLocality() == null ? "" : address
					.getLocality(), address.getCountryName());
				Log.d(TAG, "goecoded location= " + addr);
				if (listener != null) {
				    listener.onGeocode(addr, address);
				}

			    }
			}

		    }

		} catch (Exception ex) {

		    ex.printStackTrace();
		}
	    }
	};
	th.start();

    }

    public static interface GeocodeListener {
	void onGeocode(String address, Address addressObject);

	public void onError(String string);
    }
}
