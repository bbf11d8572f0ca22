/*
 * Lists the alerts of one location passed in under the 'location' extra. onCreate stores that
 * model in the inherited locationModel field, and every onResume fetches the alerts for its
 * location_id with a GetAlertsTask into one TimelineListAdapter2 built on the first load.
 * Completing a task or recording a like reloads the list, and rows and pictures open
 * PhotoDetailsActivity. The add-new button opens CreateDiscussionTaskActivity as an alert task for
 * the same location.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.mirono.adapter.TimelineListAdapter2;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.base.BaseActivity;
import com.mirono.callback.TaskStatusListener;
import com.mirono.task.GetAlertsTask;

import java.util.ArrayList;

public class AlertListActivity extends BaseActivity {
	private TimelineListAdapter2 adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common2);

		showMenuButton();
		getButton(R.id.btnAddNew).setOnClickListener(this);

		// Get selected location model
		this.locationModel = (LocationModel) getIntent().getExtras().get("location");
		// locationModel, taken from the required 'location' extra just above, is reused by
		// onResume, by every reload and by the add-new intent.
		showLocationName(locationModel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching in onResume refreshes the list after returning from the create or details
		// screens.
		loadAlerts(locationModel.location_id);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v.getId() == R.id.btnAddNew) {
			Intent intent = new Intent(AlertListActivity.this,
					CreateDiscussionTaskActivity.class);
			// Load it into intent
			intent.putExtra("location", locationModel);

			// Both isTask and isAlert are set here, while AssignmentListActivity sets only isTask.
			intent.putExtra("isTask", true);
			intent.putExtra("isAlert", true);
			startActivity(intent);
		}
	}

	/**
	 * Loads the alerts of a location
	 */
	private void loadAlerts(String location_id) {
		// The adapter is built and attached to the list only on the first load; later loads reuse
		// it.
		if (adapter == null) {
			adapter = new TimelineListAdapter2(AlertListActivity.this, false) {

				@Override
				public void doCompleteTask(View chk, TimelineModel model) {
					completeTask(chk, model, new TaskStatusListener() {

						@Override
						public void onTaskComplete(TimelineModel task) {
							loadAlerts(locationModel.location_id);
						}
					});
				}

				@Override
				public void onItemClick(TimelineModel model) {
					super.onItemClick(model);
					Intent intent = new Intent(AlertListActivity.this,
							PhotoDetailsActivity.class);
					intent.putExtra("model", model);
					intent.putExtra("type", "alert");
					startActivity(intent);
				};
				
				@Override
				public void onLikeRecorded() {
					loadAlerts(locationModel.location_id);
				}
				
				@Override
				public void onClickedPicture(PictureModel pic) {
					Intent i = new Intent(getActivityContext(), PhotoDetailsActivity.class);
					// REORDER_TO_FRONT brings an existing PhotoDetailsActivity instance to the
					// front instead of stacking a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("picture", pic);
					startActivity(i);
				}
			};
			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
		}

		GetAlertsTask task = new GetAlertsTask(this, "Loading",
				"Please wait...", true) {
			@Override
			public void onSuccess(ArrayList<?> alerts) {
				adapter.clear();
				// An empty result shows the no-data message and leaves the adapter cleared, so no
				// old rows remain.
				if(alerts.size() == 0)
				{
					showEmptyDataMsg(AlertListActivity.this);
				}else{
					for (Object obj : alerts) {
						TimelineModel m = (TimelineModel) obj;
						adapter.add(m);
					}
				}
				adapter.notifyDataSetChanged();
				
			};
		};
		// The location id is the task's only argument.
		task.execute(location_id);
	}
}
