/*
 * Screen that lists alerts without a location filter and hides the add-new buttons. Each time the
 * activity starts, loadAlerts fetches alerts through a GetAlertsTask and refills a single
 * AlertListAdapter that is created on the first load and reused afterwards. Completing a task from
 * a row reloads the list, tapping a row opens its details, and the back key returns to the
 * dashboard.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.mirono.adapter.AlertListAdapter;
import com.mirono.api.model.TimelineModel;
import com.mirono.base.BaseActivity;
import com.mirono.callback.TaskStatusListener;
import com.mirono.task.GetAlertsTask;
import com.mirono.util.CALogger;

import java.util.ArrayList;

public class AlertActivity extends BaseActivity {
	private AlertListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);

		// Hide add new button
		findViewById(R.id.subHeaderAddNew).setVisibility(View.GONE);
		findViewById(R.id.btnAddNew).setVisibility(View.GONE);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading in onStart refreshes the list whenever the screen becomes visible again, for
		// example after returning from the details screen.
		loadAlerts();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true marks the back key as consumed, so only switchToDashboard runs; other
		// keys go to the superclass.
		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			CALogger.getInstance(getApplicationContext()).print(
					"back key pressed");
			onBackPressed(); // Simply call onBackPressed
			break;

		default:
			retVal = super.onKeyUp(keyCode, event);// let system handle other
													// key
		}
		return retVal;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same back-key handling as onKeyUp, applied to the key-down event.
		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			CALogger.getInstance(getApplicationContext()).print(
					"back key pressed");
			onBackPressed(); // Simply call onBackPressed
			break;

		default:
			retVal = super.onKeyDown(keyCode, event);// let system handle other
														// key
		}
		return retVal;
	}

	@Override
	public void onBackPressed() {
		switchToDashboard();
	}

	/**
	 * Loads all alerts
	 */
	private void loadAlerts() {
		// The adapter and its binding to the list view are created only once; later calls just run
		// a new fetch into the same adapter.
		if (adapter == null) {
			adapter = new AlertListAdapter(AlertActivity.this) {

				@Override
				public void doCompleteTask(View chk, TimelineModel model) {
					completeTask(chk, model, new TaskStatusListener() {

						@Override
						public void onTaskComplete(TimelineModel task) {
							// Reloads after completion so the list shows the changed task.
							loadAlerts();
						}
					});
				}

				@Override
				public void onItemClick(TimelineModel model) {
					super.onItemClick(model);
					Intent intent = new Intent(AlertActivity.this,
							PhotoDetailsActivity.class);
					intent.putExtra("model", model);
					intent.putExtra("type", "alert");
					startActivity(intent);
				};
			};
			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
		}

		GetAlertsTask task = new GetAlertsTask(this, "Loading",
				"Please wait...", true) {
			@Override
			public void onSuccess(ArrayList<?> alerts) {
				// Clearing first replaces the old rows instead of appending duplicates on every
				// reload, and notifyDataSetChanged then redraws the list once.
				adapter.clear();
				for (Object obj : alerts) {
					TimelineModel m = (TimelineModel) obj;
					adapter.add(m);
				}
				adapter.notifyDataSetChanged();
			};
		};
		task.execute();
	}
}
