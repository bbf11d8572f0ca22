/*
 * Supplies the tab group's root intent for DashboardActivity, creating it on the first request and
 * returning that same instance on every later call.
 */
package com.mirono.tabs;

import android.content.Intent;

import com.mirono.DashboardActivity;
import com.mirono.base.BaseActivityGroup;

public class HomeGroupActivity extends BaseActivityGroup {
	private Intent root;
	@Override
	public Intent getRootActivityIntent() {
		if (root == null) {
			root = new Intent(this, DashboardActivity.class);
		}
		return root;
	}

	
}
