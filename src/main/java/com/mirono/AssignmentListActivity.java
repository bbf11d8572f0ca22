/*
 * Lists the assignments of one location passed in under the 'location' extra, reusing the common
 * list layout with its header retitled. Each onResume fetches the assignments for
 * locationModel.location_id with a GetAssignmentsTask into one TimelineListAdapter2 built on the
 * first load. Completing a task or recording a like triggers a reload, and rows open
 * PhotoDetailsActivity with type 'task'. The add-new button opens CreateDiscussionTaskActivity
 * flagged only as a task.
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
import com.mirono.task.GetAssignmentsTask;

import java.util.ArrayList;

public class AssignmentListActivity extends BaseActivity {
	private TimelineListAdapter2 adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common2);

		// Get selected location model
		this.locationModel = (LocationModel) getIntent().getExtras().get("location");

		showMenuButton();
		getButton(R.id.btnAddNew).setOnClickListener(this);
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_assignments));
		// locationModel must already be set from the extra when showLocationName and the first
		// onResume read it.
		showLocationName(locationModel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume picks up items created or completed on other screens.
		loadAssignments(locationModel.location_id);
	}

	/**
	 * Loads the assignments of a location
	 */
	private void loadAssignments(String location_id) {
		// The adapter and its list binding are created once; later calls only start a new fetch
		// into it.
		if (adapter == null) {
			adapter = new TimelineListAdapter2(AssignmentListActivity.this, false) {

				@Override
				public void doCompleteTask(View chk, TimelineModel model) {
					completeTask(chk, model, new TaskStatusListener() {

						@Override
						public void onTaskComplete(TimelineModel task) {
							// Reloads after completion so the list reflects the updated task.
							loadAssignments(locationModel.location_id);
						}
					});
				}

				@Override
				protected void onItemClick(TimelineModel model) {
					super.onItemClick(model);
					Intent intent = new Intent(AssignmentListActivity.this,
							PhotoDetailsActivity.class);
					intent.putExtra("model", model);
					intent.putExtra("type", "task");
					startActivity(intent);
				};
				
				@Override
				public void onLikeRecorded() {
					loadAssignments(locationModel.location_id);
				}
				
				@Override
				public void onClickedPicture(PictureModel pic) {
					Intent i = new Intent(getActivityContext(), PhotoDetailsActivity.class);
					// REORDER_TO_FRONT reuses an existing PhotoDetailsActivity instance instead of
					// stacking another.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("picture", pic);
					startActivity(i);
				}
			};
			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);
		}

		GetAssignmentsTask task = new GetAssignmentsTask(this, "Loading",
				"Please wait...", true) {
			@Override
			public void onSuccess(ArrayList<?> assignments) {
				// Clearing before refilling keeps reloads from appending duplicate rows.
				adapter.clear();
				// With no assignments the no-data message is shown and the list stays empty.
				if(assignments.size() == 0)
				{
					showEmptyDataMsg(AssignmentListActivity.this);
				}else{
					for(Object obj : assignments)
					{
						TimelineModel m = (TimelineModel)obj;
						adapter.add(m);
					}
				}
				adapter.notifyDataSetChanged();
			};
		};
		task.execute(location_id);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnAddNew) {
			Intent intent = new Intent(AssignmentListActivity.this,
					CreateDiscussionTaskActivity.class);
			// Load it into intent
			intent.putExtra("location", locationModel);
			// Only isTask is set here; AlertListActivity also sets isAlert.
			intent.putExtra("isTask", true);
			startActivity(intent);
		}
	}
}
