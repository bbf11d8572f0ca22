/*
 * Lets the user enter access notes and a project summary for a site model received as the
 * "location" extra. The user can then save the model through CreateLocationTask or hand it back to
 * the calling screen. onStart loads the model once and fills both fields. onClick first copies
 * both fields back into the model, then validates and saves, or returns the model. A successful
 * save shows a confirmation dialog whose buttons end this screen with an "isClose" result; for a
 * new site one of them also opens CreateSiteAddPeopleActivity.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirono.api.model.LocationModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateLocationTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.mirono.util.InputValidator;
import com.hs.view.ConfirmationDialog;
import com.hs.view.InfoDialog;

public class CreateSiteDetailsActivity extends BaseActivity{
	/**
	 * Server id of the site, taken from the incoming model or from a save result; null makes the
	 * next save a create, any other value makes it an update.
	 */
	private String locationId=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_site_details);
		
		Button create=getButton(R.id.btnCreateSiteDetails);
		Button edit=getButton(R.id.btnEditSiteDetails);
		
		create.setOnClickListener(this);
		edit.setOnClickListener(this);
		// The tutorial is fetched only while the inherited tutorialText is still null; the
		// returned value and any text later delivered to the listener both land in tutorialText.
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
		// A "location" extra is required. A non-null location_id means the site already exists, so
		// edit labels are shown and saving becomes an update. A later start keeps the model and
		// what was typed.
		if(locationModel!=null){
			return;
		}
		locationModel=(LocationModel)getIntent().getExtras().get("location");
		if(locationModel.location_id!=null){
			locationId=locationModel.location_id;
			getTextView(R.id.text_title).setText(getString(R.string.lbl_edit_site));
			getButton(R.id.btnCreateSiteDetails).setText(getString(R.string.lbl_save_changes));
		}
		else{
			getTextView(R.id.text_title).setText(getString(R.string.lbl_create_new_site));
			getButton(R.id.btnCreateSiteDetails).setText(getString(R.string.lbl_create_site));
		}
		CALogger.getInstance(getApplicationContext()).print("Return from site location "+locationModel.access_notes);
		showData();
	}
	
	/**
	 * Checks access notes before the summary, so one tap shows at most one error dialog; returns
	 * false when either field is empty by InputValidator's test.
	 */
	private boolean validated(){
		boolean isValid=true;
		EditText accessNotes=getEditText(R.id.edit_access_note);
		EditText summary=getEditText(R.id.edit_project_summary);
		
		if(InputValidator.isEmpty(accessNotes)){
			InfoDialog d=InfoDialog.getInstance(this, "ERROR", "Please enter access notes", "OK");
			d.show();
			isValid=false;
		}
		else if(InputValidator.isEmpty(summary)){
			InfoDialog d=InfoDialog.getInstance(this, "ERROR", "Please enter project summary", "OK");
			d.show();
			isValid=false;
		}
		return isValid;
	}

	@Override
	public void onClick(View v) {
		// Runs before any branch, so saving, editing and cancelling all use the model with the
		// text currently in the two fields.
		setData();
		if(v.getId()==R.id.btnCreateSiteDetails){
			if(validated()){
				updateSiteDetails();
			}
		}
		else if(v.getId()==R.id.btnEditSiteDetails){
			CALogger.getInstance(getApplicationContext()).print("on button editsit with site acc = "+locationModel.access_notes);
			Intent data=new Intent();
			data.putExtra("location", locationModel);
			data.putExtra("isUsingGps", getIntent().getBooleanExtra("isUsingGps", false));
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		else if(v.getId()==R.id.btnCancel){
			CALogger.getInstance(getApplicationContext()).print("on button cancel with site name= "+locationModel.name);
			Intent data=new Intent();
			data.putExtra("location", locationModel);
			data.putExtra("isUsingGps", getIntent().getBooleanExtra("isUsingGps", false));
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		// Any other id, such as the tutorial button, is handled by BaseActivity.
		super.onClick(v);
	}
	
	private void updateSiteDetails(){
		
		// Example: with locationId "12" the message is "Site Updated Successfully" and the task
		// title "Update Site"; with null they read "Created" and "Create Site".
		final String successMsg="Site "+(locationId!=null ? "Updated" : "Created")+" Successfully";
		String taskMsg="Create Site";
		if(locationId!=null){
			taskMsg="Update Site";
		}
		CreateLocationTask task= new CreateLocationTask(this, taskMsg, "please wait...", false){
			@Override
			public void onSuccess(String location_id) {
				// Captured before locationId is changed below, so it records whether this save was
				// a create.
				boolean isNew = locationId==null;
				// A null id, or the text "null" in any case, keeps the existing id, so an update
				// response without an id does not clear it.
				if(location_id!=null && !location_id.equalsIgnoreCase("null")){				
					locationId=location_id;
					locationModel.location_id=locationId;
				}
				// The last argument is passed as false; the second button reads "Add People" only
				// for a new site, and for an existing site it only runs the dialog's own reject
				// handling.
				ConfirmationDialog d=new ConfirmationDialog(CreateSiteDetailsActivity.this, "SUCCESS", successMsg, "Go Back", isNew ? "Add People" : "Cancel", false){
					@Override
					protected void onAccept() {
						super.onAccept();
						Intent data=new Intent();
						data.putExtra("location", locationModel);
						data.putExtra("isClose", true);
						setResult(RESULT_OK,data);
						finish();
					}

					@Override
					protected void onReject() {
						super.onReject();
						if(isNew){
							// Opens the people screen with the new id, then also returns isClose
							// to the caller so the whole create flow closes.
							Intent i=new Intent(CreateSiteDetailsActivity.this,CreateSiteAddPeopleActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("addToSite", true);
							i.putExtra("location_id", location_id);
							i.putExtra("location", locationModel);
							i.putExtra("isClose", true);
							startActivity(i);
							
							Intent data=new Intent();
							data.putExtra("location", locationModel);
							data.putExtra("isClose", true);
							setResult(RESULT_OK,data);
							
							finish();
						}
					}
				};
				d.show();
				d.setCanceledOnTouchOutside(false);
			}
		};
		
		// Passing true as the extra argument sends the model to the task's update path; a model
		// without an id is sent alone and created.
		if(locationId==null){
			task.execute(locationModel);
		}
		else{
			task.execute(locationModel,true);			
		}
	}
	
	/**
	 * Copies both fields into the model; showData below does the reverse, so text survives a
	 * return trip through the location screen.
	 */
	private void setData(){
		EditText accessNotes=getEditText(R.id.edit_access_note);
		EditText summary=getEditText(R.id.edit_project_summary);		
		locationModel.access_notes=accessNotes.getText().toString();
		locationModel.project_details=summary.getText().toString();
	}
	
	private void showData(){
		EditText access=getEditText(R.id.edit_access_note);
		access.setText(locationModel.access_notes);
		EditText summary=getEditText(R.id.edit_project_summary);
		summary.setText(locationModel.project_details);
	}
}
