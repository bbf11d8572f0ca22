package com.mirono.tabs;

import android.content.Intent;

import com.mirono.InMyNetworkActivity;
import com.mirono.base.BaseActivityGroup;

/**
 * Tab container whose root screen is InMyNetworkActivity.
 */
public class TeamGroupActivity extends BaseActivityGroup {
	private Intent root;
	@Override
	public Intent getRootActivityIntent() {
		if (root == null) {
			root = new Intent(this, InMyNetworkActivity.class);
		}
		return root;
	}

	
}
