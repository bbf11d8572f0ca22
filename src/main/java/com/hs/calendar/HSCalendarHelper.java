/*
 * Reads and writes the Android calendar provider through the context's ContentResolver. It can
 * look up a calendar id by name, create a local calendar, insert, list and delete events, or hand
 * an event to the calendar app's edit screen. Calendar ids pass as Strings in the lookup, create
 * and bulk calls but as a long in addEvent, so callers parse between them. A typical sequence is
 * getCalendarIdByName, then createCalendar when that returns null, then addEvent with the parsed
 * id. Provider calls need the calendar read and write permissions.
 */
package com.hs.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HSCalendarHelper {
	private Context context;
	public HSCalendarHelper(Context context) {
		this.context = context;
	}	

	// get the ids of all events in the calendar calId
	public ArrayList<String> getEventIdsByCalId(String calId) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Events.CONTENT_URI;
		Cursor c = cr.query(uri,
				new String[] { Events._ID}, 
				Events.CALENDAR_ID + "=?", 
				new String[] { calId }, 
				null);
		ArrayList<String> eventIds = new ArrayList<String>();
		if(c.moveToFirst()){
			do{
				String eid=c.getString(0);
				//add all event ids to array list
				eventIds.add(eid);
			}while(c.moveToNext());
		}
		
		return eventIds;
	}

	/**
	 * Returns the id of the first row in provider order when several calendars share the name, and
	 * null when none match.
	 */
	public String getCalendarIdByName(String name) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Calendars.CONTENT_URI;
		Cursor c = cr.query(uri, 
				new String[] { 
					Calendars._ID 
				}, 
				Calendars.NAME + "=?", 
				new String[] {
						name
				}, 
				null);
		String calId = null;
		if (c.moveToFirst()) {
			calId = c.getString(0);	
		} 
		return calId;
	}

	/**
	 * The calendar is inserted with owner access, visible and set to sync. Its id is the last path
	 * segment of the returned row URI, so a URI ending in /calendars/7 yields "7".
	 */
	public String createCalendar(String name, String displayName, int displayColor) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);	
		values.put(Calendars.ACCOUNT_NAME, name);
		values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);

		values.put(Calendars.CALENDAR_COLOR, displayColor);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL,Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, true);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		
		// local calendars can only be inserted as a sync adapter
		Uri calUri =  Calendars.CONTENT_URI;
	    calUri = calUri.buildUpon()
	      .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,	"true")
	      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "MiroNo")
	      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
	      .build();
        
		Uri result = cr.insert(calUri, values);
		String calId=result.getLastPathSegment();
		Log.d("test", "calid = "+calId);
		return calId;
	}

	/**
	 * startTime and endTime go straight into DTSTART and DTEND as epoch milliseconds. The event
	 * time zone is the device's default zone id, which the provider requires on insert. The new id
	 * is parsed from the returned URI, so one ending in /events/42 yields 42.
	 */
	public long addEvent(long calId, long startTime, long endTime, String title, String description) {

		//get timezone, timezone info for addEvent function
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		String time_zone= tz.getID();

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, startTime);
		values.put(Events.DTEND, endTime);
		values.put(Events.TITLE, title);
		values.put(Events.DESCRIPTION, description);
		values.put(Events.CALENDAR_ID, calId);
		values.put(Events.EVENT_TIMEZONE, time_zone);
		Uri uri = cr.insert(Events.CONTENT_URI, values);

		return Long.parseLong(uri.getLastPathSegment());
	}

	// add the event through the calendar app's edit activity
	public void addEventUsingIntent(long startTime, long endTime, String title, String description) {

		//add/parse event data 
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
		intent.putExtra(Events.TITLE, title);
		intent.putExtra(Events.DESCRIPTION, description);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);	
	}

	/**
	 * Returns the number of rows deleted: 1, or 0 when no event has that id.
	 */
	public int deleteEvent(long eventID) {
		ContentResolver cr = context.getContentResolver();
		Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventID);				
		return cr.delete(deleteUri, null, null);
	}
 
	/**
	 * Removes every event of the calendar in one provider call and returns how many were deleted.
	 */
	public int deleteEventsByCalendarId(String calId) {
		ContentResolver cr = context.getContentResolver();
		Uri deleteUri = Events.CONTENT_URI;
		return cr.delete(
				deleteUri,
				Events.CALENDAR_ID + "=?",
				new String[] { calId });
	}
}
