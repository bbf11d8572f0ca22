/*
 * Builds the main dashboard screen: a vertical menu with three panels (work-site map, timeline and
 * check-ins), each filled by a background task when its panel is selected. Creating the activity
 * registers a broadcast receiver that switches the menu back to the first panel, loads tutorial
 * text, sends a GCM token to the server and may ask once about a video. While resumed, a timer
 * posts a map-container redraw every 500 ms, and the currently open list is reloaded. Work sites
 * become map markers whose titles are their list indexes, which the info-window adapter and click
 * listener parse back to find the LocationModel. The hasLocations flag gates the redraws, and the
 * two list adapters are created once and then reused.
 */
package com.mirono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.CheckinListAdapter;
import com.mirono.adapter.TimelineListAdapter2;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.callback.TaskStatusListener;
import com.mirono.task.CheckOutTask;
import com.mirono.task.CreateAccountTask;
import com.mirono.task.GetCheckinsTask;
import com.mirono.task.GetLocationsTask;
import com.mirono.task.GetTimelinesTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.mirono.util.GCMUtil;
import com.mirono.util.KeyboardUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hs.util.VideoUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;
import com.hs.view.VerticalMenu;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardActivity extends BaseActivity implements View.OnKeyListener{
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * receiver and the timer thread run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Created on the first non-empty timeline result, then cleared and refilled on later loads.
	 */
	private TimelineListAdapter2 timelineAdapter;
	private VerticalMenu menu;
	private CheckinListAdapter checkinAdapter;
	/**
	 * A new Timer is made on each onResume because onPause cancels it, and a cancelled Timer
	 * cannot schedule again.
	 */
	private Timer timer;
	/**
	 * Set once work sites have been drawn and never reset; until then refreshMapContainer does
	 * nothing.
	 */
	private boolean hasLocations = false;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to true, so any broadcast with this action selects the
			// work-sites panel unless it explicitly passes false.
			boolean dashboard = intent.getBooleanExtra("dashboard", true);
			if(dashboard){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						menu.setSelectedIndex(0);
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard);
		
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		IntentFilter filter = new IntentFilter("click.worksitelist");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(receiver, filter);
		
		// Must run before onResume, which reads the menu's selected index.
		setupVerticalMenu();
		
		getButton(R.id.btnCreateSite).setOnClickListener(this);
		
		getTextView(R.id.txt_mapview_type).setOnClickListener(this);
		
		getButton(R.id.btnTutorial).setOnClickListener(this);
		getButton(R.id.btnSettings).setVisibility(View.VISIBLE);
		if(tutorialText == null){
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);
			// The returned text is used at once, and the listener replaces it if the tutorial text
			// arrives later.
			tutorialText = TutorialCache.getTutorial(getApplicationContext(), "dashboard", new TutorialCache.OnReceivedTutorialListener() {
				
				@Override
				public void onReceive(String text) {
					tutorialText = text;
				}
			});
		}
		
		setupGCM();
		
		final Session session = new Session(this);
		String ask = session.get("ask_for_video_play");
		// The prompt shows only while the stored flag is "true" (in any case); it is set to
		// "false" right after showing, so it is asked at most once, whatever the answer.
		if(ask != null && ask.equalsIgnoreCase("true")){
			
			ConfirmationDialog d = new ConfirmationDialog(getActivityContext(), "CONFIRM", "Would you like to watch a short video about Contractors AID?", "Yes", "No, Ask Later") {
				
				
				@Override
				protected void onAccept() {
					super.onAccept();
					VideoUtil.play(DashboardActivity.this.getActivityContext(), Api.URL_VIDEO);
				}
			};
			d.show();
			session.put("ask_for_video_play", "false");
		}
		
	}

	private void setupGCM() {
		// The token is sent only when registration returns one; any exception while building or
		// starting the task is printed and ignored.
		final String gcmToken = GCMUtil.register(getApplicationContext());
		if(gcmToken != null){
			try {
				CreateAccountTask task = new CreateAccountTask(getActivityContext(), null, null, false) {
					
					@Override
					public void onSuccess() {
						CALogger.getInstance(DashboardActivity.this.getApplicationContext()).print("GCM token sent to server successfully");
					}
				};
				Session session = new Session(getParent());
				
				// The record carries only the stored user_id and the new token.
				UserModel user = new UserModel();
				user.user_id = session.get("user_id");
				user.google_play_id = gcmToken;
				
				task.execute(user, true);
				addTask(task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkAccountStatus();
		// The empty onSuccess means results are ignored; the task exists only to retry check-out
		// calls queued earlier.
		CheckOutTask t = new CheckOutTask(getActivityContext(), null, null, false) {
			
			@Override
			public void onSuccess(String check_out_id) {
				
			}
		};
		t.processPendingCalls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a 500 ms delay and every 500 ms after that, the timer thread hands a container
		// redraw and a menu raise to the UI thread.
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						refreshMapContainer();
						if(menu != null){
							menu.bringToFront();
						}

					}

					
				});
			}

			
		};
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 500, 500);
		
		// Index 1 is the timeline and 2 the check-ins; the work-site panel (0) is reloaded only
		// when the menu changes to it or a search runs.
		int menuIndex = menu.getSelectedIndex();
		if(menuIndex == 1){
			reloadTimelines();
		} else if(menuIndex == 2){
			reloadCheckins();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// cancel stops further runs and purge drops the cancelled task from the timer's queue.
		timer.cancel();
		timer.purge();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	private void setupVerticalMenu(){
		menu = (VerticalMenu) findViewById(R.id.menu);
		menu.setOnMenuChangedListener(new VerticalMenu.IMenuChangedListener() {
			
			@Override
			public void onMenuChanged(int menuIndex, View handle) {
				
				// Indexes follow the add order below: 0 work sites, 1 timeline, 2 check-ins; work
				// sites load without a search query.
				if(menuIndex == 0){
					reloadWorkSites(null);
				} else if(menuIndex == 1){
					reloadTimelines();
				} else if(menuIndex == 2){
					reloadCheckins();
				}
			}
		});
		LayoutInflater inflator = getLayoutInflater();
		
		// Each panel is a handle view plus a contents view, and reload builds the menu from the
		// three pairs.
		View wsHandle = inflator.inflate(R.layout.panel_work_sites_handle, null);
		View wsContents = inflator.inflate(R.layout.panel_work_sites_contents, null);
		
		View tHandle = inflator.inflate(R.layout.panel_timeline_handle, null);
		View tContents = inflator.inflate(R.layout.panel_timeline_contents, null);
		
		View cHandle = inflator.inflate(R.layout.panel_checkins_handle, null);
		View cContents = inflator.inflate(R.layout.panel_checkins_contents, null);
		
		
		menu.add(wsHandle, wsContents);
		menu.add(tHandle, tContents);
		menu.add(cHandle, cContents);
		menu.reload();
	}
	private void reloadWorkSites(String query) {
		GetLocationsTask t = new GetLocationsTask(getActivityContext(), "Loading", "please wait...", false) {

			@Override
			public void onRestricted(String message) {
				handleRestricted(message);
			}

			@Override
			public void onSuccess(ArrayList<?> locations) {
				try {
					// A null or empty result only shows a dialog, leaving any markers already on
					// the map.
					if (locations == null || locations.size() == 0) {
						InfoDialog d = InfoDialog.getInstance(mContext, "Work Sites", "No work sites found", "OK");
						d.show();
					} else {
						GoogleMap map = getGoogleMap();

						if (locations.size() == 0) {
							map.clear();
						} else {
							// Showing the search box and listening for its keys lets Enter start a
							// filtered reload through onKey.
							hasLocations = true;
							EditText searchbox = getEditText(R.id.edit_search);
							searchbox.setVisibility(View.VISIBLE);
							searchbox.setOnKeyListener(DashboardActivity.this);
							View container = DashboardActivity.this.findViewById(R.id.map_container);
							// Toggling visibility forces the map container to redraw, the same
							// steps as refreshMapContainer.
							container.setVisibility(View.GONE);
							container.setVisibility(View.VISIBLE);
							container.invalidate();
							container.getParent().requestLayout();
							// With no map, the flag and search box are still set, but no markers
							// are drawn.
							if (map != null) {
								map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

										@Override
										public View getInfoWindow(Marker marker) {
											// marker titles hold the index into the locations list
											int index = Integer.parseInt(marker.getTitle());
											// For example, a title of "2" reads the third
											// location; every marker title is a decimal index set
											// in the loop below.
											LocationModel model = (LocationModel) locations.get(index);
											View v = getLayoutInflater().inflate(R.layout.panel_map_site_info, null);
											TextView siteName = (TextView) v.findViewById(R.id.txt_site_name);
											if(model.name != null){
												siteName.setText(model.name);
											} else {
												// Sites without a name fall back to their id, such
												// as "Site #17".
												siteName.setText("Site #" + model.location_id);
											}
											
											TextView siteAddress = (TextView) v.findViewById(R.id.txt_site_address);
											StringBuffer address = new StringBuffer();
											address.append(model.address + "\n");
											// City is added with a trailing ", " only when
											// non-blank; state and zip only when non-null, so city
											// A, state B, zip 1 gives the line "A, B 1".
											if(model.city != null && model.city.trim().length() > 0){
												address.append(model.city + ", ");
											}
											if(model.state != null){
												address.append(model.state);
											}
											if(model.zip != null){
												address.append(" " +model.zip);
											}
											siteAddress.setText(address.toString());
											TextView txtDir = (TextView) v.findViewById(R.id.txt_direction);
											// The direction label from the shared layout is hidden
											// on this screen.
											txtDir.setVisibility(View.GONE);
											return v;
										}

										@Override
										public View getInfoContents(Marker marker) {
											// Because getInfoWindow always returns a view, the map
											// uses it as the whole info window and this method is
											// not consulted.
											return null;
										}
									});
								map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

										@Override
										public void onInfoWindowClick(Marker marker) {
											// Tapping the window opens the site screen for the
											// location found by the same title-to-index lookup.
											int index = Integer.parseInt(marker.getTitle());
											LocationModel model = (LocationModel) locations.get(index);
											Intent i = new Intent(DashboardActivity.this, SiteAlertActivity.class);
											i.putExtra("location", model);
											startActivity(i);
										}
									});
								// Markers are cleared first so a search replaces the previous set
								// instead of adding to it.
								map.clear();
								int index = 0;
								for (Object obj : locations) {
									LocationModel m = (LocationModel) obj;
									MarkerOptions options = new MarkerOptions();
									options.title(index + "");
									// The index advances for every location, including those
									// skipped below, so titles stay aligned with list positions.
									index++;
									LatLng latLng;
									try {
										// Latitude and longitude are strings; if either fails to
										// parse, that site gets no marker and the loop continues.
										latLng = new LatLng(Double.parseDouble(m.lat), Double.parseDouble(m.lng));
										options.position(latLng);
										
										// The camera animates to each valid site at zoom 6 in
										// turn, so it ends on the last one added.
										map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 6));
										map.addMarker(options);
									} catch (Exception e) {
										
									}
									
								}
							}
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t.setMobile(false);
		// The query is null from the menu and the search-box text from onKey.
		t.execute(query);
		addTask(t);
	}

	
	private void reloadTimelines() {
		GetTimelinesTask t = new GetTimelinesTask(getActivityContext(), "Loading", "please wait...", false) {

			@Override
			public void onRestricted(String message) {
				handleRestricted(message);
			}

			@Override
			public void onSuccess(ArrayList<?> timelines) {
				// A null or empty result leaves the current list unchanged.
				if (timelines != null && timelines.size() != 0) {
					try {
						if (timelineAdapter == null) {
							timelineAdapter = new TimelineListAdapter2(DashboardActivity.this.getParent()) {
								@Override
								public void doCompleteTask(View chk, TimelineModel model) {
									// Completing a task or recording a like reloads the whole
									// timeline from the server.
									completeTask(chk, model, new TaskStatusListener() {
										
										@Override
										public void onTaskComplete(TimelineModel task) {
											reloadTimelines();
										}
									});
								}
								
								@Override
								protected void onItemClick(TimelineModel model) {
									super.onItemClick(model);
									Intent intent = new Intent(DashboardActivity.this, PhotoDetailsActivity.class);
									intent.putExtra("model", model);
									startActivity(intent);
								}
								
								@Override
								public void onLikeRecorded(){
									reloadTimelines();
								}

								@Override
								public void onClickedPicture(PictureModel pic) {
									Intent i = new Intent(DashboardActivity.this, PhotoDetailsActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									i.putExtra("picture", pic);
									startActivity(i);
								}
							};
							ListView lv = (ListView) findViewById(R.id.list_timeline);
							lv.setVisibility(View.VISIBLE);
							lv.setAdapter(timelineAdapter);
						}
						timelineAdapter.clear();
						for (Object obj : timelines) {
							TimelineModel m = (TimelineModel) obj;
							// Entries whose discussion_only is "0" are left out; null or any other
							// value is shown.
							if(m.discussion_only != null && m.discussion_only.equals("0")){
								continue;
							}
							timelineAdapter.add(m);
						}
						timelineAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
		};
		t.execute();
		addTask(t);
	}
	
	private void reloadCheckins() {
		GetCheckinsTask t = new GetCheckinsTask(getActivityContext(), "Loading", "please wait...", false) {

			@Override
			public void onSuccess(ArrayList<?> checkins) {
				// A null or empty result leaves the current list unchanged.
				if (checkins != null && checkins.size() != 0) {
					try {
						if (checkinAdapter == null) {
							checkinAdapter = new CheckinListAdapter(DashboardActivity.this);
							ListView lv = (ListView) findViewById(R.id.list_checkins);
							lv.setVisibility(View.VISIBLE);
							lv.setAdapter(checkinAdapter);
						}
						checkinAdapter.clear();
						for (Object obj : checkins) {
							CheckinModel m = (CheckinModel) obj;
							checkinAdapter.add(m);
						}
						checkinAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}
			}
		};
		t.execute();
		addTask(t);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key-up on the search box triggers a search; returning false lets the
		// EditText still handle the key.
		if(v.getId() == R.id.edit_search && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
			EditText searchbox = (EditText) v;
			refreshMapContainer();
			KeyboardUtil.hideSoftKeyboard(this, searchbox);
			
			// The load is asynchronous, so the redraw after it runs before the new markers arrive;
			// the timer redraws again later.
			reloadWorkSites(searchbox.getText().toString());
			refreshMapContainer();
			menu.bringToFront();
		}
		return false;
	}

	/**
	 * Toggles the map container's visibility to force it to be redrawn.
	 */
	private void refreshMapContainer() {
		// Does nothing until a work-site list has been shown, and also when the layout has no map
		// container.
		if(hasLocations){
			View container = DashboardActivity.this.findViewById(R.id.map_container);
			if(container != null){
				container.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				container.invalidate();
				container.getParent().requestLayout();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnCreateSite){
			Intent i = new Intent(this, CreateSiteLocationActivity.class);
			startActivity(i);
		}
		else if(v.getId() == R.id.txt_mapview_type){
			showMapTypeChooser();
		}
		
	}

	private GoogleMap getGoogleMap() {
		SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map can be null, which reloadWorkSites checks before drawing.
		return mf.getMap();
	}

	@Override
	protected void trackNearbySites() {
		Session session = new Session(this);
		String ask = session.get("detect_nearby_info");
		// The battery notice shows only while the stored flag is "true" and is then turned off;
		// tracking starts through super either way.
		if(ask != null && ask.equalsIgnoreCase("true")){
			
			InfoDialog d = new InfoDialog(getActivityContext(), null, "Detection of nearby worksites requires continuous use of GPS in the background which can dramatically decrease battery life. You can disable this from \"Personal\" Settings", "OK");
			d.show();
			session.put("detect_nearby_info", "false");
		} 
		
		super.trackNearbySites();
	}
}
