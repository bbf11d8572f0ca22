package com.mirono.util;

import android.content.Context;
import android.util.Log;

import com.mirono.R;
import com.google.android.gcm.GCMRegistrar;

public class GCMUtil {

	/*
	 * @param context can be an activity or the global application context
	 */
	public static String register(Context context) {
		/* register to GCM in order to receive push notifications,
		 * unless a registration ID is already stored */
		String regId = null;
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			regId = GCMRegistrar.getRegistrationId(context);
			if (regId == null || regId.equals("")) {
				GCMRegistrar.register(context, context.getString(R.string.GCM_sender_id));

			} else {
				Log.v("GCM", "context device is already registered for GCM");
			}
			
		} catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
			regId = null;
		}
		return regId;
	}
	
	public static void unregister(Context context) {
		/* in case user needs to unregister from GCM */
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			if (regId != null && !regId.equals("")) {
				GCMRegistrar.unregister(context);
			}
			
		} catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
		}
	}
}
