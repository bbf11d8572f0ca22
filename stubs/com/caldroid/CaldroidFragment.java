/* Replacement for Caldroid's CaldroidFragment (the early joda-time Caldroid): a month grid built in code, with the month title between previous and next buttons, a weekday header and a 7-column grid of whole weeks whose adapter comes from getNewDatesGridAdapter. */
package com.caldroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public abstract class CaldroidFragment extends Fragment {
	public static int disabledTextColor = Color.GRAY;
	/**
	 * -1: none set, so the cells choose their own.
	 */
	public static int disabledBackgroundDrawable = -1;
	public static int selectedBackgroundDrawable = -1;

	protected int month;
	protected int year;
	protected ArrayList<DateTime> disableDates = new ArrayList<DateTime>();
	protected ArrayList<DateTime> selectedDates = new ArrayList<DateTime>();
	protected DateTime minDateTime;
	protected DateTime maxDateTime;

	private TextView title;
	private GridView datesGridView;

	public abstract CaldroidGridAdapter getNewDatesGridAdapter();

	/**
	 * Selects the days from fromDate to toDate; the grid shows them at its next refreshView.
	 */
	public void setSelectedDates(Date fromDate, Date toDate) {
		// A null date throws NullPointerException here, whereas Caldroid returns without changing
		// anything.
		if (fromDate.after(toDate)) {
			return;
		}
		selectedDates.clear();
		for (LocalDate day = new LocalDate(fromDate); !day.isAfter(new LocalDate(toDate)); day = day.plusDays(1)) {
			selectedDates.add(day.toDateTimeAtStartOfDay());
		}
	}

	/**
	 * The "month" (1 to 12) and "year" arguments name the month shown first; this month without
	 * them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalDate today = new LocalDate();
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		// Only month and year are read from the arguments; Caldroid also takes dates such as the
		// disabled, minimum and maximum ones from them.
		month = args.getInt("month", today.getMonthOfYear());
		year = args.getInt("year", today.getYear());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A single fixed grid; Caldroid's month pages can also be swiped to change month, which
		// this view cannot do.
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleRow = new LinearLayout(getActivity());
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		title = new TextView(getActivity());
		title.setGravity(Gravity.CENTER);
		titleRow.addView(arrow("<", -1));
		titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		titleRow.addView(arrow(">", 1));
		view.addView(titleRow);

		LinearLayout weekdays = new LinearLayout(getActivity());
		String[] names = new DateFormatSymbols().getShortWeekdays();
		// Calendar.SUNDAY is 1, Calendar.SATURDAY is 7
		for (int i = 1; i <= 7; i++) {
			TextView weekday = new TextView(getActivity());
			weekday.setGravity(Gravity.CENTER);
			weekday.setText(names[i].toUpperCase(Locale.getDefault()));
			weekdays.addView(weekday, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		view.addView(weekdays);

		datesGridView = new GridView(getActivity());
		datesGridView.setNumColumns(7);
		view.addView(datesGridView);

		refreshView();
		return view;
	}

	/**
	 * A button that moves the grid by months.
	 */
	private Button arrow(String text, final int months) {
		Button arrow = new Button(getActivity());
		arrow.setText(text);
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalDate first = new LocalDate(year, month, 1).plusMonths(months);
				month = first.getMonthOfYear();
				year = first.getYear();
				refreshView();
			}
		});
		return arrow;
	}

	/**
	 * Shows the month of month and year, with a new adapter from getNewDatesGridAdapter.
	 */
	public void refreshView() {
		if (datesGridView == null) {
			return;
		}
		title.setText(new LocalDate(year, month, 1).toString("MMMM yyyy").toUpperCase(Locale.getDefault()));
		datesGridView.setAdapter(getNewDatesGridAdapter());
	}
}
