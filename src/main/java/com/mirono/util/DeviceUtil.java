/*
 * Reads device identifiers: the Settings.Secure ANDROID_ID and the GCM registration id stored for
 * this app.
 */
package com.mirono.util;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;

public class DeviceUtil {
	
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getGCMRegId(Context context) {
		String regId;
		try {
			// A device without GCM support throws UnsupportedOperationException, which becomes a
			// null id; this method only reads the id and never registers.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			regId = GCMRegistrar.getRegistrationId(context);
		} catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
			regId = null;
		}
		return regId;
	}
}
