/*
 * Shows one site location's details and lets its creator open the edit screen. On launch and on
 * every return to the foreground, reload fetches the location by the id from the launching
 * intent's "location" extra and replaces the shared locationModel with the result. It then shows
 * or hides the edit button by comparing the creator id with the session's user_id and fills the
 * text views. A second fetch, by creator id, fills the contact fields. A successful edit returns
 * an updated location, which is stored and reloaded.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.GetLocationTask;
import com.mirono.task.GetMemberTask;

public class SiteDetailsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_details);
		showMenuButton();
		getTextView(R.id.txt_header).setText(getString(R.string.lbl_site_details));
		// The "location" extra is required; without it the first reload has no location id to
		// fetch.
		locationModel=(LocationModel)getIntent().getExtras().get("location");
		reload();
	}
	
	private void reload(){
		// The task is built anew on each call because an AsyncTask instance can run only once.
		GetLocationTask task = new GetLocationTask(getActivityContext(),"Loading","please wait",false){
			@Override
			public void onSuccess(LocationModel result) {
				locationModel=result;
				showLocationName(locationModel);
				Button edit=(Button)findViewById(R.id.btnAddNew);
				Session session=new Session(SiteDetailsActivity.this);
				// Only the user whose session user_id equals created_by_user sees the edit button;
				// everyone else gets it removed from the layout.
				if(locationModel.created_by_user.equals(session.get("user_id"))){
					edit.setVisibility(View.VISIBLE);
					edit.setText(R.string.lbl_edit);
					edit.setOnClickListener(SiteDetailsActivity.this);
				}else{
					edit.setVisibility(View.GONE);
				}
				loadSiteDetails(locationModel);
			}
		};
		// The id comes from the current locationModel, so after an edit the updated location is
		// what gets fetched.
		task.execute(locationModel.location_id);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible again, so changes made elsewhere are picked
		// up.
		reload();
	}
	
	private void loadSiteDetails(LocationModel locationModel) {
		if(locationModel.name!=null){
			getTextView(R.id.txt_name_site).setText(locationModel.name);
		}else{
			// With no name the header falls back to the id, e.g. id 42 gives "Site #42".
			getTextView(R.id.txt_name_site).setText("Site #"+locationModel.location_id);
		}
		
		// Example: address "1 Main St", city "Springfield", state "IL", zip "62701" gives "1 Main
		// St\nSpringfield, IL 62701"; a blank city drops the city and its comma.
		StringBuffer address=new StringBuffer();
		address.append(locationModel.address+"\n");
		if(locationModel.city!=null && locationModel.city.trim().length()>0){
			address.append(locationModel.city+", ");
		}
		
		if(locationModel.state!=null){
			address.append(locationModel.state);
		}
		
		if(locationModel.zip!=null){
			address.append(" "+locationModel.zip);
		}
		
		
		getTextView(R.id.txt_site_address).setText(address.toString());
		
		getTextView(R.id.txt_access_note).setText(locationModel.access_notes);
		
		getTextView(R.id.txt_summary).setText(locationModel.project_details);
		
		GetMemberTask task = new GetMemberTask(this,null,null,true){
			@Override
			public void onSuccess(UserModel user) {
				getTextView(R.id.txt_contact).setText(user.first_name+" "+(user.middle_name!=null ? user.middle_name+" " : "")+user.last_name);
				getTextView(R.id.txt_email).setText(user.email);
				getTextView(R.id.txt_phone).setText(user.work_number);
			}
		};
		// The contact shown is the site's creator, not the current user.
		task.execute(locationModel.created_by_user);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.btnAddNew){
			Intent intent=new Intent(this,CreateSiteLocationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("location", locationModel);
			// The edit screen gets the current model and must return it under "location" for the
			// refresh below to happen.
			startActivityForResult(intent, REQUEST_CODE_EDIT_SITE_DETAILS);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data or without a "location" extra leaves the current model alone.
		if(data!=null)if(requestCode==REQUEST_CODE_EDIT_SITE_DETAILS && data.hasExtra("location")){
			locationModel=(LocationModel) data.getExtras().get("location");
			reload();
		}
	}
	
}
