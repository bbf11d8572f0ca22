/*
 * Collects a site's name and location, either as a typed address with city, zip and state or as
 * GPS coordinates from the device, a map pick or a map tap. It then saves the site through
 * CreateLocationTask, or hands it to CreateSiteDetailsActivity for more details. isUsingGps
 * decides which inputs are visible, which are validated and which are copied into locationModel by
 * setLocationData before every click is handled. showLocationOnMap writes coordinates, reverse
 * geocodes them into the address field through the onGeocode and onError callbacks, and moves the
 * map marker. While the screen is resumed, a timer redraws the map container every half second.
 */
package com.mirono;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.GpsTracker;
import com.mirono.task.CreateLocationTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.mirono.util.InputValidator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hs.view.ConfirmationDialog;
import com.hs.view.DropDownDialog;
import com.hs.view.InfoDialog;

import java.util.Timer;
import java.util.TimerTask;

public class CreateSiteLocationActivity extends BaseActivity implements GpsTracker.GeocodeListener{

	/**
	 * One tracker serves both the current-location request in switchLocationInput and the reverse
	 * geocoding in showLocationOnMap.
	 */
	private final GpsTracker gpsTracker=new GpsTracker(false, true);
	
	/**
	 * Last point shown on the map; it is passed to the map picker so the picker opens there.
	 */
	private LatLng selectedPoint;
	private final static int REQUEST_CODE_CHOOSE_LOCATION=300;
	/**
	 * True while coordinates rather than a typed address describe the site; saved in
	 * onSaveInstanceState and restored in onRestoreInstanceState.
	 */
	private boolean isUsingGps=false;
	private String locationId=null;
	/**
	 * A new timer is created in each onResume and cancelled in onPause, so at most one runs at a
	 * time.
	 */
	private Timer timer;
	
	/**
	 * Created on the main thread with the activity; the timer, GPS and geocode callbacks post
	 * through it so their view changes run on that thread.
	 */
	private final Handler handler=new Handler();
	
