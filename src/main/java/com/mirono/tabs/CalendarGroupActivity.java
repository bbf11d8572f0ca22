/*
 * Supplies the tab group's root intent for CalendarActivity, creating it on the first request and
 * returning that same instance on every later call.
 */
package com.mirono.tabs;

import android.content.Intent;

import com.mirono.CalendarActivity;
import com.mirono.base.BaseActivityGroup;

public class CalendarGroupActivity extends BaseActivityGroup {
	private Intent root;
	@Override
	public Intent getRootActivityIntent() {
		if (root == null) {
			root = new Intent(this, CalendarActivity.class);
		}
		return root;
	}

	
}
