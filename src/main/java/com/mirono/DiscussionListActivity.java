/*
 * Shows the discussions for one location, taken from the "location" intent extra. Each resume
 * fetches that location's items and keeps only those whose discussion_only is "1", in an adapter
 * created once and then refilled. Completing a task or liking an item reloads the list, and the
 * add button opens the creation screen for the same location.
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
import com.mirono.task.GetDiscussionsForLocationTask;

import java.util.ArrayList;

public class DiscussionListActivity extends BaseActivity {

	private TimelineListAdapter2 adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_common2);
		// The intent must carry a "location" extra; onResume and every reload read its
		// location_id.
		locationModel = (LocationModel) getIntent().getExtras().get("location");
		
		showMenuButton();
		getButton(R.id.btnAddNew).setOnClickListener(this);
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_discussion));

		showLocationName(locationModel);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume shows items created on the add screen after returning from it.
		loadDiscussions(locationModel.location_id);
		
	}
	private void loadDiscussions(String location_id) {
		// The adapter and list binding are set up once; later calls only start a new fetch.
		if (adapter == null) {
			adapter = new TimelineListAdapter2(this, false) {
				@Override
				public void doCompleteTask(View chk, TimelineModel model) {

					completeTask(chk, model, new TaskStatusListener() {
						
						@Override
						public void onTaskComplete(TimelineModel task) {
							loadDiscussions(locationModel.location_id);
						}
					});
				}

				@Override
				protected void onItemClick(TimelineModel model) {
					super.onItemClick(model);
					Intent intent = new Intent(DiscussionListActivity.this, PhotoDetailsActivity.class);
					intent.putExtra("model", model);
					intent.putExtra("type", "checkin");
					startActivity(intent);
				}
				
				@Override
				public void onLikeRecorded(){
					loadDiscussions(locationModel.location_id);
				}

				@Override
				public void onClickedPicture(PictureModel pic) {
					Intent i = new Intent(DiscussionListActivity.this.getActivityContext(), PhotoDetailsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("picture", pic);
					startActivity(i);
				}
			};

			ListView list = getListView(R.id.list);
			list.setAdapter(adapter);

		}
		GetDiscussionsForLocationTask task = new GetDiscussionsForLocationTask(this, "Loading", "Please wait...",
				true) {

			@Override
			public void onSuccess(ArrayList<?> discussions) {
				// An empty result shows the empty-data message and leaves the previous rows in
				// place.
				if (discussions.size() == 0) {
					showEmptyDataMsg(DiscussionListActivity.this);
				} else {

					adapter.clear();
					for (Object obj : discussions) {
						TimelineModel m = (TimelineModel) obj;
						// Only entries marked "1" are kept; null or any other value is dropped.
						if(m.discussion_only != null && m.discussion_only.equals("1")){
							adapter.add(m);
						}
						
					}
					adapter.notifyDataSetChanged();
				}
			}
		};
		task.execute(location_id);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnAddNew){
			Intent intent = new Intent(this, CreateDiscussionTaskActivity.class);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
	}
}
