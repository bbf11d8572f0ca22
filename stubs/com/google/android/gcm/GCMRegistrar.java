/* Stand-in for the GCM client's GCMRegistrar, a push service: register and deliver hand a registration id or a message to the app's own <package>.GCMIntentService. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * The stand-in push service is on every device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Needs nothing but the app's GCMIntentService.
	 */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		// The library sends the sender ids to the GCM service and the id comes back later; here
		// they are ignored and a random UUID goes straight to the app's service.
		startService(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString()));
	}

	public static void unregister(Context context) {
		startService(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	/**
	 * Test hook: a push message with these extras arrives for the app.
	 */
	public static void deliver(Context context, Bundle data) {
		startService(context, new Intent(ACTION_RECEIVE).putExtras(data));
	}

	private static void startService(Context context, Intent intent) {
		context.startService(intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
	}
}
