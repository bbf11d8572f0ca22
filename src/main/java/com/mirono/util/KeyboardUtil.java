/*
 * Hides the soft keyboard in one of two ways: by setting the activity window's soft input mode to
 * always hidden, or by asking the input method manager to hide it for the window an EditText
 * belongs to.
 */
package com.mirono.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {
	
	public static void hideSoftKeyboard(Activity activity) {
		if (activity != null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	public static void hideSoftKeyboard(Context context, EditText edt) {
	    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }
}