	/**
	 * Shows the states array in a dropdown and writes the chosen item into whichever TextView was
	 * tapped.
	 */
	private View.OnClickListener stateClickListener=new View.OnClickListener() {
		public void onClick(final View v) {
			String[] states = getResources().getStringArray(R.array.states);
			DropDownDialog d=new DropDownDialog(CreateSiteLocationActivity.this, "Select State", states, "Done") {

				@Override
				public void onSelected(int position, Object selectedItem) {
					((TextView) v).setText(selectedItem.toString());
				}

			};
			d.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_site_location);
		getButton(R.id.btnCreateSite).setOnClickListener(this);
		
		getButton(R.id.btnAddSiteDetails).setOnClickListener(this);
		getTextView(R.id.txt_use_gps).setOnClickListener(this);
		if(tutorialText==null){
			getButton(R.id.btnTutorial).setVisibility(View.VISIBLE);
			getButton(R.id.btnTutorial).setOnClickListener(this);
			tutorialText=TutorialCache.getTutorial(getApplicationContext(), "Create New Worksite", new TutorialCache.OnReceivedTutorialListener(){
				@Override
				public void onReceive(String text) {
					tutorialText=text;
				}
			});
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A later start keeps the model and what was typed.
		if(locationModel!=null){
			return;
		}
		// Create labels are the default; a model that already has an id switches them to edit
		// labels below.
		getTextView(R.id.text_title).setText(getString(R.string.lbl_create_new_site));
		getButton(R.id.btnCreateSite).setText(getString(R.string.lbl_create_site));
		
		// Without a "location" extra a blank model is created and the state picker is attached
		// here; with one, showData attaches the picker in address mode.
		if(getIntent().hasExtra("location")){
			locationModel=(LocationModel)getIntent().getExtras().get("location");
			if(locationModel.location_id!=null){
				locationId=locationModel.location_id;
				getTextView(R.id.text_title).setText(getString(R.string.lbl_edit_site));
				getButton(R.id.btnCreateSite).setText(getString(R.string.lbl_save_changes));
			}
			showData();
		}
		else{
			locationModel=new LocationModel();
			TextView state=getTextView(R.id.dropdown_site_state);
			state.setOnClickListener(stateClickListener);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// TimerTask runs on the timer's own thread, so the redraw is posted to the handler; the
		// first run comes after 500 ms, then every 500 ms.
		TimerTask task=new TimerTask(){
			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						refreshMapContainer();						
					}					
				});
			}			
		};
		timer=new Timer();
		timer.scheduleAtFixedRate(task, 500, 500);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the redraws while paused; onResume starts a fresh timer, since a cancelled Timer
		// cannot be scheduled again.
		timer.cancel();
		timer.purge();
	}
	
	// Toggles the map container's visibility to force it to redraw
	private void refreshMapContainer(){
		try {
			View container = findViewById(R.id.map_container);
			// Only a container that is currently on screen is redrawn, so address mode, where it
			// is gone, does nothing.
			if (container != null && container.isShown()) {
				container.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				container.invalidate();
				container.getParent().requestLayout();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Checks the name first; in address mode it then checks address, city and zip in that order,
	 * and otherwise the coordinate field; the state is not checked, and only the first failure is
	 * shown.
	 */
	private boolean validated(){
		boolean isValid=true;
		EditText name=getEditText(R.id.edit_site_name);
		EditText address=getEditText(R.id.edit_site_address);
		EditText city=getEditText(R.id.edit_site_city);
		EditText zip=getEditText(R.id.edit_site_zip);
		
		EditText gps=getEditText(R.id.edit_gps_coordinate);
		
		if(InputValidator.isEmpty(name)){
			InfoDialog d=InfoDialog.getInstance(this, "ERROR", "Please enter site name", "OK");
			d.show();
			isValid=false;
		}
		else if(!isUsingGps && address.isShown()){
			if(InputValidator.isEmpty(address)){
				InfoDialog d=InfoDialog.getInstance(this, "ERROR", "Please enter site address", "OK");
				d.show();
				isValid=false;
			}
			else if(InputValidator.isEmpty(city)){
				InfoDialog d=InfoDialog.getInstance(this, "ERROR", "Please enter city", "OK");
				d.show();
				isValid=false;
			}
			else if(InputValidator.isEmpty(zip)){
				InfoDialog d=InfoDialog.getInstance(this, "ERROR", "Please enter zip code", "OK");
				d.show();
				isValid=false;
			}
		}
		else if(InputValidator.isEmpty(gps)){
			InfoDialog d=InfoDialog.getInstance(this, "ERROR", "GPS address cannot be empty", "OK");
			d.show();
			isValid=false;
		}
		
		return isValid;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before super so the flag travels in the same bundle as the view state.
		outState.putBoolean("isUsingGps", isUsingGps);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onStart, so the saved mode overrides the one showData read from the
		// intent, and the fields of that mode are shown again.
		isUsingGps = savedInstanceState.getBoolean("isUsingGps");		
		switchLocationInput(isUsingGps);
	}
	
	@Override
	public void onClick(View v) {
		// Runs before any branch, so every button, cancel included, sees a model holding the
		// current field text.
		setLocationData();
		if(v.getId()==R.id.btnCreateSite){
			if(validated()){
				CALogger.getInstance(getApplicationContext()).print("location data "+locationModel.access_notes);
				createNewSite();
			}
		}
		else if(v.getId()==R.id.btnAddSiteDetails){
			// The details screen gets the model and the mode; its result arrives in
			// onActivityResult under the inherited REQUEST_CODE_EDIT_SITE_DETAILS code.
			if(validated()){
				CALogger.getInstance(getApplicationContext()).print("location data send to edit "+locationModel.access_notes);
				Intent i=new Intent(CreateSiteLocationActivity.this, CreateSiteDetailsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("location", locationModel);
				i.putExtra("isUsingGps", isUsingGps);
				startActivityForResult(i,REQUEST_CODE_EDIT_SITE_DETAILS);
			}
		}
		else if(v.getId()==R.id.txt_use_gps){
			// Enters GPS mode; rejecting the location prompt in switchLocationInput is the path
			// back to address mode on this screen.
			switchLocationInput(true);
		}
		else if(v.getId()==R.id.txt_choose_location_from_map){
			// The picker is seeded with the last shown point when there is one; its answer arrives
			// under REQUEST_CODE_CHOOSE_LOCATION.
			Intent i=new Intent(this,ChooseLocationFromMapActivity.class);
			if(selectedPoint!=null){
				i.putExtra("latitude", selectedPoint.latitude);
				i.putExtra("longitude", selectedPoint.longitude);
			}
			startActivityForResult(i, REQUEST_CODE_CHOOSE_LOCATION);
		}
		else if(v.getId()==R.id.btnCancel){
			Intent data=new Intent();
			data.putExtra("location", locationModel);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		super.onClick(v);
	}
	
	private void createNewSite(){
		final String successMsg="Site "+(locationId!=null ? "Updated" : "Created")+" Successfully";
		String taskMsg="Create Site";
		if(locationId!=null){
			taskMsg="Update Site";
		}
		CreateLocationTask task= new CreateLocationTask(this, taskMsg, "please wait...", false){
			@Override
			public void onSuccess(final String location_id) {
				// isNew is read before the returned id replaces locationId; here the id is taken
				// as returned, whatever its value.
				boolean isNew = locationId==null;
				locationId=location_id;
				locationModel.location_id=locationId;
				// "Go Back" finishes without setting a result; "Add People", offered only for a
				// new site, opens the people screen and then finishes.
				ConfirmationDialog cd=new ConfirmationDialog(CreateSiteLocationActivity.this, "SUCCESS", successMsg, "Go Back", isNew ? "Add People" : "Cancel"){
					@Override
					protected void onAccept() {
						super.onAccept();
						finish();
					}

					@Override
					protected void onReject() {
						super.onReject();
						if(isNew){
							Intent i=new Intent(CreateSiteLocationActivity.this,CreateSiteAddPeopleActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("addToSite", true);
							i.putExtra("location_id", location_id);
							i.putExtra("location", locationModel);
							startActivity(i);
							finish();
						}
					}
				};
				cd.show();
				cd.setCanceledOnTouchOutside(false);
			}
		};
		
		// The extra true sends the model to the task's update path; a model without an id is sent
		// alone and created.
		if(locationId==null){
			task.execute(locationModel);
		}
		else{
			CALogger.getInstance(getApplicationContext()).print("in update site="+locationModel.access_notes);
			task.execute(locationModel,true);
		}
	}
	
	private void switchLocationInput(boolean useGps){
		isUsingGps=useGps;
		CALogger.getInstance(getApplicationContext()).print("using gps = "+useGps);
		EditText address=getEditText(R.id.edit_site_address);
		EditText city=getEditText(R.id.edit_site_city);
		EditText zip=getEditText(R.id.edit_site_zip);
		TextView state=getTextView(R.id.dropdown_site_state);
		TextView gps=getTextView(R.id.txt_use_gps);
		TextView usemap=getTextView(R.id.txt_choose_location_from_map);
		View mapContainer=findViewById(R.id.map_container);
		
		final EditText gpsCoordinate=getEditText(R.id.edit_gps_coordinate);
		EditText gpsAddress=getEditText(R.id.edit_gps_address);
		
		// Address mode shows the address, city, zip, state and "use GPS" inputs; GPS mode shows
		// the coordinate, geocoded address, map link and map instead.
		address.setVisibility(useGps ? View.GONE : View.VISIBLE);
		city.setVisibility(useGps ? View.GONE : View.VISIBLE);
		zip.setVisibility(useGps ? View.GONE : View.VISIBLE);
		state.setVisibility(useGps ? View.GONE : View.VISIBLE);
		gps.setVisibility(useGps ? View.GONE : View.VISIBLE);
		// Listeners are set again on every call; setOnClickListener replaces any earlier one
		// rather than adding a second.
		gps.setOnClickListener(this);
		gpsCoordinate.setVisibility(useGps ? View.VISIBLE : View.GONE);
		gpsAddress.setVisibility(useGps ? View.VISIBLE : View.GONE);
		usemap.setVisibility(useGps ? View.VISIBLE : View.GONE);
		usemap.setOnClickListener(this);
		mapContainer.setVisibility(useGps ? View.VISIBLE : View.GONE);
		
		if(useGps){
			CALogger.getInstance(getApplicationContext()).print("gpscoo val="+gpsCoordinate.getText().toString());
			// Empty coordinates prompt for the current location: OK starts tracking and each fix
			// is posted to the UI thread, where it writes "lat,lng" and moves the map; "Don't
			// Allow" returns to address mode; checkGPS runs as soon as the dialog is shown.
			if(InputValidator.isEmpty(gpsCoordinate)){
				ConfirmationDialog d=new ConfirmationDialog(this, "Create New Site", "\"MiroNo\" would like to use your current location.", "OK", "Don't Allow", false){
					protected void onAccept() {
						super.onAccept();
						gpsCoordinate.setHint(getString(R.string.hint_gps_coordinates)+": searching...");
						gpsTracker.track(CreateSiteLocationActivity.this, new GpsTracker.GpsListener(){
							@Override
							public void onUpdate(final Location location) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										gpsCoordinate.setText(location.getLatitude()+","+location.getLongitude());
										showLocationOnMap(location.getLatitude(), location.getLongitude());
									}});
								}
									
								@Override
								public void notFound() {
									InfoDialog d = new InfoDialog(CreateSiteLocationActivity.this, "GPS", "Location unavailable", "OK");
									d.show();
								}
							});
					};
					protected void onReject() {
						super.onReject();
						switchLocationInput(false);
					};
				};
				d.show();
				gpsTracker.checkGPS(this);
				
			}
			else{
				// Example: "-33.86,151.2" splits into "-33.86" and "151.2" and is shown on the
				// map; text with no comma leaves the map unchanged.
				String[] locParts=gpsCoordinate.getText().toString().trim().split(",");
				if(locParts!=null  && locParts.length>1){
					String lat=null;
					if(locParts.length>=1)
						lat=locParts[0];
					String lng=null;
					if(locParts.length>=2)
						lng=locParts[1];
					
					// Text that is not a number, such as "null,null", leaves the map as it is.
					try{
						showLocationOnMap(Double.parseDouble(lat), Double.parseDouble(lng));
					}catch(NumberFormatException ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The picker returns a LatLng under "point"; showing it also fills the coordinate field
		// and starts geocoding.
		if(requestCode==REQUEST_CODE_CHOOSE_LOCATION && resultCode==RESULT_OK){
			LatLng point=(LatLng)data.getExtras().get("point");
			showLocationOnMap(point.latitude, point.longitude);
		}
		else if(requestCode==REQUEST_CODE_EDIT_SITE_DETAILS && resultCode==RESULT_OK && data!=null){
			// The mode comes back from the details screen, which echoes the value this screen
			// sent; the default is address mode.
			isUsingGps=data.getBooleanExtra("isUsingGps", false);
			if(data.hasExtra("location")){
				CALogger.getInstance(getApplicationContext()).print("onActivityResult access note "+locationModel.access_notes);
				locationModel=(LocationModel)data.getExtras().get("location");
				// Stored back on the launching intent, so a recreated screen reloads this model
				// instead of creating a new one.
				getIntent().putExtra("location", locationModel);
				showData();
			}
			// A save on the details screen sets isClose, so this screen closes too and passes the
			// model on.
			if(data.hasExtra("isClose") && data.getExtras().getBoolean("isClose")){
				Intent idata=new Intent();
				idata.putExtra("location", locationModel);
				setResult(RESULT_OK, idata);
				finish();
			}
		}
	}
	
	private void setLocationData(){
		EditText name=getEditText(R.id.edit_site_name);
		locationModel.name=name.getText().toString();
		EditText address=getEditText(R.id.edit_site_address);
		// The mode test matches validated(), so the fields copied here are the ones just checked.
		if(!isUsingGps && address.isShown()){
			EditText city=getEditText(R.id.edit_site_city);
			EditText zip=getEditText(R.id.edit_site_zip);
			TextView state=getTextView(R.id.dropdown_site_state);			
			locationModel.address=address.getText().toString();
			locationModel.city=city.getText().toString();
			locationModel.zip=zip.getText().toString();
			locationModel.state=state.getText().toString();
		}
		else{
			EditText gpscoordinate=getEditText(R.id.edit_gps_coordinate);
			// Example: "40.7,-74.0" gives lat "40.7" and lng "-74.0"; "40.7" gives lng null; empty
			// text gives a single empty part, so lat becomes "".
			String[] locParts=gpscoordinate.getText().toString().trim().split(",");
			if(locParts!=null){
				locationModel.lat=locParts.length>=1 ? locParts[0] : null;
				locationModel.lng=locParts.length>=2 ? locParts[1] : null;
			}
			// Address fields are cleared so a GPS site carries no earlier typed address.
			locationModel.address=null;
			locationModel.city=null;
			locationModel.zip=null;
			locationModel.state=null;
		}
	}
	
	private void showData(){
		// The mode comes from the launching intent's isUsingGps extra, false when it is absent.
		isUsingGps=getIntent().getBooleanExtra("isUsingGps", false);
		EditText name=getEditText(R.id.edit_site_name);
		name.setText(locationModel.name);
		
		if(isUsingGps){
			EditText gpscoordinate=getEditText(R.id.edit_gps_coordinate);
			// Null lat or lng are written as the text "null"; switchLocationInput then redraws the
			// map from this text.
			gpscoordinate.setText(locationModel.lat+","+locationModel.lng);
			this.switchLocationInput(isUsingGps);
		}
		else{
			EditText address=getEditText(R.id.edit_site_address);
			address.setText(locationModel.address);
			EditText city=getEditText(R.id.edit_site_city);
			city.setText(locationModel.city);
			EditText zip=getEditText(R.id.edit_site_zip);
			zip.setText(locationModel.zip);
			TextView state=getTextView(R.id.dropdown_site_state);
			state.setText(locationModel.state);
			// The state picker is attached only in address mode; in GPS mode the state field is
			// hidden.
			state.setOnClickListener(stateClickListener);
		}
	}
	
	private void showLocationOnMap(Double lat, Double lng){
		// Fills the coordinate field and starts reverse geocoding before touching the map, so both
		// happen even when the map fragment or map is unavailable.
		selectedPoint=new LatLng(lat, lng);
		EditText gpsCoordinate=getEditText(R.id.edit_gps_coordinate);
		gpsCoordinate.setText(lat+","+lng);
		gpsTracker.geocode(this, lat, lng, this);
		
		SupportMapFragment mf = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);		
		if(mf!=null) {			
			GoogleMap map = mf.getMap();    //initialize map
			if(map!=null){
				// Clearing first leaves a single marker; a tap on the map calls this method again
				// with the tapped point.
				map.clear();
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
				    @Override
				    public void onMapClick(LatLng point){
				    	showLocationOnMap(point.latitude, point.longitude);
				    }
				});
				MarkerOptions options=new MarkerOptions();
				try{
					LatLng latLng=new LatLng(lat, lng); 
					options.position(latLng);
			        // Zoom level 12 is used for every point, whether it comes from GPS, the picker
			        // or a tap.
			        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
			        map.addMarker(options);	        
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onGeocode(final String streetAddress, Address address) {
		handler.post(new Runnable(){
			@Override
			public void run() {
				EditText gpsAddress=getEditText(R.id.edit_gps_address);
				gpsAddress.setVisibility(View.VISIBLE);
				gpsAddress.setText(streetAddress);
			}
		});
	}

	@Override
	public void onError(final String error) {
		handler.post(new Runnable(){
			@Override
			public void run() {
				EditText gpsAddress=getEditText(R.id.edit_gps_address);
				gpsAddress.setVisibility(View.VISIBLE);
				gpsAddress.setHint(error);
			}
		});
	}
}
