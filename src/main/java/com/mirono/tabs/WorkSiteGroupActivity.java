/*
 * Group activity for the tab at index 0 in HomeTabActivity, whose root is WorkSiteListActivity.
 * The root intent is created on the first request, held in worksitelist and returned unchanged on
 * every later call.
 */
package com.mirono.tabs;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.mirono.WorkSiteListActivity;
import com.mirono.base.BaseActivityGroup;

public class WorkSiteGroupActivity extends BaseActivityGroup {
	private Intent worksitelist;

	@Override
	public Intent getRootActivityIntent() {
		if (worksitelist == null) {
			worksitelist = new Intent(this, WorkSiteListActivity.class);
		}
		return worksitelist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new IntentFilter("click.worksitelist")
				.addCategory(Intent.CATEGORY_DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
