/*
 * Alerts the user when GPS places them within a site's check-in boundary. Each onUpdate reads the
 * site list from locations.json in app storage, measures the distance to every site, and shows one
 * notification for a single nearby site or one that lists several. A per-site flag in the
 * nearby_notifications preferences stops repeat alerts until the user moves out of range. A site
 * matching the last check-in location is not announced. Tracking runs only while the detect
 * preference, which defaults to true, is on.
 */
package com.mirono.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.mirono.SiteAlertActivity;
import com.mirono.api.model.LocationModel;
import com.mirono.helper.GpsTracker;
import com.mirono.helper.Parser;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.util.CALogger;
import com.hs.util.GeoUtils;
import com.hs.util.StatusNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;

public class NearByService extends Service implements GpsTracker.GpsListener {

	public static final String DATA_FILE_NAME = "locations.json";
	public static final String PREF_NAME = "nearby_notifications";
	public static final String PREF_NAME_LAST_CHECKIN_LOCATION = "last_checkin_location";
	public static final int REQUEST_CODE_NEARBY_NOTIFICATION = 83671;
	
	private GpsTracker tracker;
	
	public NearByService() {
		tracker = new GpsTracker(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Resets every notified flag, so a fresh start may alert again for sites already nearby.
		// The "detect" choice kept in the same preferences stays.
		clearNotifications();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// With detect set to false, the service stops itself right away instead of tracking.
		if(isDetectNearby())
			tracker.track(this, this);
		else 
			stopSelf();
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.stopTracking();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onUpdate(Location gpsLocation) {
		try {
			
			File file = new File(getFilesDir(), DATA_FILE_NAME);
			
			// A missing file is only logged; the FileInputStream below then throws, and the outer
			// catch ends this update.
			if(!file.exists()){
				CALogger.getInstance(this).print(DATA_FILE_NAME+" file NOT found, so NOT detecting nearby sites");
			}
			
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			byte[]data;
			int got;
			// The file is read in 1024-byte chunks into a buffer, and toString decodes it with the
			// platform default charset before it is parsed as a JSON array.
			while (true) {
				data = new byte[1024];
				got = in.read(data);
				if (got == -1)
					break;
				buff.write(data, 0, got);
			}
			in.close();
			JSONArray rjson = new JSONArray(buff.toString());
			@SuppressWarnings("unchecked")
			ArrayList<LocationModel> locations = (ArrayList<LocationModel>)Parser.getInstance().parse(rjson, LocationModel.class);
			if(gpsLocation==null||locations==null)return;
			ArrayList<LocationModel>nearbySites = new ArrayList<LocationModel>();
			for(LocationModel loc:locations){
				try{
					double meters = 1000.0D * GeoUtils.getDistance(loc.getLatitude(), loc.getLongitude(), gpsLocation.getLatitude(), gpsLocation.getLongitude());
					// A site is nearby only if its boundary is positive and at least the distance.
					// For example, a boundary of 150 at 120 meters is nearby, while a boundary of
					// 0 never is. Each site out of range has its flag reset, so leaving and coming
					// back alerts again.
					if((loc.getCheck_in_boundary()>0)&&(loc.getCheck_in_boundary()>=meters))
					{	
						CALogger.getInstance(this).print(loc.name+"["+loc.location_id+"]["+loc.getLatitude()+","+loc.getLongitude()+"] is "+meters+" away from "+gpsLocation.getLatitude()+","+gpsLocation.getLongitude());
						nearbySites.add(loc);
					}
					else
						setNotified(loc,false);
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			// With exactly one nearby site, the alert shows the distance in whole meters and opens
			// SiteAlertActivity for that site, with its location id passed to StatusNotification.
			if(nearbySites.size()==1){
				for(LocationModel nearbySite:nearbySites){
					if ((!isNotified(nearbySite))&&(!isCheckedIn(nearbySite))) 
					{
						setNotified(nearbySite, true);
						double meters = 1000.0D * GeoUtils.getDistance(nearbySite.getLatitude(), nearbySite.getLongitude(), gpsLocation.getLatitude(), gpsLocation.getLongitude());
						Intent intent = new Intent(this, SiteAlertActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("location", nearbySite);
						StatusNotification sn = new StatusNotification(this, "You are nearby "+nearbySite.name+" ["+(int)meters+" meters]",intent, nearbySite.getLocationId());
						sn.show();
					}
				}
			}else {
				
				// Zero or several nearby sites are handled here. Each unflagged site is flagged
				// and appended as "name, ", and the trailing ", " is cut off, so A and B give "You
				// are nearby A, B". With no site to announce the buffer stays empty, and the
				// method returns.
				StringBuffer msgBuff = new StringBuffer();
				for(LocationModel nearbySite:nearbySites){
					if ((!isNotified(nearbySite))&&(!isCheckedIn(nearbySite))) 
					{
						setNotified(nearbySite, true);
						msgBuff.append(nearbySite.name+", ");
					}
				}
				if(msgBuff.length()<2)return; //no site left to notify about
				String strMsg = "You are nearby " + msgBuff.substring(0,msgBuff.length() - 2);
				Intent intent = new Intent(this, HomeTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", 0);
				// Combined alerts open HomeTabActivity with id 0, and all of them pass the same
				// fixed id 100177.
				StatusNotification sn = new StatusNotification(this,strMsg,intent, 100177);
				sn.show();
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void notFound() {
		CALogger.getInstance(this).print("location not found");
	}

	
	private void setNotified(LocationModel loc,boolean notified) {
		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		.edit()
		.putBoolean(loc.location_id, notified)
		.commit();
	}
	
	/**
	 * Static variant for other components; CheckOutService calls it to allow alerts for a site
	 * again after auto-checkout.
	 */
	public static void setNotified(Context context,String location_id,boolean notified) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		.edit()
		.putBoolean(location_id, notified)
		.commit();
	}

	private boolean isNotified(LocationModel loc) {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(loc.location_id,false);
	}

	private void clearNotifications() {
		boolean detect = isDetectNearby();
		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().putBoolean("detect", detect).commit();
	}

	private boolean isDetectNearby() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("detect", true);
	}
	
	/**
	 * The stored id is compared case-insensitively with the site's id. With nothing saved, no site
	 * counts as checked in.
	 */
	private boolean isCheckedIn(LocationModel loc) {
		String lid = getSharedPreferences(PREF_NAME_LAST_CHECKIN_LOCATION,
				Context.MODE_PRIVATE).getString("location_id", null);
		boolean ischeckedIn = false;
		if ((lid != null) && (lid.equalsIgnoreCase(loc.location_id))) {
			ischeckedIn = true;
			CALogger.getInstance(this).print(
					"checked in location will not be notified: " + loc.name);
		} else {
			CALogger.getInstance(this).print(
					"not checked in: " + loc.name);
		}
		return ischeckedIn;
	}

	public static void setLastCheckInLocation(Context context, String location_id) {
		context.getSharedPreferences(PREF_NAME_LAST_CHECKIN_LOCATION,
				Context.MODE_PRIVATE).edit().putString("location_id", location_id).commit();
	}
}
