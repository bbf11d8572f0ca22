/*
 * Shared base for the app's screens. It wires the common header buttons and a toggleable site menu
 * to one click handler, which opens feature screens and passes them the current locationModel. It
 * routes image, file, site-edit and favorite results from started activities into hooks that
 * subclasses override, because here they only log or do nothing. It also offers helpers for
 * dialogs, date pickers, map type, Facebook invites, checkout, signout and subscription checks.
 * Tasks registered through addTask are killed in onStop, and the facebook helper gets lifecycle
 * calls only after initFBForInvite has created it.
 */
package com.mirono.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Billing;
import com.android.vending.billing.Sku;
import com.mirono.AlertListActivity;
import com.mirono.AssignmentListActivity;
import com.mirono.CalendarActivity;
import com.mirono.CreateAccount1Activity;
import com.mirono.CreateDiscussionTaskActivity;
import com.mirono.CreateSiteLocationActivity;
import com.mirono.DiscussionListActivity;
import com.mirono.FileListActivity;
import com.mirono.FolderListActivity;
import com.mirono.LoginActivity;
import com.mirono.PhotoDetailsActivity;
import com.mirono.R;
import com.mirono.SettingsActivity;
import com.mirono.SiteDetailsActivity;
import com.mirono.SkuListActivity;
import com.mirono.TeamListActivity;
import com.mirono.UserProfileActivity;
import com.mirono.api.model.AccountStatusModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.callback.TaskStatusListener;
import com.mirono.geofence.GeofenceManager;
import com.mirono.helper.Task;
import com.mirono.log.DefaultExceptionHandler;
import com.mirono.service.NearByService;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.task.AddBillingHistoryTask;
import com.mirono.task.CheckOutTask;
import com.mirono.task.CompleteTaskTask;
import com.mirono.task.GetAccountStatusTask;
import com.mirono.task.InviteMemberFBToLocationTask;
import com.mirono.task.SignoutTask;
import com.mirono.util.CALogger;
import com.mirono.util.KeyboardUtil;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.hs.HSFacebook;
import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.hs.util.FileUtil;
import com.hs.view.ConfirmationDialog;
import com.hs.view.FilePickerDialog;
import com.hs.view.InfoDialog;
import com.hs.view.TutorialDialog;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Site passed as the "location" extra by every menu entry. It is set by showLocationName and
	 * replaced after a successful site edit. The street view and map entries read its coordinates
	 * directly, so it must be set before those entries are used.
	 */
	public LocationModel locationModel;
	
	/**
	 * Stays null until initFBForInvite runs, so each lifecycle method checks for null before
	 * forwarding to it.
	 */
	protected HSFacebook facebook;
	/**
	 * These request codes are matched in order in onActivityResult alongside
	 * UserProfileActivity.REQUEST_CODE_ADD_FAVORITE, so each must differ from the others for its
	 * branch to be reached.
	 */
	protected static final int REQUEST_CODE_GALLERY = 1001;
	protected static final int REQUEST_CODE_CAMERA = 1002;
	protected static final int REQUEST_CODE_EDIT_SITE_DETAILS = 1003;
	protected static final int REQUEST_CODE_SELECT_FILE = 1004;
	protected static final int REQUEST_CODE_EDIT_EVENT = 1005;
	
	/**
	 * HTML shown by the tutorial button in onClick. It stays null unless a subclass assigns it.
	 */
	protected String tutorialText = null;
	
	/**
	 * Set to true by openFile once an editor or viewer has started, together with the file in
	 * mEditedFile. Nothing in this class resets it.
	 */
	protected boolean isFileEdited = false;
	protected File mEditedFile = null;
	
	/**
	 * Tasks registered through addTask, kept only so killAllThreads can stop them on onStop or
	 * signout.
	 */
	private ArrayList<Task> tasks = new ArrayList<Task>();
	
	public void addTask(Task task){
		tasks.add(task);
	}
	
	/**
	 * These lookups return null when the layout lacks the id, and the cast fails if the view is of
	 * another type.
	 */
	protected Button getButton(int resourceId){
		return (Button)findViewById(resourceId);
	}
	
	protected Spinner getSpinner(int resourceId){
		return (Spinner)findViewById(resourceId);
	}
	
	protected EditText getEditText(int resourceId){
		return (EditText)findViewById(resourceId);
	}
	
	protected CheckBox getCheckBox(int resourceId){
		return (CheckBox)findViewById(resourceId);
	}
	
	protected TextView getTextView(int resourceId){
		return (TextView)findViewById(resourceId);
	}
	
	protected ListView getListView(int resourceId){
		return (ListView)findViewById(resourceId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the subclass sets its content view. It enables the title-bar spinner
		// that the Facebook progress listener toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);	
		// Replaces the process-wide uncaught exception handler each time any subclass is created,
		// writing crashes to a file in the app's private files directory.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(new File(getFilesDir(), "C-AID-crash.log")));
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		KeyboardUtil.hideSoftKeyboard(this);
		
		// Header buttons are optional per layout, so each one is wired only when it exists.
		// Buttons handled in onClick but not wired here (tutorial, create account, account status)
		// need the subclass to set this as their listener.
		Button settings = getButton(R.id.btnSettings);
		if(settings != null){
			settings.setOnClickListener(this);
		}
		
		Button cancel = getButton(R.id.btnCancel);
		if(cancel != null){
			cancel.setOnClickListener(this);
		}
		
		Button back = getButton(R.id.btnBack);
		if(back != null){
			back.setOnClickListener(this);
		}
		
		Button menu = getButton(R.id.btnMenu);
		if(menu != null){
			menu.setOnClickListener(this);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches purely on view id, so any view with one of these ids that uses this listener
		// gets the same behaviour.
		if(v.getId() == R.id.btnTutorial){
			TutorialDialog builder = new TutorialDialog(getActivityContext());
			builder.setHtmlText(tutorialText);
			builder.show();
		}
		else if(v.getId() == R.id.btnCreateAccount){
			Intent i = new Intent(this, CreateAccount1Activity.class);
			startActivity(i);
		}
		else if(v.getId() == R.id.btnCancel || v.getId() == R.id.btnBack){
			finish();
		}
		else if(v.getId() == R.id.txt_account_status){
			v.setVisibility(View.GONE);
		}
		else if(v.getId() == R.id.btnSettings){
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		}
		else if(v.getId() == R.id.btnMenu){
			siteMenuClicked();
		}
		else if(v.getId() == R.id.btnMenuAlerts){
			// Each menu entry first calls siteMenuClicked, which hides the open menu, and then
			// launches its screen. REORDER_TO_FRONT brings back an existing instance of that
			// screen instead of stacking a new one.
			siteMenuClicked();
			Intent intent = new Intent(this, AlertListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuAssignments){
			siteMenuClicked();
			Intent intent = new Intent(this, AssignmentListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuCalendar){
			siteMenuClicked();
			Intent intent = new Intent(this, CalendarActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuCreateDiscussion){
			siteMenuClicked();
			Intent intent = new Intent(this, CreateDiscussionTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuDiscussions){
			siteMenuClicked();
			Intent intent = new Intent(this, DiscussionListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuEditLocation){
			siteMenuClicked();
			Intent intent = new Intent(this, CreateSiteLocationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			// Started for a result so the edited site comes back through the
			// REQUEST_CODE_EDIT_SITE_DETAILS branch of onActivityResult and replaces
			// locationModel.
			startActivityForResult(intent, REQUEST_CODE_EDIT_SITE_DETAILS);
		}
		else if(v.getId() == R.id.btnMenuFiles){
			siteMenuClicked();
			Intent intent = new Intent(this, FileListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuMapStreetView){
			siteMenuClicked();
			Intent map = new Intent(android.content.Intent.ACTION_VIEW);
			// Tries a street view URI first, then a web maps URL, then shows an error dialog. For
			// example, latitude 40.1 and longitude -75.2 give
			// "google.streetview:cbll=40.1,-75.2&mz=12" for the first attempt.
			try{
				 map.setData(Uri.parse("google.streetview:cbll=" +
						locationModel.getLatitude() + "," + locationModel.getLongitude() + "&mz=12"));
				startActivity(map);
			}
			catch(ActivityNotFoundException ex){
				map.setData(Uri.parse("http://maps.google.com/maps?layer=c&q=" +
						locationModel.getLatitude() + "," + locationModel.getLongitude()));
				try{
					startActivity(map);
				}
				catch(ActivityNotFoundException ex1){
					InfoDialog d = new InfoDialog(this, "ERROR", "No Application Found To Show Street View", "Close");
					d.show();
				}
			}
			

		}
		else if(v.getId() == R.id.btnMenuMapView){
			siteMenuClicked();
			Intent map = new Intent(android.content.Intent.ACTION_VIEW);
			// Unlike street view, this has no fallback, so startActivity throws if no app handles
			// geo URIs.
			map.setData(Uri.parse("geo:" +
					locationModel.getLatitude() + "," + locationModel.getLongitude() + "?z=12"));
			startActivity(map);
		}
		else if(v.getId() == R.id.btnMenuPhotos){
			siteMenuClicked();
			Intent intent = new Intent(this, FolderListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
			
		}
		else if(v.getId() == R.id.btnMenuSiteDetails){
			siteMenuClicked();
			Intent intent = new Intent(this, SiteDetailsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
		else if(v.getId() == R.id.btnMenuTeam){
			siteMenuClicked();
			Intent intent = new Intent(this, TeamListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("location", locationModel);
			startActivity(intent);
		}
	}
	
	public void doNothing(View v) {
		// placeholder method to avoid passing clicks to underlying views
	}
	
	/**
	 * Toggles the menu from its current isShown state. Each time the menu opens, it brings the
	 * menu to the front and attaches this listener to all twelve entries. When panel_site_menu
	 * exists, all twelve entry ids are assumed to exist as well, because each lookup is
	 * dereferenced without a check.
	 */
	protected void siteMenuClicked(){
		View siteMenu = findViewById(R.id.site_menu);
		if(siteMenu != null){
			// INVISIBLE keeps the menu's layout space, unlike GONE.
			siteMenu.setVisibility(siteMenu.isShown() ? View.INVISIBLE : View.VISIBLE);
			if(siteMenu.isShown()){
				siteMenu.bringToFront();
				View panelSiteMenu = findViewById(R.id.panel_site_menu);
				if(panelSiteMenu != null){
					findViewById(R.id.btnMenuAlerts).setOnClickListener(this);
					findViewById(R.id.btnMenuAssignments).setOnClickListener(this);
					findViewById(R.id.btnMenuCalendar).setOnClickListener(this);
					findViewById(R.id.btnMenuCreateDiscussion).setOnClickListener(this);
					findViewById(R.id.btnMenuDiscussions).setOnClickListener(this);
					findViewById(R.id.btnMenuEditLocation).setOnClickListener(this);
					findViewById(R.id.btnMenuFiles).setOnClickListener(this);
					findViewById(R.id.btnMenuMapStreetView).setOnClickListener(this);
					findViewById(R.id.btnMenuMapView).setOnClickListener(this);
					findViewById(R.id.btnMenuPhotos).setOnClickListener(this);
					findViewById(R.id.btnMenuSiteDetails).setOnClickListener(this);
					findViewById(R.id.btnMenuTeam).setOnClickListener(this);
				}
			}
		}		
	}
	
	protected void showDashboard(){
		Intent i = new Intent(this, HomeTabActivity.class);
		// CLEAR_TOP finishes every activity above an existing HomeTabActivity, returning to it
		// instead of opening a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
	}
	
	/**
	 * Tab indices as HomeTabActivity adds them: 0 work sites, 2 home, 3 team (the network).
	 */
	protected void switchToDashboard(){
		switchToTab(2);
	}
	
	protected void switchToWorkSites(){
		switchToTab(0);
	}
	
	protected void switchToNetwork(){
		switchToTab(3);
	}
	
	/**
	 * Tab switches go through a broadcast carrying the index in "id". If no receiver is
	 * registered, nothing happens.
	 */
	private void switchToTab(int id){
		sendBroadcast(new Intent("tab.change").putExtra("id", id));
	}
	
	/**
	 * Uses the passed activity, not this one, as the dialog's window context.
	 */
	protected void showEmptyDataMsg(Activity activity){
		InfoDialog.getInstance(activity, null, getString(R.string.lbl_no_results), "OK").show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(facebook != null){
			facebook.onDestroy();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(facebook != null){
			facebook.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(facebook != null){
			facebook.onPause();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops registered tasks whenever the screen leaves view, so work started with addTask
		// does not outlive a visible screen.
		killAllThreads();
	}

	/**
	 * Removes tasks from the front until the list is empty, so each task is killed exactly once
	 * and later addTask calls start from an empty list.
	 */
	private void killAllThreads(){
		while(!tasks.isEmpty()){
			Task task = tasks.remove(0);
			task.kill();
			Log.d("test", "task killed");
		}
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook sees every result first, including those this method also handles below.
		if(facebook != null){
			facebook.onActivityResult(requestCode, resultCode, data);
		}
		// Turns the picked content URI into a file path by reading the DATA column of its first
		// row. If the cursor is null, has no row, or returns a null path, the hook is not called.
		if(requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK && data != null){
			Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if(cursor != null){
	            if(cursor.moveToFirst()){
	            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            	picturePath = cursor.getString(columnIndex);
	            }
	            cursor.close();
            }
	       
	        if(picturePath != null){
	        	onImageSelectedFromGalleryOrCamera(picturePath, false);
	        }
		}
		else if(requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK){
			// A camera app that returns a URI is used first. Otherwise the file prepared in
			// getOutputMediaFile is used, but only if it has a non-zero length, which shows the
			// image was actually written.
			if(data != null && data.getData() != null){
				Uri fileUri = data.getData();
				onImageSelectedFromGalleryOrCamera(fileUri.getPath(), true);
			}
			else if(mediaFile != null && mediaFile.length() > 0){				
				onImageSelectedFromGalleryOrCamera(mediaFile.getPath(), true);
			}
		}
		else if(requestCode == REQUEST_CODE_EDIT_SITE_DETAILS && resultCode == RESULT_OK){
			if(data != null && data.hasExtra("location")){
				this.locationModel = (LocationModel)data.getExtras().get("location");
			}
		}
		else if(requestCode == REQUEST_CODE_SELECT_FILE){
			CALogger.getInstance(getApplicationContext()).print("got file-select response");
			if(resultCode == RESULT_OK){				
				CALogger.getInstance(getApplicationContext()).print("file select=OK");
			}
			else{
				CALogger.getInstance(getApplicationContext()).print("file select=CANCEL");
			}
			if(data == null){
				CALogger.getInstance(getApplicationContext()).print("got NULL file");
			}
			else{
				Uri uri = data.getData();
				CALogger.getInstance(getApplicationContext()).print("file=" + uri.toString());
				
				try {
					String filePath = FileUtil.getPath(this, uri);
					if(filePath != null){
						onFileSelected(filePath);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				
			}
		}
		else if(requestCode == UserProfileActivity.REQUEST_CODE_ADD_FAVORITE){
			if(resultCode == RESULT_OK){
				UserModel user = (UserModel)data.getExtras().get("user");
				createFavorite(user);
			}
		}
		else{
			// Results this class does not handle are only logged.
			CALogger.getInstance(getApplicationContext()).print("got some result, requestCode=" + requestCode + "; result=" + resultCode + "; hasExtra=" + (data != null), true);
		}
	}
	
	protected void onFileSelected(String filePath) {
		CALogger.getInstance(getApplicationContext()).print("selected file=" + filePath);
	}

	/**
	 * Only acts when the layout has btnSettings. It then swaps that button for btnMenu, which
	 * toggles the site menu through onClick.
	 */
	protected void showMenuButton(){
		Button settings = getButton(R.id.btnSettings);
		if(settings != null){
			settings.setVisibility(View.INVISIBLE);
			
			Button menu = getButton(R.id.btnMenu);
			if(menu != null){
				menu.setVisibility(View.VISIBLE);
				menu.setOnClickListener(this);
			}
		}	
	}
	
	/**
	 * Item 0 opens the camera and item 1 opens the gallery. The neutral button has a null
	 * listener, so it only dismisses the dialog.
	 */
	protected void selectImage(){
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Select Image");
		String[] actions = new String[2];
		actions[0] = "Take New Photo";
		actions[1] = "Choose From Existing";
		b.setItems(actions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					selectImageFromCamera();
				}
				else if(which == 1){
					selectImageFromGallery();
				}
			}
		});
		b.setNeutralButton("Nevermind", null);
		b.show();

	}
	
	protected void selectImageFromGallery(){
		// The pick result arrives under REQUEST_CODE_GALLERY, where onActivityResult resolves it
		// to a file path.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, REQUEST_CODE_GALLERY);
	}
	
	/**
	 * Last output file created for the camera. The camera branch of onActivityResult falls back to
	 * it when no URI comes back.
	 */
	private File mediaFile = null;
	protected void selectImageFromCamera(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		Uri fileUri = getOutputImageFileUri();
		// EXTRA_OUTPUT asks the camera app to write the full image into that file instead of
		// returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		 startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}
	
	/** Create a file Uri for saving an image */
	private Uri getOutputImageFileUri(){
	    return Uri.fromFile(getOutputMediaFile());
	}

	/** Create a File for saving an image */
	private File getOutputMediaFile(){
	    // Creates the subfolder under the public Pictures directory on demand, and returns null
	    // when it cannot be created.
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "MyCameraApp");

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            CALogger.getInstance(getApplicationContext()).print("camera failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	    return mediaFile;
	}
	
	/**
	 * Hook for both image sources; fromCamera tells which one. Here it only logs the path.
	 */
	protected void onImageSelectedFromGalleryOrCamera(String path, boolean fromCamera){
		CALogger.getInstance(getApplicationContext()).print("image selected:" + path);
	}
	
	protected void completeTask(final View checkBox, final TimelineModel task, final TaskStatusListener listener){
		// Defaults to offering the comment-or-photo follow-up after completion.
		completeTask(checkBox, task, listener, true);
	}
	protected void completeTask(final View checkBox, final TimelineModel task, final TaskStatusListener listener, final boolean canAddComment){
		// Uses the parent when this screen is embedded in another activity, so the dialogs attach
		// to the top-level window.
		final Activity activity;
		if(getParent() == null){
			activity = this;
		}
		else{
			activity = getParent();
		}
		ConfirmationDialog d = new ConfirmationDialog(activity, "Complete Task", "Do you really want to mark this task as complete?", "Yes", "Cancel"){
			@Override
			protected void onAccept() {
				super.onAccept();
				// Runs only after the user confirms. The task then carries the TimelineModel to
				// completion, and success leads to the optional follow-up dialog.
				CompleteTaskTask t = new CompleteTaskTask(activity, "Complete Task", "please wait...", true){
					@Override
					public void onSuccess(String responseId) {
						// The listener hears onTaskComplete here, and again if the user picks No,
						// Thanks in the follow-up dialog.
						listener.onTaskComplete(task);
						if(canAddComment){
							final Context taskContext = mContext;
							ConfirmationDialog d = new ConfirmationDialog(activity, "Task Complete", 
									"Please add a comment or photo to the task for completion.", "OK", "No, Thanks"){
								protected void onAccept() {
									super.onAccept();
									Intent i = new Intent(activity, PhotoDetailsActivity.class);
									// Records the signed-in user as completer before passing the
									// model to PhotoDetailsActivity.
									task.completed_by = new com.mirono.api.Session(taskContext).getUser().user_id;
									i.putExtra("model", task);
									startActivity(i);
								};
								protected void onReject() {
									super.onReject();
									listener.onTaskComplete(task);
								}
							};
							// Any exception from showing the follow-up dialog is printed and
							// ignored.
							try{
								d.show();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				t.execute(task);
			}
			@Override
			protected void onReject() {
				// Declining the first dialog unchecks the view, so callers must pass a CheckBox.
				super.onReject();
				((CheckBox)checkBox).setChecked(false);
			}
		};
		d.show();	
	}
	
	/**
	 * Stores a non-null loc as the current site, then shows its name in upper case, or "SITE # "
	 * plus its id when the name is empty. For example, "north yard" shows as "NORTH YARD", and an
	 * empty name with id 42 shows "SITE # 42". Exceptions are printed and ignored.
	 */
	public void showLocationName(LocationModel loc){
		try{
			TextView txtSiteName = (TextView)findViewById(R.id.txt_site_name);
			if(txtSiteName != null){
				if(loc != null){
					this.locationModel = loc;
				}
				if(loc.name != null && !loc.name.equals("")){
					txtSiteName.setText(loc.name.toUpperCase());
				}
				else{
					txtSiteName.setText("SITE # " + loc.location_id);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Bitmap getBitmap(String picturePath){
		// Stays -1 only when reading EXIF fails, and in that case the bitmap is returned
		// unrotated.
		int orientation = -1;
		try {
			ExifInterface exif = new ExifInterface(picturePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			e.printStackTrace();
		}
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, one sixteenth of the pixels. For example,
        // 4000x3000 becomes 1000x750.
        opts.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, opts);
        // A new bitmap is created whenever orientation was read, even when the matrix stays the
        // identity for normal orientation. A 90-degree rotation turns 1000x750 into 750x1000.
        if(orientation != -1){
        	Matrix matrix = new Matrix();
        	if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
        		matrix.postRotate(90);
        	}
        	else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
        		matrix.postRotate(180);
        	}
        	else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
        		matrix.postRotate(270);
        	}
        	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
        }

        return bitmap;
	}
	
	/**
	 * Clicking the view opens a picker set to today and writes the chosen date back as yyyy-MM-dd.
	 */
	protected void setupDate(final TextView tv){
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				DatePickerDialog picker = new DatePickerDialog(BaseActivity.this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months start at zero, just like GregorianCalendar, so they
						// pass straight through. For example, month 2, day 5 is formatted as
						// -03-05.
						Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						tv.setText(df.format(date));
					}
				}, 
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				picker.show();
				
			}
		});
	}
	
	/**
	 * Same as setupDate, but the text includes a time. The time is always 00:00:00, because only a
	 * date is picked.
	 */
	protected void setupCalendar(final TextView tv){
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				DatePickerDialog picker = new DatePickerDialog(BaseActivity.this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						tv.setText(df.format(date));
					}
				}, 
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				picker.show();
				
			}
		});
	}
	
	protected void showMapTypeChooser(){
		// Item order must match the switch cases below. The label in txt_mapview_type is updated
		// without a null check, so that view must exist.
		String[] items = new String[]{"Normal", "Terrain", "Satellite", "Hybrid"};
		Context context = this;
		if(getParent() != null){
			context = getParent();
		}
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle("Select Map Type");
		d.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					setMapType(GoogleMap.MAP_TYPE_NORMAL);
					getTextView(R.id.txt_mapview_type).setText("Normal");
					break;
				case 1:
					setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					getTextView(R.id.txt_mapview_type).setText("Terrain");
					break;
				case 2:
					setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					getTextView(R.id.txt_mapview_type).setText("Satellite");
					break;
				case 3:
					setMapType(GoogleMap.MAP_TYPE_HYBRID);
					getTextView(R.id.txt_mapview_type).setText("Hybrid");
					break;

				default:
					break;
				}
			}
			
			// Looks up the map fragment by id on each choice, and does nothing when either the
			// fragment or its map is missing.
			private void setMapType(int mapType){
				SupportMapFragment mf = 
						(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
				if(mf != null){
					GoogleMap map = mf.getMap();
					if(map != null){
						map.setMapType(mapType);
					}
				}
			}
		});
		d.setNeutralButton("Close", null);
		d.show();
	}
	
	/**
	 * source and dest are inserted into the URL as given, so callers pass forms the maps URL
	 * accepts, such as "lat,lng".
	 */
	public void showDirections(String source, String dest){
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse("http://maps.google.com/maps?saddr=" + source + "&daddr="+dest));
		startActivity(intent);
	}
	
	/**
	 * Records the file before launching anything. It tries an edit intent first, falls back to a
	 * view intent when no editor exists, and marks the file edited once either one starts.
	 */
	public void openFile(File file){
		mEditedFile = file;
		
		try{
			Intent editIntent =  new Intent(android.content.Intent.ACTION_EDIT);
			editIntent.setDataAndType(Uri.fromFile(file), FileUtil.getContentType(file));
			startActivity(editIntent);
			isFileEdited = true;
		}
        catch( android.content.ActivityNotFoundException e ) {
            try{
            	Intent openIntent =  new Intent(android.content.Intent.ACTION_VIEW);
            	openIntent.setDataAndType(Uri.fromFile(file), FileUtil.getContentType(file));
				startActivity(openIntent);
				isFileEdited = true;
            }
            catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
	}
	/**
	 * Opens a file picker at a fixed storage root. A picked file goes to the same onFileSelected
	 * hook as system file picks, and cancelling does nothing.
	 */
	protected void selectFile(){
		FilePickerDialog d = new FilePickerDialog(this, new File("/mnt/sdcard"), new FilePickerDialog.IOnFileSelectedListener() {
			
			@Override
			public void onSelectFile(File file) {
				onFileSelected(file.getPath());
			}
			
			@Override
			public void onCancel() {
				
			}
		});
		d.show();
	}
	
	/**
	 * The request code is sent both as an extra and as the result code, so the profile screen
	 * knows which reply to send back. For example, REQUEST_CODE_ADD_FAVORITE routes the reply into
	 * createFavorite.
	 */
	protected void showUserProfile(UserModel user, int requestCode){
		CALogger.getInstance(getApplicationContext()).print("show user: " + user.getFullName());
		Intent i = new Intent(this, UserProfileActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("user", user);
		i.putExtra("user_id", user.user_id);
		i.putExtra("requestCode", requestCode);
		i.putExtra("location", locationModel);
		startActivityForResult(i, requestCode);
	}
	
	public void signout(View v){
		// Stops pending tasks and starts an asynchronous checkout of any stored check-in without
		// waiting for it. On success, it opens the login screen with remember set to false and
		// finishes this screen.
		killAllThreads();
		final String check_in_id = GeofenceManager.get(getActivityContext(), "check_in_id");
		checkout(check_in_id);
		SignoutTask task = new SignoutTask(getActivityContext(), "Signout", "signing out, please wait...", false){
			@Override
			public void onSuccess() {
				Intent i = new Intent(mContext, LoginActivity.class);
				i.putExtra("remember", false);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
			}
		};
		task.execute();
	}
	
	/**
	 * Empty hook called with the user returned from the add-favorite flow.
	 */
	public void createFavorite(UserModel user){
		
	}

	/**
	 * Returns the parent when embedded, otherwise this activity. Dialogs and tasks here use it as
	 * their context.
	 */
	public Activity getActivityContext() {
		return getParent() != null ? getParent() : this;
	}
	protected void toast(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows and hides the title-bar spinner enabled in onCreate while the Facebook helper is busy.
	 */
	private HSFacebook.ProgressListener listener = new HSFacebook.ProgressListener() {
		
		@Override
		public void onStop() {
			setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		public void onStart() {
			setProgressBarIndeterminateVisibility(true);
		}
	};
	/**
	 * Meant to be called from a subclass's onCreate with its saved state. Once created, the helper
	 * also receives onResume, onPause, onDestroy and activity results, and a completed login opens
	 * the invite dialog.
	 */
	protected void initFBForInvite(Bundle savedInstanceState){
		facebook = new HSFacebook(listener){

			@Override
			public void onSessionOpened() {
								
			}

			@Override
			public void onSessionClosed() {
				
			}

			@Override
			public void onLogin() {
				CALogger.getInstance(getApplicationContext()).print("Facebook logged in");				
				showInviteDialog(getSession());
			}
			
		};
		facebook.onCreate(getActivityContext(), savedInstanceState);
	}
	
	protected void showInviteDialog(Session session){
		try{
			WebDialog.RequestsDialogBuilder b = new WebDialog.RequestsDialogBuilder(getActivityContext(), session);
			b.setTitle("Send Requests");
			b.setData("Contractors Aid");
			b.setMessage("Join me at Contractors Aid!");
			
			b.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					if(error != null){
						InfoDialog d = new InfoDialog(getActivityContext(), "ERROR", "There was some error sending Facebook invites.", "OK");
						d.show(); 
					}
					else{													
						ArrayList<String> fbidList = new ArrayList<String>();
						
						// Recipient ids come from keys that start with "to[". For example, keys
						// request, to[0] and to[1] yield two ids. No task is sent when the list is
						// empty.
						for(String key : values.keySet()){
							CALogger.getInstance(getApplicationContext()).print("key:value ==>  " + key + " = " + values.get(key));
							if(key.startsWith("to[")){
								fbidList.add(String.valueOf(values.get(key)));
							}
						}
						
						if(!fbidList.isEmpty()){
							InviteMemberFBToLocationTask task = new InviteMemberFBToLocationTask(getActivityContext(), "Sending Invites", "please wait...", true){
								@Override
								public void onSuccess(String response) {
									InfoDialog d = new InfoDialog(mContext, "Done", "Invites sent successfully", "OK");
									d.show();
								}
							};
							// Without a current site, the invite is sent with a null location id.
							if(locationModel != null){
								task.execute(locationModel.location_id, fbidList);
							}
							else{
								task.execute(null, fbidList);
							}
						}
					}
				}
			});
			b.build().show();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Does nothing for a null id. On success, it removes the geofence registered under the same
	 * check-in id.
	 */
	protected void checkout(final String check_in_id){
		if(check_in_id != null){
			CheckOutTask task = new CheckOutTask(getActivityContext(), null, null, true){
				@Override
				public void onSuccess(String check_out_id) {
					CALogger.getInstance(mContext).print("auto-checkout done; check_out_id=" + check_out_id, true);
					GeofenceManager.getInstance(getActivityContext()).removeGeofence(check_in_id);
				}
			};
			task.execute(check_in_id, "auto-checked out");
		}
	}
	
	protected void handleRestricted(final String message){
		// billing is checked on a separate thread so the dialog below is not blocked
		Thread th = new Thread(){
			@Override
			public void run() {
				try{
					// Polls every 100 ms until billing reports that it is connected, then reads
					// the owned items and fetches their store details.
					final Billing billing = new Billing(getActivityContext());
					billing.bind();
					//wait until connected
					do{
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}while(!billing.isConnected());
					//restore the purchase info
					ArrayList<String> skuList = billing.getOwnedItems();
					if(skuList != null && !skuList.isEmpty()){
						//now obtain the product details from google store
						final ArrayList<Sku> skuDetails = billing.getAvailableItems(skuList);
						//now send the purchase details to the server
						AddBillingHistoryTask task = new AddBillingHistoryTask(getActivityContext(), null, null, false){
							@Override
							public void onSuccess(String response) {
								CALogger.getInstance(mContext).print("handleRestriction(): subscription details sent to server");
							}
						};
						// Only the first item's details are sent, marked as paid.
						Sku sku = skuDetails.get(0);
						sku.paid = true;
						task.execute(sku);
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		th.start();
		
		
		// Shown while the billing thread runs. Individual users get Buy Now, which opens the store
		// list and keeps this screen, or Close, which finishes it. Other users get a notice that
		// finishes the screen when dismissed.
		try{
			com.mirono.api.Session session = new com.mirono.api.Session(getActivityContext());
			UserModel me = session.getUser();
			
			if(me.isIndividual()){
				ConfirmationDialog d = new ConfirmationDialog(getActivityContext(), "Subscription Expired", message, "Buy Now", "Close"){
					@Override
					protected void onAccept() {
						Intent intent = new Intent(getActivityContext(), SkuListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						BaseActivity.this.startActivity(intent);				
					}
					@Override
					protected void onReject() {
						super.onReject();
						finish();;
					}
				};
				d.show();
			}
			else{
				InfoDialog d = new InfoDialog(getActivityContext(), "Subscription Expired", message, "Close"){
					@Override
					public void onDismiss() {
						super.onDismiss();
						finish();
					}
				};
				d.show();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Checks the subscription status; starts nearby detection while days are left,
	 * otherwise stops it and shows the restriction notice.
	 */
	protected void checkAccountStatus(){
		GetAccountStatusTask task = new GetAccountStatusTask(getActivityContext(), null, null, true){
			
			@Override
			public void onReceivedStatus(AccountStatusModel status) {
				try{
					// A null value, "0", or a first word of "0" such as "0 days" counts as
					// expired. A value like "12 days" starts nearby tracking.
					if(status.days_left == null || 
							status.days_left.trim().equals("0") ||
							status.days_left.split(" ")[0].trim().equals("0")){
						stopNearbyDetection();
						handleRestricted("Your subscription has expired");
					}
					else{
						trackNearbySites();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.execute();
		// Registered so onStop kills the status request if the screen leaves view before it
		// answers.
		addTask(task);
	}

	/**
	 * Starts the NearByService and logs that nearby detection has started.
	 */
	protected void trackNearbySites() {
		Intent i = new Intent(this, NearByService.class);
		startService(i);
		CALogger.getInstance(this).print("nearby detection started");
	}
	/**
	 * Stops the NearByService and logs that nearby detection has stopped.
	 */
	protected void stopNearbyDetection() {
		Intent nearbyService = new Intent(this, NearByService.class);
	    stopService(nearbyService);
	    CALogger.getInstance(this).print("nearby detection stopped");
	}
}
