/* Replacement for Caldroid's CaldroidGridAdapter (the early joda-time Caldroid): the days of the whole weeks, Sunday first, that cover a month; subclasses draw the cells. */
package com.caldroid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public abstract class CaldroidGridAdapter extends BaseAdapter {
	protected Context context;
	protected int month;
	protected ArrayList<DateTime> datetimeList = new ArrayList<DateTime>();
	protected ArrayList<DateTime> disableDates;
	protected ArrayList<DateTime> selectedDates;
	protected DateTime minDateTime;
	protected DateTime maxDateTime;

	public CaldroidGridAdapter(Context context, int month, int year, ArrayList<DateTime> disableDates,
			ArrayList<DateTime> selectedDates, DateTime minDateTime, DateTime maxDateTime) {
		this.context = context;
		// year is not kept in a field, unlike Caldroid's adapter, so subclasses can read only
		// month.
		this.month = month;
		this.disableDates = disableDates;
		this.selectedDates = selectedDates;
		this.minDateTime = minDateTime;
		this.maxDateTime = maxDateTime;
		LocalDate first = new LocalDate(year, month, 1);
		LocalDate last = first.dayOfMonth().withMaximumValue();
		// joda counts Monday as 1 and Sunday as 7
		for (LocalDate day = first.minusDays(first.getDayOfWeek() % 7); !day.isAfter(last)
				|| day.getDayOfWeek() != DateTimeConstants.SUNDAY; day = day.plusDays(1)) {
			datetimeList.add(day.toDateTimeAtStartOfDay());
		}
	}

	protected DateTime getToday() {
		return new LocalDate().toDateTimeAtStartOfDay();
	}

	@Override
	public int getCount() {
		return datetimeList.size();
	}

	@Override
	public Object getItem(int position) {
		return datetimeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
