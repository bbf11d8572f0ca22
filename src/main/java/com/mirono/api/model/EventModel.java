/*
 * A scheduled event at a site, with its creator and tagged users. isScheduledOn tests whether a
 * given instant falls on any day from the event's start date to its end date.
 */
package com.mirono.api.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class EventModel extends BaseModel {

	public String location_schedule_id;
	public String location_id;
	public String user_id;
	public String title;
	public String start_time;
	public String end_time;
	public String note;
	public String notification_created;
	public ArrayList<UserModel> users_tagged;
	public UserModel user;
	public LocationModel location;

	public Class<?> users_taggedElementType() {
		return UserModel.class;
	}

	public boolean isScheduledOn(DateTime date) {

		try {

			Calendar calDate = date.toCalendar(Locale.getDefault());
			Calendar start = this.getCalendar(start_time);
			// Widens the range to whole days: start moves to 00:00:00 and end to 23:59:59. An
			// event from the 3rd at 14:00 to the 5th at 09:00 therefore matches any instant from
			// the 3rd through the 5th.
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);

			Calendar end = this.getCalendar(end_time);
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);

			if (calDate.compareTo(start) == 0
					|| calDate.compareTo(end) == 0
					|| (calDate.after(start) && calDate.before(end))) {
				return true;
			}

		} catch (Exception ex) {
			// An unparseable start or end makes getCalendar return null, so the set call throws
			// and the method returns false.
			ex.printStackTrace();
		}

		return false;
	}

}
