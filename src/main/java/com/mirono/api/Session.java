/*
 * Wraps one private preferences file named "session" with string get and put, and parses the
 * stored JSON into UserModel through Parser. Every Session reads the same file, so separate
 * instances see each other's writes.
 */
package com.mirono.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirono.api.model.UserModel;
import com.mirono.helper.Parser;

import org.json.JSONObject;

/**
 * The signed-in member's session, kept as strings in the app's shared preferences. user_json
 * and user_billing_json hold the server's raw member and billing objects.
 */
public class Session {
	private SharedPreferences prefs;

	public Session(Context context) {
		// Uses the application context, so a Session may outlive the activity that created it.
		prefs = context.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		// commit writes synchronously, so the value is stored before put returns.
		prefs.edit().putString(key, value).commit();
	}

	public void clear() {
		// Removes every key, including both stored JSON objects.
		prefs.edit().clear().commit();
	}

	public UserModel getUser() {
		return parse("user_json");
	}

	public UserModel getUserBilling() {
		return parse("user_billing_json");
	}

	/**
	 * Null when the key is absent or does not hold a member.
	 */
	private UserModel parse(String key) {
		try {
			// Any exception from reading the key, parsing the JSON or running Parser becomes the
			// null below.
			return (UserModel) Parser.getInstance().parse(new JSONObject(get(key)), UserModel.class);
		} catch (Exception e) {
			return null;
		}
	}
}
