/*
 * Hosts the five bottom tabs, each backed by one of the group activities, and keeps the selected
 * tab in step with outside requests. A tab can be switched in two ways: by a "tab.change"
 * broadcast while the activity lives, or by an "id" extra on the launching intent when it starts.
 * Tab clicks on some tabs are forwarded as "click.worksitelist" broadcasts carrying a dashboard
 * flag. The receiver is registered in onCreate and unregistered in onDestroy, so the two must stay
 * paired.
 */
package com.mirono.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.mirono.R;
import com.mirono.base.BaseTabActivity;
import com.mirono.util.CALogger;

public class HomeTabActivity extends BaseTabActivity {
	/**
	 * Reads the int extra "id" as a tab index, selects that tab and runs the tab-change handling
	 * with the index as a string, for example id 3 selects the team tab and passes "3".
	 */
	private BroadcastReceiver tabChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int id = intent.getExtras().getInt("id");
			setCurrentTab(id);
			onTabChanged(id + "");
			CALogger.getInstance(getApplicationContext()).print(
					"change tab=" + id);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTabWidget().setDividerDrawable(R.drawable.empty_divider);
		addTab(WorkSiteGroupActivity.class, "", getResources().getDrawable(
				R.drawable.tab_selector_worksite));
		addTab(CalendarGroupActivity.class, "", getResources().getDrawable(
				R.drawable.tab_selector_calendar));
		addTab(HomeGroupActivity.class, "", getResources().getDrawable(
				R.drawable.tab_selector_home));
		addTab(TeamGroupActivity.class, "", getResources().getDrawable(
				R.drawable.tab_selector_team));
		addTab(NotificationGroupActivity.class, "", getResources().getDrawable(
				R.drawable.tab_selector_notification));
		// The filter listens for "tab.change" in the default category, so senders must use that
		// action for the receiver above to fire.
		IntentFilter filter = new IntentFilter("tab.change");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(tabChangeReceiver, filter);
		// Index 2 is the third tab added, the home group, so the app opens on the dashboard.
		setCurrentTab(2);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The "id" extra is removed after use so a later onStart on the same intent does not jump
		// back to that tab; if it were absent the current tab would be kept as the default.
		if(getIntent().hasExtra("id")){
		setCurrentTab(getIntent().getIntExtra("id", getTabHost().getCurrentTab()));
		getIntent().removeExtra("id");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(tabChangeReceiver);
	}

	@Override
	protected void onTabClicked(int tabIndex) {
		super.onTabClicked(tabIndex);

		// Only tab 0, the work-site group, and tab 3, the team group, broadcast; the flag is false
		// for tab 0 and true for tab 3.
		if (tabIndex == 0) {
			Intent msg = new Intent("click.worksitelist");
			msg.putExtra("dashboard", false);
			sendBroadcast(msg);
		} else if(tabIndex==3){
			Intent msg = new Intent("click.worksitelist");
			msg.putExtra("dashboard", true);
			sendBroadcast(msg);
		}
	}
}
