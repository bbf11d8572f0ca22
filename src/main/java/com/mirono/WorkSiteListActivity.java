/*
 * Lists work sites returned by GetLocationsTask, fetching on every resume and again when Enter is
 * released in the search box, with its text as the query. The list adapter and its row callbacks
 * are built once, on the first load, and reused. A non-empty result replaces the adapter's rows;
 * an empty one keeps them and shows a dialog. Rows open SiteAlertActivity or, after confirmation,
 * leave a site and drop that row locally; the plus button opens site creation and back goes to the
 * dashboard.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mirono.adapter.WorkSiteListAdapter;
import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.GetLocationsTask;
import com.mirono.task.RemoveFromLocationTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.KeyboardUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class WorkSiteListActivity extends BaseActivity {

	private WorkSiteListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worksite_list);

		getButton(R.id.btnSettings).setVisibility(View.INVISIBLE);

		getButton(R.id.btnPlusIcon).setVisibility(View.VISIBLE);
		getButton(R.id.btnPlusIcon).setOnClickListener(this);
		getButton(R.id.btnTutorial).setOnClickListener(this);

		final EditText search = (EditText) findViewById(R.id.edit_search);
		search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-up of Enter triggers a search, so one press loads once; returning
				// false lets the field handle the key too.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					loadSites(search.getText().toString());
					KeyboardUtil.hideSoftKeyboard(WorkSiteListActivity.this, search);
				}

				return false;
			}
		});

		// The tutorial text is requested only when none is held; the listener stores it if it
		// arrives later.
		if (tutorialText == null) {
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);
			tutorialText = TutorialCache.getTutorial(getApplicationContext(), "worksites", new TutorialCache.OnReceivedTutorialListener() {

				@Override
				public void onReceive(String text) {
					tutorialText = text;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume with no query, so returning from site creation or detail reloads
		// the full list.
		loadSites(null);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v.getId() == R.id.btnPlusIcon) {
			Intent intent = new Intent(this, CreateSiteLocationActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		switchToDashboard();
	}

	private void loadSites(String query) {
		// Built only once; later calls just start a new fetch into the same adapter.
		if (adapter == null) {
			adapter = new WorkSiteListAdapter(this) {

				@Override
				public void viewSiteDetail(LocationModel loc) {
					Intent intent = new Intent(WorkSiteListActivity.this, SiteAlertActivity.class);
					intent.putExtra("location", loc);
					WorkSiteListActivity.this.startActivity(intent);
				}

				@Override
				public void removeFromSite(final LocationModel loc) {
					// Leaving a site needs confirmation; the removal task starts only in onAccept.
					ConfirmationDialog dialog = new ConfirmationDialog(WorkSiteListActivity.this.getParent(), "Remove from Site", "Do you really want to leave this site?", "Yes", "Cancel") {

						@Override
						protected void onAccept() {
							super.onAccept();

							RemoveFromLocationTask task = new RemoveFromLocationTask(getContext(), null, null, true) {

								@Override
								public void onSuccess(String res) {
									// The row is dropped locally on success instead of refetching
									// the list.
									adapter.remove(loc);
									adapter.notifyDataSetChanged();
								}

							};
							task.execute(loc.location_id);
							addTask(task);
						}

					};
					dialog.show();
				}

			};
			ListView list = getListView(R.id.list_work_sites);
			list.setAdapter(adapter);
		}

		GetLocationsTask task = new GetLocationsTask(getActivityContext(), "Loading", "Please wait...", false) {

			@Override
			public void onRestricted(String message) {
				handleRestricted(message);
			}

			@Override
			public void onSuccess(ArrayList<?> locations) {
				// Null or empty results leave the current rows in place and show the "No sites
				// found" dialog instead.
				if (locations != null && locations.size() != 0) {
					adapter.clear();
					for (Object obj : locations) {
						LocationModel location = (LocationModel) obj;
						adapter.add(location);
					}
					adapter.notifyDataSetChanged();
				}
				else {
					InfoDialog dialog = InfoDialog.getInstance(mContext, "Work Sites", "No sites found", "OK");
					// A failing show() is caught and printed, so the load callback does not crash.
					try {
						dialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		task.execute(query);
		addTask(task);
	}

}
