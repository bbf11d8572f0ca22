/*
 * Base for the data models: it holds the common response fields and an optional JSONObject, and
 * offers typed getters that read from that object. Every getter catches any failure, prints it and
 * returns a default (null, 0 or false), so callers must read those defaults as "missing". getList
 * and getModel pass nested arrays and objects to Parser.
 */
package com.mirono.api.model;

import com.mirono.helper.Parser;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class BaseModel implements Serializable {

	public BaseModel() {

	}

	/**
	 * Any non-null value marks the model as restricted, even "0" or an empty string.
	 */
	public boolean isRestricted() {
		if (this.restricted != null) {
			return true;
		} else {
			return false;
		}
	}

	public Calendar getCalendar(String datetime) {

		// Expects text such as "yyyy-MM-dd HH:mm:ss" in the default time zone. Unparseable text
		// makes the method return null.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		Calendar calendar = null;

		try {
			date = formatter.parse(datetime);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return calendar;
	}

	public String getString(String key) {
		String val = null;
		try {
			val = json.getString(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	public int getInt(String key) {
		int val = 0;
		try {
			val = json.getInt(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	public long getLong(String key) {
		long val = 0;
		try {
			val = json.getLong(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	public double getDouble(String key) {
		double val = 0;
		try {
			val = json.getDouble(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	public boolean getBoolean(String key) {
		boolean val = false;
		try {
			val = json.getBoolean(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	public <T> ArrayList<T> getList(String key, Class<T> clazz) {
		ArrayList<T> list;
		try {
			list = new Parser<T>().parse(json.getJSONArray(key), clazz);
		} catch (Exception ex) {
			ex.printStackTrace();
			list = null;
		}
		return list;
	}

	public <T> T getModel(String key, Class<T> clazz) {
		T parse = null;
		try {
			parse = new Parser<T>().parseLazy(json.getJSONObject(key), clazz);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return parse;
	}

	public String Response;
	public String error;
	public String restricted;
	public String message;
	/**
	 * Transient, so the raw JSON is not serialized with the model. After deserialization it is
	 * null, and every getter falls back to its default.
	 */
	public transient JSONObject json;

}
