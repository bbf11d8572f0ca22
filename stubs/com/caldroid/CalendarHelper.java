/* Replacement for Caldroid's CalendarHelper (the early joda-time Caldroid). */
package com.caldroid;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarHelper {
	/**
	 * The start of date's day in the default time zone, as every date of the month grid is built.
	 */
	public static DateTime convertDateToDateTime(Date date) {
		return new LocalDate(date).toDateTimeAtStartOfDay();
	}
}
