/*
 * Builds a tab bar whose tabs each host an activity started from an intent. On every tab switch or
 * tab tap, it sends the now-current BaseActivityGroup back to its root activity. Every addTab
 * rewires click listeners on all tab views, so a tap sets the tab, calls the onTabClicked hook,
 * then runs the same reset as a switch.
 */
package com.mirono.base;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.mirono.R;

public class BaseTabActivity extends TabActivity implements
		OnTabChangeListener {

	public static final String TAG = "BaseTabActivity";

	public void setCurrentTab(final int tabIndex) {
		getTabHost().setCurrentTab(tabIndex);
	}

	/**
	 * tabId is ignored; the reset applies to whatever activity is current after the change, and an
	 * activity other than a BaseActivityGroup is only logged.
	 */
	public void onTabChanged(final String tabId) {
		hideSoftKeyboard(this);

		try {
			if (getCurrentActivity() instanceof BaseActivityGroup) {
				final BaseActivityGroup activityGroup = (BaseActivityGroup) getCurrentActivity();
				activityGroup.startRootActivity();
			} else {
				Log.w(TAG, "Current activity should be BaseActivityGroup, but it is not");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(final android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tab_controller);
		getTabHost().setOnTabChangedListener(this);
	}

	protected void onStart() {

		super.onStart();
		hideSoftKeyboard(this);

	}

	protected void addTab(final Class<?> clazz, final String tabText) {
		addTab(clazz, tabText, null);
	}

	protected void addTab(final Class<?> clazz, final String tabText,
			final Drawable drawable) {
		final Intent intent = new Intent(this, clazz);
		addTab(intent, tabText, drawable);
	}

	protected void addTab(Intent intent, final String tabText) {
		addTab(intent, tabText, null);
	}

	protected void addTab(Intent intent, final String tabText,
			final Drawable drawable) {

		// The tab's id is the target component's class name, so the intent needs an explicit
		// component.
		final TabSpec spec = getTabHost().newTabSpec(
				intent.getComponent().getClassName());

		spec.setContent(intent);

		if (drawable == null)
			spec.setIndicator(tabText);
		else
			spec.setIndicator(tabText, drawable);

		getTabHost().addTab(spec);
		setTabClickListeners();

	}

	private void setTabClickListeners()

	{
		// Rerun after each added tab: it tags each tab view with its index and attaches a fresh
		// listener. A view whose tagging throws is skipped and gets no listener.
		int tabcount = getTabHost().getTabWidget().getChildCount();
		for (int i = 0; i < tabcount; i++) {
			try {
				View tabview = getTabHost().getTabWidget().getChildTabViewAt(i);
				tabview.setTag(Integer.valueOf(i));

			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			getTabHost().getTabWidget().getChildTabViewAt(i)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							final int crtTab = (Integer) v.getTag();
							getTabHost().setCurrentTab(crtTab);
							onTabClicked(crtTab);
							// Also called directly because TabHost reports no change when the
							// already-current tab is tapped, so even that tap resets the group to
							// its root.
							onTabChanged(crtTab + "");

						}
					});
		}

	}

	/**
	 * Called when the user selects a tab.
	 */
	protected void onTabClicked(final int tabIndex) {

	}

	private void hideSoftKeyboard(final Activity activity) {
		if (activity != null) {
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

}
