/*
 * Converts server timestamps of the form yyyy-MM-dd HH:mm:ss, or epoch seconds, into display
 * strings for different lists. Each method parses with a fresh SimpleDateFormat in the default
 * locale and time zone. On a parse failure it prints the stack trace and returns null, or -1 for
 * getTimestamp.
 */
package com.mirono.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	public static Date toDate(String timestamp) {
		Date date = null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = f.parse(timestamp);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	
	public static String formatFileListItem(String creation_date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = null;
		try {
			Date date = f.parse(creation_date);
			SimpleDateFormat df = new SimpleDateFormat("MM'/'dd'/'yy");
			/* use single quote to wrap a char so it won't be considered as a format string */
			s = df.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	
	public static String formatTeamListItem(String creation_date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = null;
		try {
			Date date = f.parse(creation_date);
			// The quoted ' on ' keeps its own spaces and the pattern adds one more on each side,
			// so 14:05 becomes "2:05 PM  on  " followed by month/day/two-digit year.
			SimpleDateFormat df = new SimpleDateFormat("h:mm a ' on ' MM'/'dd'/'yy");
			/* use single quote to wrap a char so it won't be considered as a format string */
			s = df.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	
	/**
	 * Multiplies seconds by 1000 for milliseconds, formats to the timestamp form and reparses it
	 * through the string overload, giving the 12-hour time.
	 */
	public static String getTimeString(long seconds) {
		Date d = new Date(seconds * 1000);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return getTimeString(f.format(d));
	}

	
	public static String getTimeString(String strDate) {
		return getTimeString(strDate, true);
	}
	
	
	/**
	 * With is12Hour the pattern is hh:mm a, so 13:05 becomes "01:05 PM"; otherwise kk:mm counts
	 * hours 1 to 24, so midnight shows as "24:00".
	 */
	public static String getTimeString(String strDate, boolean is12Hour) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = null;
		
		try {
			
			Date date = f.parse(strDate);
			
			if (is12Hour) {
				SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
				s = df.format(date);
			} else {
				SimpleDateFormat df = new SimpleDateFormat("kk:mm");
				s = df.format(date);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static String formatAlertListItem(String creation_date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = null;
		try {
			Date date = f.parse(creation_date);
			// A bare apostrophe is a quote mark in SimpleDateFormat, so a quoted # is emitted
			// after the day and the replace turns it into the apostrophe before the two-digit
			// year.
			SimpleDateFormat df = new SimpleDateFormat("MMM dd'#' yy");
			/* use single quote to wrap a char so it won't be considered as a format string */
			s = df.format(date).replace("#", "'"); /* apostrophe on year only */

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static String formatTimelineListItem(long seconds) {
		// Same # placeholder approach as formatAlertListItem, starting from epoch seconds.
		SimpleDateFormat f = new SimpleDateFormat("MMM' 'dd'#' yy");
		Date d = new Date(seconds * 1000);
		return f.format(d).replace("#", "'"); /* apostrophe on year only */
	}
	
	public static String formatCheckinListItem(String date_check_in) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
		String s = null;
		try {
			Date d = in.parse(date_check_in);
			Calendar today = Calendar.getInstance();
			// Date.getYear counts from 1900 and getMonth from 0, like Calendar.MONTH, so the year
			// needs +1900 while the months compare directly.
			if(      today.get(Calendar.DAY_OF_MONTH) == d.getDate() && 
					(today.get(Calendar.MONTH) == d.getMonth()) && 
					(today.get(Calendar.YEAR) == (d.getYear() + 1900))) {
				s = "Today";
			} else {
				// Stepping back a day lets Calendar handle month and year rollover, so on the
				// first of a month "Yesterday" matches the last day of the previous month.
				today.add(Calendar.DATE, -1);
				if(      today.get(Calendar.DAY_OF_MONTH) == d.getDate() && 
						(today.get(Calendar.MONTH) == d.getMonth()) && 
						(today.get(Calendar.YEAR) == (d.getYear() + 1900))) {
					s = "Yesterday";
				} else {
				
					SimpleDateFormat f = new SimpleDateFormat("MMMM dd, yyyy");
					s = f.format(d);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static String formatCheckinListItemTime(String date_check_in) {
		String s = null;
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			Date d = in.parse(date_check_in);
			
			SimpleDateFormat f = new SimpleDateFormat("h:mm' 'a");
			s = f.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	public static String formatEventItemTime(String eventDate) {
		String s = null;
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			Date d = in.parse(eventDate);
			
			SimpleDateFormat f = new SimpleDateFormat("h:mm' 'a");
			s = f.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	public static CharSequence formatNotificationDate(String date_created) {
		String s = null;
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			Date d = in.parse(date_created);
			SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy");
			s = f.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * The value is milliseconds since the epoch, read in the default time zone; -1 means the text
	 * did not parse.
	 */
	public static long getTimestamp(String formattedDate) {
		long time = -1;
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			Date d = in.parse(formattedDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			time = cal.getTimeInMillis();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return time;
	}
}
