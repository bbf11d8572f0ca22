/*
 * TextView that acts as a time field. A tap opens a TimePickerDialog set to the current time, and
 * the chosen time becomes the view's text, which getTime returns.
 */
package com.hs.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A tap opens a time picker; the picked time is shown and kept as "HH:mm:00", e.g. 2:07 PM is
 * "14:07:00". getTime is "" until a time is picked.
 */
public class TimeView extends TextView {

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// false asks for a 12-hour picker, but the stored text is always in 24-hour form.
				new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Locale.US keeps ASCII digits whatever the device locale, and the seconds
						// are always 00.
						setText(String.format(Locale.US, "%02d:%02d:00", hourOfDay, minute));
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
			}
		});
	}

	public String getTime() {
		// Returns whatever text is shown, so text set in the layout is returned too.
		return getText().toString();
	}
}
