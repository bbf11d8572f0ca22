package com.mirono.tabs;

import android.content.Intent;

import com.mirono.NotificationActivity;
import com.mirono.base.BaseActivityGroup;

/**
 * Tab container whose root screen is NotificationActivity.
 */
public class NotificationGroupActivity extends BaseActivityGroup {
	private Intent root;
	@Override
	public Intent getRootActivityIntent() {
		if (root == null) {
			root = new Intent(this, NotificationActivity.class);
		}
		return root;
	}

	
}
