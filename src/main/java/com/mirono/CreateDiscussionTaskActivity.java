/*
 * Screen for posting either a discussion or a task or alert for the location passed in the intent.
 * A shared isTaskView flag, set by switchView, picks the visible panel and which of two picture
 * lists gets new photos and appears in the thumbnail strip. Members of the location are fetched
 * twice: once as the tagged list, preset to tagged, and once per panel switch for the assignee
 * dropdown. Creating runs a create task after validation; if that panel has photos, each file is
 * uploaded and then registered as a picture linked to the returned id, and the success dialog's
 * dismissal finishes the activity.
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateAlertTask;
import com.mirono.task.CreateDiscussionTask;
import com.mirono.task.CreatePictureTask;
import com.mirono.task.CreateTaskTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.FileUploadTask.FileData;
import com.mirono.task.GetMembersByLocationTask;
import com.mirono.task.TagCheckInTask;
import com.mirono.util.CALogger;
import com.mirono.util.InputValidator;
import com.hs.view.DropDownDialog;
import com.hs.view.InfoDialog;
import com.hs.view.TimeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;

public class CreateDiscussionTaskActivity extends BaseActivity {

	/**
	 * Holds every member of the location, each with a tagged flag; the whole list, ticked or not,
	 * goes to TagCheckInTask.
	 */
	private ArrayList<UserModel> taggedMembers = new ArrayList<UserModel>();
	/**
	 * Set from the assign-to dropdown; if still null, createTask leaves timeline.user_id unset.
	 */
	private UserModel assignedToUser;
	/**
	 * Photos are kept per mode, so an image attached on one panel is neither shown nor uploaded
	 * for the other.
	 */
	private ArrayList<FileData> picturesDiscussion = new ArrayList<FileData>();
	private ArrayList<FileData> picturesTask = new ArrayList<FileData>();
	/**
	 * Read when an image returns and when the grid refreshes, so it must reflect the panel visible
	 * at that moment.
	 */
	private boolean isTaskView = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_discussion_task);
		
		// The intent must carry a "location" extra; it is stored before switchView and
		// loadTaggedMembers, which both read its location_id.
		locationModel = (LocationModel) getIntent().getExtras().get("location");
		showLocationName(locationModel);
		showMenuButton();
		
		boolean isTask = getIntent().getBooleanExtra("isTask", false);
		// Besides the panels, this refreshes the thumbnails and starts the assignee fetch.
		switchView(isTask);
		
		CheckBox makeAlert = (CheckBox) findViewById(R.id.chk_make_alert);
		// This checkbox later decides whether createTask runs CreateAlertTask or CreateTaskTask.
		makeAlert.setChecked(getIntent().getBooleanExtra("isAlert", false));
		
		setupDate(getTextView(R.id.txt_due_date));
		
		Button discussion = getButton(R.id.btnDiscussion);
		Button task = getButton(R.id.btnTask);
		discussion.setOnClickListener(this);
		task.setOnClickListener(this);
		
		TextView changeTaggedMembers = getTextView(R.id.txt_change_tagged_members);
		changeTaggedMembers.setOnClickListener(this);
		
		View attachPhoto = findViewById(R.id.btnAttachPhotoToDiscussion);
		attachPhoto.setOnClickListener(this);
		
		attachPhoto = findViewById(R.id.btnAttachPhotoToTask);
		attachPhoto.setOnClickListener(this);
		
		Button createDiscussion = getButton(R.id.btnCreateDiscussion);
		Button createTask = getButton(R.id.btnCreateTask);
		createDiscussion.setOnClickListener(this);
		createTask.setOnClickListener(this);
		
		loadTaggedMembers();
	}
	
	private void changeTaggedMembers(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tagged Members");
		builder.setNeutralButton("Done", null);
		// Parallel arrays indexed like taggedMembers, so `which` in the listener points at the
		// same member.
		String [] items = new String[taggedMembers.size()];
		boolean [] checkedItems = new boolean[taggedMembers.size()];
		
		int index = 0;
		for(UserModel m : taggedMembers){
			items[index] = m.first_name + " " + m.last_name;
			checkedItems[index] = m.getIsTaggedMember();
			index++;
		}
		
		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The dialog is rebuilt from these flags each time it opens, so changes persist
				// between openings.
				taggedMembers.get(which).setIsTaggedMember(isChecked);
				updateTaggedMembers();
			}
		});
		
		builder.show();
	}
	
	private void loadTaggedMembers(){
		// Blank until the member fetch returns.
		getTextView(R.id.txt_tagged_members).setText("");
		GetMembersByLocationTask task = new GetMembersByLocationTask(this, null, null, true) {
			@SuppressWarnings("unchecked")
			public void onSuccess(ArrayList<?> users) {
				// Cleared first so a reload does not duplicate members; each fetched member starts
				// out tagged.
				taggedMembers.clear();
				for(Object obj : users){
					UserModel user = (UserModel) obj;
					user.setIsTaggedMember(true);
					taggedMembers.add(user);
				}
				updateTaggedMembers();
			};
		};
		task.execute(locationModel.location_id);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.btnDiscussion){
			switchView(false);
		}else if(v.getId() == R.id.btnTask){
			switchView(true);
		}else if(v.getId() == R.id.btnAttachPhotoToDiscussion){
			// Both attach buttons open the same picker; the target list depends on isTaskView when
			// the image comes back.
			selectImage();
		}else if(v.getId() == R.id.btnAttachPhotoToTask){
			selectImage();
		}else if(v.getId() == R.id.btnCreateDiscussion){
			EditText subject = (EditText) findViewById(R.id.edit_subject_discussion);
			EditText disc_comment = (EditText) findViewById(R.id.edit_comment_discussion);
			
			if(InputValidator.isEmpty(subject)){
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter subject", "OK");
				d.show();
			}else if(InputValidator.isEmpty(disc_comment)){
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter comment", "OK");
				d.show();
			}else{
				createDiscussion();	
			}
			
			
		}else if(v.getId() == R.id.btnCreateTask){
			EditText subject = (EditText) findViewById(R.id.edit_subject_task);
			TextView assignTo = getTextView(R.id.dropdown_assign_to);
			Date dueDate = null;
			try {
				String date = getTextView(R.id.txt_due_date).getText().toString();
				String time = ((TimeView)getTextView(R.id.txt_due_time)).getTime();
				// Date text and TimeView time are joined with a space and parsed with a
				// year-month-day hour:minute:second pattern; on ParseException the trace is
				// printed and dueDate stays null for the past-date check.
				dueDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			EditText task_comment = (EditText) findViewById(R.id.edit_comment_task);
			
			// Checks run in order and only the first failing one shows a dialog.
			if(InputValidator.isEmpty(subject)){
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter subject", "OK");
				d.show();
			}else if(InputValidator.isEmpty(task_comment)){
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter comment", "OK");
				d.show();
			}else if(InputValidator.isDateInPast(dueDate)){
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please select valid due date", "OK");
				d.show();
			}else if(InputValidator.isEmpty(assignTo)){
				InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please select asignee", "OK");
				d.show();
			}else{
				createTask();	
			}
		}else if(v.getId() == R.id.txt_change_tagged_members){
			changeTaggedMembers();
		}
	}
	
	private void createTagCheckins(String check_in_id){
		TagCheckInTask task = new TagCheckInTask(this, null, null, true) {
			@Override
			public void onSuccess(String check_in_id) {
			}
		};
		// Passes the whole member list with each member's flag, not just the ticked ones.
		task.execute(check_in_id, taggedMembers);
	}
	
	private void switchView(boolean isTask){
		isTaskView = isTask;
		findViewById(R.id.panel_discussion).setVisibility(isTask ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.panel_task).setVisibility(isTask ? View.VISIBLE : View.INVISIBLE);
		
		// Swaps the active and inactive backgrounds so the selected tab looks active.
		getButton(R.id.btnDiscussion).setBackgroundDrawable(isTask ? getResources().getDrawable(R.drawable.discussion288_notactive)  : getResources().getDrawable(R.drawable.discussion288_active));
		getButton(R.id.btnTask).setBackgroundDrawable(isTask ? getResources().getDrawable(R.drawable.task288_active)  : getResources().getDrawable(R.drawable.task288_notactive));
	
		updatePicturesGrid();
		// Each switch re-fetches members and replaces the dropdown's click listener.
		loadAssignTo();
	}
	
	private void loadAssignTo(){
		GetMembersByLocationTask task = new GetMembersByLocationTask(this, null, null, true) {
			@Override
			public void onSuccess(final ArrayList<?> users) {
				// The dropdown has no listener from this code until this callback runs.
				final TextView assignTo = getTextView(R.id.dropdown_assign_to);
				assignTo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DropDownDialog d = new DropDownDialog(mContext, "Select Member", users, "Done") {
							
							@Override
							public void onSelected(int which, Object selected) {
								// which is used as an index into the same users list given to the
								// dialog.
								UserModel user = (UserModel) users.get(which);
								assignedToUser = user;
								assignTo.setText(user.toString());
							}
						};
						d.show();
					}
				});
			}
		};
		task.execute(locationModel.location_id);
	}
	
	@Override
	protected void onImageSelectedFromGalleryOrCamera(String picturePath, boolean fromCamera) {
		super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);
		
		CALogger.getInstance(getApplicationContext()).print("image: " + picturePath);
		FileData data = new FileData();
		data.filepath = picturePath;
		// Uses the panel visible when the image arrives, not the one showing when the picker
		// opened.
		if(isTaskView){
			picturesTask.add(data);
		}else{
			picturesDiscussion.add(data);
		}
		updatePicturesGrid();
	}
	
	private void createDiscussion(){
		EditText subject = getEditText(R.id.edit_subject_discussion);
		EditText comment = getEditText(R.id.edit_comment_discussion);
		
		CheckinModel checkin = new CheckinModel();
		checkin.location_id = locationModel.location_id;
		checkin.discussion_title = subject.getText().toString();
		checkin.note = comment.getText().toString();
		
		CreateDiscussionTask task = new CreateDiscussionTask(this, "Create Discussion", "Please wait...", true) {
			@Override
			public void onSuccess(String check_in_id) {
				// When there are pictures, the success dialog comes from the upload's onFinished
				// instead.
				if(picturesDiscussion.size() > 0){
					uploadDiscussionPictures(check_in_id);
				}else{
					InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Discussion created successfully", "Done") {
						@Override
						public void onDismiss() {
							super.onDismiss();
							finish();
						}
					};
					d.show();
				}
				// Runs on every successful create, with or without pictures, alongside any upload.
				createTagCheckins(check_in_id);
			}
		};
		task.execute(checkin);
	}
	
	private void createTask(){
		EditText subject = getEditText(R.id.edit_subject_task);
		EditText comment = getEditText(R.id.edit_comment_task);
		CheckBox makeAlert = getCheckBox(R.id.chk_make_alert);
		
		TimelineModel timeline = new TimelineModel();
		timeline.location_id = locationModel.location_id;
		timeline.note = comment.getText().toString();
		timeline.title = subject.getText().toString();
		// Sent as the string "1" or "0".
		timeline.alert = makeAlert.isChecked() ? "1" : "0";
		if(assignedToUser != null){
			timeline.user_id = assignedToUser.user_id;	
		}
		// Built from the displayed text of both views, not from the dueDate parsed during
		// validation.
		timeline.due_date = getTextView(R.id.txt_due_date).getText().toString() + " " + getTextView(R.id.txt_due_time).getText().toString();
		
		// The alert or task choice also sets which id key uploadTaskPictures attaches to each
		// picture.
		if(makeAlert.isChecked()){
			CreateAlertTask task = new CreateAlertTask(this, "Create Alert", "Please wait...", true) {
				@Override
				public void onSuccess(String alert_id) {
					if(picturesTask.size() > 0){
						uploadTaskPictures(alert_id, true);	
					}else{
						InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Alert created successfully", "Done") {
							@Override
							public void onDismiss() {
								super.onDismiss();
								finish();
							}
						};
						d.show();
					}
				}
			};
			task.execute(timeline);
		}else{
			CreateTaskTask task = new CreateTaskTask(this, "Create Task", "Please wait...", true) {
				@Override
				public void onSuccess(String task_id) {
					if(picturesTask.size() > 0){
						uploadTaskPictures(task_id, false);	
					}else{
						InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Task created successfully", "Done") {
							@Override
							public void onDismiss() {
								super.onDismiss();
								finish();
							}
						};
						d.show();
					}
				}
			};
			task.execute(timeline);
		}
	}
	
	private void updateTaggedMembers(){
		StringBuffer buff = new StringBuffer();
		for(UserModel user : taggedMembers){
			if(user.getIsTaggedMember()){
				buff.append(user.first_name + " " + user.last_name + ", ");
			}
		}
		TextView tv = getTextView(R.id.txt_tagged_members);
		// Drop the trailing separator
		if(buff.lastIndexOf(",") > 0){
			tv.setText(buff.toString().substring(0, buff.lastIndexOf(",")));
		}else{
			tv.setText(buff.toString());	
		}
	}
	
	private void updatePicturesGrid(){
		ArrayList<FileData> pictures;
		if(isTaskView){
			pictures = picturesTask;
			CALogger.getInstance(getApplicationContext()).print("showing pictures for task");
		}else{
			pictures = picturesDiscussion;
			CALogger.getInstance(getApplicationContext()).print("showing pictures for discussion");	
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.container_pictures);
		
		// Rebuilt from scratch so switching panels replaces, rather than appends to, the
		// thumbnails.
		container.removeAllViews();
		
		for(FileData data : pictures){
			Bitmap bitmap = getBitmap(data.filepath);
			ImageView img = new ImageView(this);
			
			// Each thumbnail is 100 by 100 pixels with a 2-pixel gap on its right.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
			params.rightMargin = 2;
			img.setLayoutParams(params);
			img.setImageBitmap(bitmap);
			container.addView(img);
		}
		
		container.invalidate();
	}
	
	private void uploadDiscussionPictures(final String check_in_id){
		FileUploadTask task = new FileUploadTask(this, "UPLOAD", "uploading...", false) {
			@Override
			public void onFileUploaded(String newFileName) {
				CreatePictureTask t = new CreatePictureTask(mContext, null, null, true) {
					@Override
					public void onSuccess(String photo_id) {
						
					}
				};
				FileData data = new FileData();
				data.filepath = newFileName;
				BasicNameValuePair pair = new BasicNameValuePair("check_in_id", check_in_id);
				t.execute(data, locationModel.location_id, pair);
			}
			
			@Override
			public void onFinished() {
				InfoDialog d = new InfoDialog(mContext, "SUCCESS", "Discussion created successfully", "Done") {
					@Override
					public void onDismiss() {
						super.onDismiss();
						finish();
					}
				};
				d.show();
			}
		};
		task.execute(picturesDiscussion.toArray());
	}
	
	private void uploadTaskPictures(final String task_id, final boolean isAlert){
		FileUploadTask task = new FileUploadTask(this, "UPLOAD", "uploading...", false) {
			@Override
			public void onFileUploaded(String newFileName) {
				CreatePictureTask t = new CreatePictureTask(mContext, null, null, true) {
					@Override
					public void onSuccess(String photo_id) {
						
					}
				};
				FileData data = new FileData();
				data.filepath = newFileName;
				// The key matches what was created, so the picture is tied to the alert or the
				// task.
				BasicNameValuePair pair = new BasicNameValuePair((isAlert ? "alert_id" : "task_id"), task_id);
				t.execute(data, locationModel.location_id, pair);
			}
			
			@Override
			public void onFinished() {
				InfoDialog d = new InfoDialog(mContext, "SUCCESS", (isAlert ? "Alert" : "Task") + " created successfully", "Done") {
					@Override
					public void onDismiss() {
						super.onDismiss();
						finish();
					}
				};
				d.show();
			}
		};
		task.execute(picturesTask.toArray());
	}
	
}
