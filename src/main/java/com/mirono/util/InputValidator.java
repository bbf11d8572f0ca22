/*
 * Static checks for form input and dates. Text checks read an EditText or TextView and treat blank
 * text as empty. Date checks compare against the start of the current minute or the start of
 * today.
 */
package com.mirono.util;

import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class InputValidator {

	public static boolean isTimestampInPast(Date date) {
		Calendar cal = Calendar.getInstance();
		// Zeroing seconds and milliseconds makes the cut-off the start of the current minute: at
		// 10:30:45 a date of 10:30:10 is not in the past, but 10:29:59 is.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return date.before(cal.getTime());
	}
	
	public static final boolean isValidPassword(EditText editText) {
		if (isEmpty(editText)) {
			return false;
		} else {
			// Blankness is tested after trimming but the length is not, so eight characters that
			// include surrounding spaces still pass.
			return (editText.getText().toString().length() >= 8);
		}
	}

	/*
	 * returns true if date is before today
	 * or null
	 */
	public static boolean isDateInPast(Date date) {
		if (date == null) {
			return true;
		} else {
			Calendar cal = Calendar.getInstance();
			// The cut-off is midnight today, so any time today counts as not past.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date today = cal.getTime();
			return date.before(today);
		}
	}

	public static final boolean isEmpty(EditText editText) {
		String target = editText.getText().toString();
		return (target == null || target.trim().length() == 0);
	}
	
	public static final boolean isEmpty(TextView textView) {
		String target = textView.getText().toString();
		return (target == null || target.trim().length() == 0);
	}
	
	public static final boolean isNumeric(EditText editText) {
		String target = editText.getText().toString();
		if(target == null || target.trim().length() == 0) {
			return false;
		} else {
			// matches() needs the whole text to be ASCII digits, so "-5" and "1.5" fail.
			return Pattern.compile("[0-9]+").matcher(target).matches();
		}
	}
	
	public static final boolean isValidPhone(EditText editText) {
		String target = editText.getText().toString();
		if(target == null || target.trim().length() == 0) {
			return false;
		} else {
			return android.util.Patterns.PHONE.matcher(target).matches();
		}
	}

	public static final boolean isValidEmail(EditText editText) {
		String target = editText.getText().toString();
		if(target == null || target.trim().length() == 0) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
}
