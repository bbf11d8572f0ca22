/*
 * Supplies the tab group's root intent for AlertActivity, creating it on the first request and
 * returning that same instance on every later call.
 */
package com.mirono.tabs;

import android.content.Intent;

import com.mirono.AlertActivity;
import com.mirono.base.BaseActivityGroup;

public class AlertGroupActivity extends BaseActivityGroup {
	private Intent root;
	@Override
	public Intent getRootActivityIntent() {
		if (root == null) {
			root = new Intent(this, AlertActivity.class);
		}
		return root;
	}
	
}
