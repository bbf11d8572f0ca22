/*
 * Shows the signed-in user's own profile: name, company, contact numbers, profile picture and a
 * grid of skills. Each onStart rereads the user from the session, so profile changes appear when
 * the screen returns. The skills come from an async task and the picture from a downloader whose
 * callback posts the bitmap through a handler. Tutorial text is fetched once per activity and kept
 * in a field for the tutorial dialog. The hardware back key and onBackPressed both lead to the
 * dashboard instead of the default back behaviour.
 */
package com.mirono;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.mirono.adapter.SkillsGridAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.task.GetSkillsTask;
import com.mirono.tutorial.TutorialCache;
import com.mirono.util.CALogger;
import com.hs.view.ExpandableHeightGridView;
import com.hs.view.TutorialDialog;

import java.util.ArrayList;

public class TeamActivity extends BaseActivity {
	/**
	 * Built when the activity is constructed on the main thread, so posts from the download
	 * callback run on the UI thread.
	 */
	private Handler handler=new Handler();
	private ImageDownloader imageGrabber;
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed here and sent to onBackPressed, so the default back handling never runs
		// on this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CALogger.getInstance(getApplicationContext()).print("back key pressed");
			onBackPressed();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CALogger.getInstance(getApplicationContext()).print("back key pressed");
			onBackPressed();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to the dashboard rather than closing this screen.
		switchToDashboard();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team);
		
		getTextView(R.id.lbl_my_network).setOnClickListener(this);
		
		getButton(R.id.btnTutorial).setOnClickListener(this);
	}
	
	private String tutorialText;
	@Override
	protected void onStart() {
		super.onStart();
		loadUserDetails();
		// Fetched only while null, so later onStart calls reuse the cached text.
		if(tutorialText==null){
			// The text can arrive by the return value or later through the listener; either one
			// fills the field the dialog reads.
			tutorialText=TutorialCache.getTutorial(getApplicationContext(), "team", new TutorialCache.OnReceivedTutorialListener() {
				@Override
				public void onReceive(String text) {
					tutorialText=text;
				}
			});
		}
	}
	
	private void loadUserDetails(){
		Session session=new Session(this);
		UserModel user=session.getUser();
		
		loadProfileImg(user);
		getTextView(R.id.txt_name).setText(user.first_name+" "+user.last_name);
		// With no business name, the company label keeps whatever text it already had.
		if(user.business_name!=null){
			getTextView(R.id.txt_comp_name).setText(user.business_name);
		}
		
		getTextView(R.id.txt_email).setText(user.email);
		getTextView(R.id.txt_website).setText(user.website);
		getTextView(R.id.txt_license).setText(user.license_number);
		getTextView(R.id.txt_work).setText(user.work_number);
		getTextView(R.id.txt_cell).setText(user.cell_number);
		getTextView(R.id.txt_fax).setText(user.fax_number);
		
		// The task is given the parent activity's context rather than this one, and the dialog
		// below uses it too.
		GetSkillsTask task = new GetSkillsTask(getParent(),"Loading","Please wait...",true){
			@Override
			public void onSuccess(ArrayList<SkillModel> skills) {
				ExpandableHeightGridView grid=(ExpandableHeightGridView) findViewById(R.id.skills_list);
				grid.setExpanded(true);
				// A new adapter is built on each success, so rows never accumulate across reloads.
				SkillsGridAdapter adapter=new SkillsGridAdapter(mContext);
				grid.setAdapter(adapter);
				// A null skills list leaves the grid empty rather than failing.
				if(skills!=null){
					for(SkillModel m:skills){
						adapter.add(m);
					}
				}
				grid.requestLayout();
				adapter.notifyDataSetChanged();
			}
		};
		task.execute(true);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(v.getId()==R.id.lbl_my_network){
			Intent intent=new Intent(this,InMyNetworkActivity.class);
			startActivity(intent);
		}else if(v.getId()==R.id.btnTutorial){
			TutorialDialog builder=new TutorialDialog(getParent());
			// If the tutorial has not arrived yet, the dialog is given null.
			builder.setHtmlText(tutorialText);
			builder.show();
		}
	}
	private void loadProfileImg(UserModel model) {
		// loading profile image async
		 if (model.user_id != null) {
		     // No download is started for a user without an id or with a null or empty picture
		     // name.
		     if ((model.profile_pic != null) && !model.profile_pic.isEmpty()) {
		         imageGrabber = new ImageDownloader();
		         CALogger.getInstance(getApplicationContext()).print(
		             "profile pic" + model.profile_pic);
		         // The stored picture name is appended to the upload base, e.g. "me.jpg" gives
		         // BASE_URL_UPLOAD followed by "me.jpg".
		         String url = Api.BASE_URL_UPLOAD+ model.profile_pic;
		         imageGrabber.downloadImage(this,url,
		             new ImageDownloader.OnFinishListener() {
			            @Override
			            public void onFinish(Bitmap bitmap) {
				            // The view is looked up when the bitmap arrives, not when the download
				            // starts.
				            ImageView profileImg = (ImageView) findViewById(R.id.img_profile_pic);
				            // updating UI
				            handler.post(new ShowImage(profileImg,bitmap));
			            }
		             });
		     }
		 }
	}
}
