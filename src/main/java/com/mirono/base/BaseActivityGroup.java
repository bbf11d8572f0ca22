/*
 * Hosts a stack of child activities inside one ActivityGroup and shows only the top child's window
 * as its content. activityIds records child ids in start order: startChildActivity pushes,
 * onBackPressed pops and redisplays the child beneath, and startRootActivity destroys them all
 * before starting the subclass's root. A broadcast whose action is the subclass's class name
 * toggles the title-bar progress spinner through the Handler.
 */
package com.mirono.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public abstract class BaseActivityGroup extends ActivityGroup {
	private BroadcastReceiver progressReceiver;

	/**
	 * Any non-zero message shows the spinner and zero hides it, so callers only post 1 or 0.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			setProgressBarIndeterminateVisibility(msg.what != 0);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before any setContentView, which startRootActivity below performs through
		// startChildActivity.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("test", "got msg:" + intent.getAction()
						+ intent.getBooleanExtra("visible", false));
				if (BaseActivityGroup.this.getClass().getName().equals(intent.getAction())) {
					boolean visible = intent.getBooleanExtra("visible", false);
					// After 50 ms, visible=true posts 1 and shows the spinner; a false or missing
					// extra posts 0 and hides it.
					handler.sendEmptyMessageDelayed(visible ? 1 : 0, 50);
				}
			}
		};

		{
			IntentFilter ifd = new IntentFilter(getClass().getName());
			ifd.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			registerReceiver(progressReceiver, ifd);
		}

		// Created before startRootActivity, which loops over it and pushes onto it.
		activityIds = new ArrayList<String>();
		startRootActivity();
	}

	protected void onStart() {
		super.onStart();
		handler.sendEmptyMessage(1); // show progress
		handler.sendEmptyMessageDelayed(0, 10); // hide progress after 10 ms
		hideSoftKeyboard(this);
	}

	private ArrayList<String> activityIds;

	public abstract Intent getRootActivityIntent();

	/**
	 * Starts the root activity of the tab
	 */
	public void startRootActivity() {
		Intent rootIntent = getRootActivityIntent();
		Intent currentIntent = getCurrentActivity() != null ? getCurrentActivity()
				.getIntent() : null;
		if ((rootIntent != null)
				&& (currentIntent == null || rootIntent != currentIntent)) {
			rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			rootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The old root and the children above it are destroyed and forgotten, so back from the new
			// root shows no stale child.
			while (!activityIds.isEmpty()) {
				getLocalActivityManager().destroyActivity(activityIds.remove(activityIds.size() - 1), true);
			}

			// The root's id is the subclass's class name, and since the stack was just emptied it
			// sits at index 0.
			startChildActivity(getClass().getName(), rootIntent);

		}
	}

	/**
	 * Instead of starting a new activity, replace the current view
	 * 
	 * @param intent
	 */
	public void startChildActivity(String Id, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The id is pushed before the child starts, keeping activityIds in the same order as the
		// children; the child's decor view then replaces this group's content.
		activityIds.add(Id);

		Window window = getLocalActivityManager().startActivity(Id, intent);
		View view = window.getDecorView();
		setContentView(view);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Activity current = getLocalActivityManager().getCurrentActivity();
			if (current != null) {
				// Back goes to the visible child and is reported as handled; with no current
				// child, default handling applies.
				current.onKeyDown(keyCode, event);
				return true;

			}

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// With [root, A, B], B is popped and destroyed, A is popped, shown and pushed back,
		// leaving [root, A]. With only the root left, or if A's activity is gone, default back
		// handling runs.
		int length = activityIds.size() - 1;
		if (length > 0) {
			String Id = activityIds.remove(length);
			getLocalActivityManager().destroyActivity(Id, true);
			Id = activityIds.remove(--length);

			Activity parent = getLocalActivityManager().getActivity(Id);
			if (parent == null) {
				super.onBackPressed();

			} else {
				Window window = parent.getWindow();
				View view = window.getDecorView();
				setContentView(view);
				activityIds.add(Id);
			}
		} else {
			super.onBackPressed();
		}
	}

	private void hideSoftKeyboard(Activity activity) {
		if (activity != null) {
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		{
			unregisterReceiver(progressReceiver);
		}

	}

}
