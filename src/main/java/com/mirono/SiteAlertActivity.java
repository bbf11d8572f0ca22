/*
 * Shows one site, passed in as the "location" intent extra, with its map marker, its timeline and
 * a button that toggles between check-in and check-out. Each onResume reads the site again. It
 * then starts the latest-check-in lookup, which picks the visible button and stores latestCheckin,
 * and the timeline load, shows the name and map, and starts a 500 ms timer that redraws the map
 * container. Check-in checks GPS and the site's boundary distance, asks for confirmation and
 * creates the check-in on the server. After that it registers an exit geofence, starts
 * CheckOutService and offers a cost-code or discussion step. Check-out needs latestCheckin from an
 * earlier successful lookup. A static Messenger lets other code ask the live instance to reload
 * its button and timeline.
 */
package com.mirono;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.TimelineListAdapter2;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.CheckinResponseModel;
import com.mirono.api.model.CostCodeModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.callback.TaskStatusListener;
import com.mirono.geofence.GeofenceManager;
import com.mirono.geofence.GeofenceModel;
import com.mirono.helper.GpsTracker;
import com.mirono.service.CheckOutService;
import com.mirono.service.NearByService;
import com.mirono.task.CheckOutTask;
import com.mirono.task.CreateCheckinTask;
import com.mirono.task.EmergencyTask;
import com.mirono.task.GetLatestCheckInForUserAndLocationTask;
import com.mirono.task.GetTimelinesTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hs.util.GeoUtils;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;
import com.hs.view.OptionDialog;
import com.hs.view.TutorialDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SiteAlertActivity extends BaseActivity{
	/**
	 * The most recent check-in returned by loadCheckinButton's task. It is null until that task
	 * succeeds or when the server has none, and checkout refuses to run unless both it and its
	 * check_in_id are set.
	 */
	private CheckinModel latestCheckin;
	/**
	 * Created on the first non-empty timeline result and kept after that, so later loads clear and
	 * refill the same adapter instead of replacing it.
	 */
	private TimelineListAdapter2 timelineAdapter;
        /**
         * Created on the thread that builds the activity, the main thread, so the timer can post
         * refreshMapContainer back to the UI thread. A Timer runs its tasks on its own background
         * thread, where views must not be touched.
         */
        private Handler handler = new Handler();
	/**
	 * A new Timer is made in each onResume and cancelled in onPause.
	 */
	private Timer timer;
        /**
         * Static, so other components can send MSG_RELOAD without holding a reference to the
         * activity; the handler acts on the locationModel field of the instance that created it.
         */
        public static Messenger messenger;
        
	/**
	 * Tracking runs only between onStart and onStop. getLocation can return null until a fix
	 * arrives, and callers then show "waiting for location..." or do nothing.
	 */
	private final GpsTracker gpsTracker = new GpsTracker(true);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_alert);	
        // An instance creates the static messenger when none is set, and onDestroy clears it, so a
        // later instance makes its own. Only MSG_RELOAD is handled: it reloads the check-in
        // button and the timeline, and every other value is ignored.
        if(messenger == null) {
            // handleMessage runs on the thread that created this Handler, the main thread here, so
            // the reloads below may touch views.
            messenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(msg.what == AppConstant.MSG_RELOAD) {
                        try {
                            loadCheckinButton(locationModel);//to change checkin button state
                            loadTimeline();//to add take note/task in timeline
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
        // Kept for startCheckoutGeofence, which registers the exit region after a successful
        // check-in.
        geofenceManager = GeofenceManager.getInstance(getApplicationContext());
        showMenuButton();
        getTextView(R.id.txt_mapview_type).setOnClickListener(this);
        // The value getTutorial returns is stored now, and the listener overwrites tutorialText
        // when text is delivered later.
        if(tutorialText == null) {
            getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
            getButton(R.id.btnTutorial).setOnClickListener(this);
            tutorialText = TutorialCache.getTutorial(getApplicationContext(), "Site Log", new TutorialCache.OnReceivedTutorialListener() {
                @Override
                public void onReceive(String text) {
                    tutorialText = text;
                }
            });
        }
        Button emergency = getButton(R.id.btnEmergency);
        emergency.setVisibility(View.VISIBLE);
        emergency.setOnClickListener(this);
        trackNearbySites();
    }
    GeofenceManager geofenceManager;
    
        
	@Override
    protected void onStart() {
        super.onStart();
        // GPS tracking is tied to visibility, so no fixes are requested while the activity is
        // stopped.
        gpsTracker.track(this);
    }

	@Override
    protected void onStop() {
        super.onStop();
        gpsTracker.stopTracking();
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        messenger = null;
    }


        /**
         * this is workaround to refresh map to show dirty markers.
         * This will reset visibility of map_container to gone and then again visible
         */
        private void refreshMapContainer() {
            // Runs every 500 ms while resumed. Exceptions are printed so a layout failure does not
            // crash the UI thread on each tick.
            try {
                View container = findViewById(R.id.map_container);
            
                // The isShown guard keeps a container hidden by siteMenuClicked hidden, because
                // toggling GONE then VISIBLE would reopen it.
                if(container != null && container.isShown()) { 
                    container.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);
                    container.invalidate();
                    container.getParent().requestLayout();
                }
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        protected void onResume() {
            super.onResume();
            // The launching intent must carry non-null extras with a LocationModel under
            // "location". Otherwise this line throws, and every load below depends on this field.
            locationModel = (LocationModel) getIntent().getExtras().get("location");
            // These calls only start asynchronous tasks or set up the map, so the button and
            // timeline are filled in later, when the tasks report back.
            loadCheckinButton(locationModel);
            loadTimeline();
            showLocationName(locationModel);
            loadSiteLocation(locationModel);
            // The task itself runs on the Timer thread and only forwards to the handler. With a
            // 500 ms delay and period, the first refresh comes half a second after resume and then
            // about twice a second.
            TimerTask tt = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            refreshMapContainer();
                        }
                    });
                }
            };
            timer = new Timer();
            timer.scheduleAtFixedRate(tt, 500, 500);
        }
        
        @Override
        protected void onPause() {
            super.onPause();
            // cancel stops future runs and purge drops the cancelled task. Because onResume makes
            // a fresh Timer each time, this keeps timers from piling up across pause and resume
            // cycles.
            timer.cancel();
            timer.purge();
        }
        
        @Override
        protected void siteMenuClicked() {
            super.siteMenuClicked();
            View mapContainer = findViewById(R.id.map_container);
            // Toggles the map: if it is shown it becomes GONE, otherwise VISIBLE. isShown is also
            // false when an ancestor view is hidden, so the container is then set to VISIBLE.
            mapContainer.setVisibility(mapContainer.isShown() ? View.GONE : View.VISIBLE);
        }

	final void loadCheckinButton(final LocationModel locationModel){
		// onSuccess treats a check-in as still open when date_check_out is null or empty. For
		// example, a check-in with date_check_out "" shows the check-out view and records this
		// site as the last check-in location. A null result or any non-empty date shows the
		// check-in view and clears that record.
		GetLatestCheckInForUserAndLocationTask task = new GetLatestCheckInForUserAndLocationTask(this, null, null, true) {
			@Override
			public void onSuccess(CheckinModel checkin){
				latestCheckin = checkin;
				if(checkin != null && (checkin.date_check_out == null || checkin.date_check_out.equals(""))) {
					getActivityContext().findViewById(R.id.view_checkin).setVisibility(View.GONE);
					getActivityContext().findViewById(R.id.view_checkout).setVisibility(View.VISIBLE);
					getActivityContext().findViewById(R.id.view_checkout).setOnClickListener(SiteAlertActivity.this);	
                                        // The record uses the locationModel field's id rather than
                                        // the parameter; the shown callers pass that same field.
                                        NearByService.setLastCheckInLocation(mContext, SiteAlertActivity.this.locationModel.location_id);
				}
				else {
					getActivityContext().findViewById(R.id.view_checkin).setVisibility(View.VISIBLE);
					getActivityContext().findViewById(R.id.view_checkout).setVisibility(View.GONE);
					getActivityContext().findViewById(R.id.view_checkin).setOnClickListener(SiteAlertActivity.this);
                                        NearByService.setLastCheckInLocation(mContext, null);
				}
			}
		};
		// The task is registered with addTask after it starts.
		task.execute(locationModel.location_id);
		addTask(task);
	}

        /**
         * Reads the locationModel field set in onResume, so it loads the timeline of the site
         * currently shown. Task completion, likes and MSG_RELOAD all call it again to refresh.
         */
        final void loadTimeline() {
            GetTimelinesTask t = new GetTimelinesTask(this, null, null, true) {
                @Override
                public void onRestricted(String message) {
                    handleRestricted(message);
                }
                
                @Override
                public void onSuccess(ArrayList<?> timelines) {
					// A null or empty result returns before touching the adapter, so entries from
					// an earlier load stay on screen.
					if(timelines==null || timelines.size()==0) {
						return;
					}
                    try {
                        
                        if(timelineAdapter == null) {
                            // The callbacks route back into this activity: completing a task or
                            // recording a like reloads the whole timeline, and item or picture
                            // clicks open PhotoDetailsActivity.
                            timelineAdapter = new TimelineListAdapter2(getActivityContext(), false) {
                                @Override
                                public void doCompleteTask(View chk, TimelineModel model) {
                                    completeTask(chk, model, new TaskStatusListener() {
                                        @Override
                                        public void onTaskComplete(TimelineModel task) {
                                            loadTimeline();//refresh list
                                        }
                                    });
                                }

                                @Override
                                protected void onItemClick(TimelineModel model) {
                                    super.onItemClick(model);
                                    // An item click sends the whole timeline model as "model". A
                                    // picture click below sends only the picture, and
                                    // REORDER_TO_FRONT brings an existing PhotoDetailsActivity
                                    // forward instead of stacking a new one.
                                    Intent intent = new Intent(getActivityContext(), PhotoDetailsActivity.class);
                                    intent.putExtra("model", model);
                                    startActivity(intent);
                                }

                                @Override
                                public void onLikeRecorded() {
                                    loadTimeline();//refresh list
                                }

                                @Override
                                public void onClickedPicture(PictureModel pic) {
                                    Intent i = new Intent(getActivityContext(), PhotoDetailsActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    i.putExtra("picture", pic);
                                    startActivity(i);
                                }
                            };
							// The ListView is wired once, together with the adapter's creation.
							// The empty view only takes effect after this first non-empty result.
							ListView lv = (ListView)findViewById(R.id.list_timeline);							
							lv.setVisibility(View.VISIBLE);
							lv.setAdapter(timelineAdapter);	
							lv.setEmptyView(findViewById(R.id.empty));
                        }
                        
                        // Clearing first makes each load a full replace. An element that is not a
                        // TimelineModel throws a ClassCastException, which the catch prints,
                        // leaving the list partly filled.
                        timelineAdapter.clear();
                        for(Object obj : timelines) {
                            TimelineModel m = (TimelineModel)obj;
                            timelineAdapter.add(m);
                        }
                        // A single notify after the bulk add redraws the list once.
                        timelineAdapter.notifyDataSetChanged();	
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            t.execute(locationModel.location_id);
            addTask(t);
        }
	

	/**
	 * Does nothing when the map fragment has no map yet. The info window, click handler and marker
	 * are set up only when a map exists.
	 */
	private void loadSiteLocation(final LocationModel m){
		GoogleMap map = getGoogleMap();
		if(map == null)return;
		
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning a full view from getInfoWindow replaces the default frame, which is
				// why getInfoContents returns null.
				View v = getLayoutInflater().inflate(R.layout.panel_map_site_info, null);
				TextView siteName = (TextView) v.findViewById(R.id.txt_site_name);
				// Without a name the title falls back to the id, so id 42 shows "Site #42".
				if(m.name != null)
					siteName.setText(m.name);
				else
					siteName.setText("Site #"+m.location_id);
				TextView siteAddress = (TextView) v.findViewById(R.id.txt_site_address);
				StringBuffer address = new StringBuffer();
				// For address "1 Main St", city "Springfield", state "IL" and zip "62701", this
				// builds "1 Main St\nSpringfield, IL 62701". A blank city drops the city and its
				// comma.
				address.append(m.address+"\n");
				if(m.city != null && m.city.trim().length() > 0)
					address.append(m.city + ", ");
				if(m.state != null)
				    address.append(m.state);
				if(m.zip != null)
					address.append(" "+m.zip);
				siteAddress.setText(address.toString());
				
				Button viewSiteButton = (Button)v.findViewById(R.id.btnViewSiteDetails);
				viewSiteButton.setVisibility(View.GONE);
				return v;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping the info window asks for directions from the current GPS fix to the
                // site.
                Location location = gpsTracker.getLocation();
				
				if(location != null){
					String sourceStr = location.getLatitude()+","+location.getLongitude();
					String destinationStr = "";
                                        // Coordinates are preferred when both are present. For lat
                                        // "40.1" and lng "-88.2" the destination is "40.1,-88.2";
                                        // otherwise the text address, city and state are joined
                                        // with spaces.
                                        if(m.lat != null && m.lng != null) {
                                            destinationStr = m.lat+","+m.lng;
                                        }else {
                                            destinationStr = m.address+" "+m.city+" "+m.state;
                                        }
                                        CALogger.getInstance(getApplicationContext()).print("sourse = "+sourceStr);
                                        CALogger.getInstance(getApplicationContext()).print("destination = "+destinationStr);
                                        showDirections(sourceStr, destinationStr);
				}
				else {
					// Without a fix there is a toast only while tracking is running; otherwise the
					// tap does nothing.
					if(gpsTracker.isTracking())
						toast("waiting for location...");
				}
            }
		});
		
        MarkerOptions options = new MarkerOptions();
        try{
        	// parseDouble throws on null or non-numeric coordinates, and the catch then skips both
        	// the marker and the camera move. Valid coordinates center the camera at zoom 12.
        	LatLng latLng = new LatLng(Double.parseDouble(m.lat), Double.parseDouble(m.lng));
	        options.position(latLng);
	        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
	        map.addMarker(options);
            CALogger.getInstance(getApplicationContext()).print("loaded marker : "+m.name);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Runs the check-in flow: GPS check, fix check, boundary check, confirmation, server call,
	 * then the follow-up steps.
	 */
	private void checkin() {
		// With GPS disabled, checkGPS runs and no check-in is attempted.
		if(!gpsTracker.isGpsEnabled()) {
			gpsTracker.checkGPS(getActivityContext());
			return;
		}
		final Session session = new Session(SiteAlertActivity.this);
		final UserModel user = session.getUser();
		// Session must hold a user here, and the note is built from the user's first and last
		// names and the site name.
		final String note = user.first_name +" "+user.last_name+ " is checking in to "+locationModel.name+".";
		final Location location = gpsTracker.getLocation();
		if(location != null){
			{//check out of boundary check for site to check in
				// getDistance's result is multiplied by 1000 as kilometres to metres, so 0.25
				// becomes 250.0.
				double distanceInMeters = (GeoUtils.getDistance(location.getLatitude(), location.getLongitude(), locationModel.getLatitude(), locationModel.getLongitude()) * 1000);
                                            //km  to m
                                CALogger.getInstance(getApplicationContext()).print("site is "+distanceInMeters+" meters away from user's location");
				// A boundary of zero or less turns the check off. With a boundary of 200, a
				// distance of 250 is refused and 150 goes on to the confirmation dialog.
				if(locationModel.getCheck_in_boundary() > 0 && distanceInMeters > locationModel.getCheck_in_boundary()){
                    String msg = locationModel.name+" is more than "+locationModel.check_in_boundary+" yards away, so you cannot check in!";
				    if(!gpsTracker.isGpsEnabled())
				    	msg += "\nPlease turn on GPS to get more accurate location and then retry.";
					// Dismissing the refusal dialog runs checkGPS.
					InfoDialog d = new InfoDialog(getActivityContext(), "Check In", msg, "OK") {
						@Override
						public void onDismiss() {
							gpsTracker.checkGPS(getActivityContext());//show gps settings
						}
					};
                                    // Exceptions from showing the dialog are printed instead of
                                    // propagating, and the method returns either way.
                                    try {
					d.show();
                                    }catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return;
				}
			}
                         // The fix captured above is reused after confirmation as the location
                         // stored with the checkout geofence.
                         ConfirmationDialog dialog = new ConfirmationDialog(getActivityContext(), "Checking In", note, "Confirm", "Cancel") {
                                    protected void onAccept() {
                                        super.onAccept();
                                        CreateCheckinTask task = new CreateCheckinTask(getActivityContext(), "CheckIn","please wait...", true) {

                                            @Override
                                            public void onSuccess(final CheckinResponseModel crm){
                                                // A null response changes nothing: the buttons stay
                                                // as they are and no geofence or service is started.
                                                if(crm != null) {
                                                    getActivityContext().findViewById(R.id.view_checkin).setVisibility(View.GONE);
                                                    getActivityContext().findViewById(R.id.view_checkout).setVisibility(View.VISIBLE);
                                                    getActivityContext().findViewById(R.id.view_checkout).setOnClickListener(SiteAlertActivity.this);

                                                    // OK opens the cost-code chooser when the response
                                                    // lists cost codes, and otherwise opens
                                                    // CreateDiscussionTaskActivity. "No, Thanks" reloads
                                                    // the timeline and the button.
                                                    ConfirmationDialog welcome = new ConfirmationDialog(mContext, "Welcome "+user.first_name+"!", "To enter a cost code or job description for this check in, select OK.", "OK", "No, Thanks") {
                                                        @Override
                                                        protected void onAccept() {
                                                            if(crm.cost_codes != null && crm.cost_codes.size() > 0) {
                                                                OptionDialog<CostCodeModel> d = new OptionDialog<CostCodeModel>(getActivityContext(), "Select Cost Code", crm.cost_codes) {
                                                                    @Override
                                                                    public void onYes() {
                                                                        final CostCodeModel cc = getSelectedItem();
                                                                        
                                                                        // updateCheckIn is a network call, so it runs on a
                                                                        // plain background thread and posts its result
                                                                        // dialog back through runOnUiThread. Any exception
                                                                        // during the call is printed and no result dialog
                                                                        // appears.
                                                                        Thread th = new Thread() {
                                                                            public void run() {
                                                                                try {
                                                                                    Api api = new Api();
                                                                                    final boolean success = api.updateCheckIn(crm.check_in_id, cc.cost_code);
                                                                                    CALogger.getInstance(mContext).print("cost code updated");
                                                                                    runOnUiThread(new Runnable() {
                                                                                       @Override
                                                                                       public void run() {
                                                                                           try {
                                                                                               InfoDialog d = new InfoDialog(getActivityContext(), 
                                                                                                       (success ? "SUCCESS" : "ERROR"), 
                                                                                                       (success ? "Cost Code updated successfully." : "Cost Code not updated."), 
                                                                                                       "OK");
                                                                                               d.show();
                                                                                           }catch(Exception ex) {
                                                                                               ex.printStackTrace();
                                                                                           }
                                                                                       }
                                                                                    });
                                                                                }catch(Exception ex) {
                                                                                    ex.printStackTrace();
                                                                                }
                                                                            }
                                                                        };
                                                                        th.start();
                                                                    }
                                                                };
                                                                d.setYesButton("Done");
                                                                d.setNoButton("Cancel");
                                                                d.setSingleChoiceEnabled(true);
                                                                d.show();
                                                            }else{
                                                                // With no cost codes, the discussion and task screen
                                                                // receives the site and the new check-in id.
                                                                Intent i = new Intent(mContext, CreateDiscussionTaskActivity.class);
                                                                i.putExtra("location", locationModel);
                                                                i.putExtra("checkin_id", crm.check_in_id);
                                                                startActivity(i);
                                                            }
                                                        }
                                                        
                                                        @Override
                                                        protected void onReject() {
                                                            loadTimeline();
                                                            loadCheckinButton(locationModel);
                                                        }
                                                        
                                                    };
                                                    welcome.show();
                                                    
                                                    // The geofence and the checkout service start right
                                                    // after the welcome dialog is shown, whatever the
                                                    // user then picks.
                                                    startCheckoutGeofence(locationModel, crm.check_in_id, location);//monitor checkout region so that automatically checkout
                                                    Intent checkoutService = new Intent(getActivityContext(), CheckOutService.class);
                                                    checkoutService.putExtra("location", locationModel);
                                                    checkoutService.putExtra("check_in_id", crm.check_in_id);
                                                    startService(checkoutService);
						}
					}
                                        
                                        // The circle is centered on loc with radius
                                        // check_out_boundary and never expires. It fires only on
                                        // EXIT, and the check-in id is its request id, so each
                                        // check-in gets its own fence. The radius and the stored
                                        // site come from the locationModel field; the only shown
                                        // caller passes that same field as loc.
                                        private void startCheckoutGeofence(LocationModel loc, String checkinId, Location gpsLocation) {
                                            Geofence.Builder geofence = new Geofence.Builder();
                                            geofence.setCircularRegion(loc.getLatitude(), loc.getLongitude(), locationModel.getCheck_out_boundary());
                                            geofence.setExpirationDuration(Geofence.NEVER_EXPIRE);
                                            geofence.setRequestId(checkinId);
                                            geofence.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                                                
                                            GeofenceModel geomodel = new GeofenceModel();
                                            geomodel.geofence = geofence.build();
                                            geomodel.location = gpsLocation;
                                            geomodel.locationModel = locationModel;
                                            geofenceManager.addGeofence(geomodel);
                                        }
                                    };
				// Only the site id and the note are set on the check-in sent to the server.
				CheckinModel checkin = new CheckinModel();
				checkin.location_id = locationModel.location_id;
				checkin.note = note;
				task.execute(checkin);
				addTask(task);
                            }
			};
			try {
                            dialog.show();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
		}
		else {
			// Without a fix there is a toast only while tracking is running; otherwise the tap is
			// ignored.
			if(gpsTracker.isTracking())
				toast("waiting for location...");
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Dispatches by view id; the base class's onClick runs first for every click.
		if(v.getId() == R.id.btnEmergency){
			Location location = gpsTracker.getLocation();
			if(location != null)	{
				// Sends the current coordinates, and the returned text is shown as HTML in a
				// TutorialDialog. This task is not passed to addTask.
				EmergencyTask et = new EmergencyTask(getActivityContext(), "Emergency","please wait...", false) {
					@Override
					public void onSuccess(String text){
						TutorialDialog builder = new TutorialDialog(getActivityContext());
				    	builder.setHtmlText(text);
				    	builder.show();
					}					
				};
				et.execute(location.getLatitude(), location.getLongitude());
			}else {
				toast("waiting for location...");
			}
		}
		else if(v.getId() == R.id.view_checkin) {
			checkin();
		}
		else if(v.getId() == R.id.view_checkout){
			// Check-out always asks for confirmation first, and only acceptance calls checkout.
			ConfirmationDialog d = new ConfirmationDialog(this, "Checking Out", "Are you sure you want to checkout ?", "Yes", "Cancel"){
				@Override
				protected void onAccept() {
					super.onAccept();
					checkout();
				}
			};
			d.show();
		}else if(v.getId() == R.id.txt_mapview_type) {
                    showMapTypeChooser();
                }
	}
	
	/**
		Perform check out task
	*/
	public void checkout(){
		// Depends on loadCheckinButton having stored a check-in with an id; otherwise an error
		// dialog is shown and no request is made.
		if(latestCheckin != null && latestCheckin.check_in_id != null){
			CheckOutTask task = new CheckOutTask(this, "CheckOut", "please wait...", true) {
				@Override
                                            public void onSuccess(String check_out_id){
                                                InfoDialog d = InfoDialog.getInstance(getActivityContext(), "SUCCESS", "CheckOut is successful!", "Close");
                                                d.show();
                                                getActivityContext().findViewById(R.id.view_checkin).setVisibility(View.VISIBLE);
                                                getActivityContext().findViewById(R.id.view_checkout).setVisibility(View.GONE);
                                                getActivityContext().findViewById(R.id.view_checkin).setOnClickListener(SiteAlertActivity.this);
                                                try{
                                                    // Resetting the notified flag lets NearByService
                                                    // notify about this site again. Any exception here
                                                    // is swallowed so the refresh below still runs.
                                                    NearByService.setNotified(mContext, SiteAlertActivity.this.locationModel.location_id, false);//so that may get notification of check in again
                                                }catch(Exception ex) {}
                                                // Reloading after the local view swap syncs
                                                // latestCheckin and the button with the server.
                                                loadCheckinButton(locationModel);
                                                loadTimeline();
                                            }
			};
			// The task gets the check-in id and the fixed text "checked out".
			task.execute(latestCheckin.check_in_id, "checked out");
			addTask(task);
		}
		else{
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Latest check in information is not available, Cannot CheckOut.", "OK");
			d.show();
		}
	}
	
	/**
	 * The layout must hold a SupportMapFragment with id R.id.map, or the cast or getMap call
	 * throws. getMap can return null when the map is not available, which loadSiteLocation checks.
	 */
	private GoogleMap getGoogleMap(){
		SupportMapFragment mf;
		GoogleMap map;
		mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		map = mf.getMap();
		return map;
	}

}
