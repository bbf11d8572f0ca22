/*
 * Second account-setup screen. It fetches the skill list in the background and shows the user's
 * selected skills as comma-joined text in a tappable field. Once the list arrives, it builds a
 * multi-choice dialog: each tick updates the local model and that text at once, and a background
 * thread sends the add or remove to the server. The start button checks that a zip code was
 * entered, then saves the user's id and zip. Dismissing the success dialog opens the dashboard and
 * closes this screen.
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.CreateAccountTask;
import com.mirono.task.GetSkillsTask;
import com.mirono.util.InputValidator;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class CreateAccount2Activity extends BaseActivity{
	
	/**
	 * Set by the skills-task callback and null until that fetch succeeds; updateMySkills iterates
	 * it, so it only runs from that callback or from the dialog built there.
	 */
	private ArrayList<SkillModel> skills;
	/**
	 * Built only after the skills load succeeds; onClick ignores taps on the skills field while
	 * this is still null.
	 */
	private AlertDialog.Builder skillsDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_2);
		
		Button cancel = getButton(R.id.btnCancel);
		cancel.setOnClickListener(this);
		
		Button letsGetStarted = getButton(R.id.btnLetsGetStarted);
		letsGetStarted.setOnClickListener(this);
		
		TextView editSkills = (TextView) findViewById(R.id.edit_primary_skills);
		editSkills.setOnClickListener(this);
		
		// Until this asynchronous fetch succeeds, the skills field stays empty and no selection
		// dialog exists.
		loadSkills();
	}
	
	private void loadSkills() {
		GetSkillsTask t = new GetSkillsTask(this, null, null, true) {
			@Override
			public void onSuccess(final ArrayList<SkillModel> skills) {
				CreateAccount2Activity.this.skills = skills;
				updateMySkills();
				skillsDialog = new AlertDialog.Builder(mContext);
				skillsDialog.setTitle("Select Skills");
				skillsDialog.setNeutralButton("Done", null);
				// checkedItems and items are parallel to the skills list, so the dialog's `which`
				// index maps back to the same SkillModel.
				boolean [] checkedItems = new boolean[skills.size()];
				String [] items = new String[skills.size()];
				int index = 0;
				for(SkillModel m : skills){
					checkedItems[index] = m.isMySkill;
					items[index] = m.skill_name;
					index++;
				}
				
				skillsDialog.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, final int which, final boolean isChecked) {
						// The local flag changes before the server call, so the displayed text
						// updates even if the request later fails.
						skills.get(which).isMySkill = isChecked;
						updateMySkills();
						// Sync the skill change with the server in the background
						new Thread(){
							@SuppressWarnings("deprecation")
							public void run() {
								Session session = new Session(mContext);
								Api api = new Api();
								try {
									if(isChecked){
										api.addUserSkill(session.get("user_id"), skills.get(which).skill_id);
									}else{
										api.removeUserSkill(session.get("user_id"), skills.get(which).skill_id);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();
						
					}
				});
				
			}
		};
		t.execute();
	}
	
	private void updateMySkills(){
		StringBuffer buff = new StringBuffer();
		for(SkillModel m : skills){
			if(m.isMySkill){
				// Each selected name is followed by a comma, so skills A and B display as "A,B,".
				buff.append(m.skill_name + ",");
			}
		}
		TextView editSkills = (TextView) findViewById(R.id.edit_primary_skills);
		editSkills.setText(buff.toString());
	}
	
	private void updateMember(){
		UserModel currentUser = new UserModel();
		// Only user_id, taken from the session, and the zip code are set on the model sent to the
		// save task.
		currentUser.user_id = new Session(this).get("user_id");
		currentUser.zip = getEditText(R.id.edit_zip_code).getText().toString();
		
		CreateAccountTask task = new CreateAccountTask(this, "Saving", "please wait...", true) {
			@Override
			public void onSuccess() {
				// Dismissing this dialog opens the dashboard and finishes the activity, so Back
				// does not return here.
				InfoDialog d = new InfoDialog(mContext, "Success", "Account updated successfully!", "Continue to Dashboard") {
					@Override
					public void onDismiss() {
						super.onDismiss();
						showDashboard();
						finish();
					}
				};
				d.show();
			}
		};
		task.execute(currentUser, true);
	}
	
	private boolean validated(){
		boolean valid = true;
		
		EditText zip_code = getEditText(R.id.edit_zip_code);
		if(InputValidator.isEmpty(zip_code)){
			InfoDialog d = InfoDialog.getInstance(this, "ERROR", "Please enter zip code", "OK");
			d.show();
			valid = false;
		}
		
		return valid;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.edit_primary_skills){
			if(skillsDialog != null){
				skillsDialog.show();
			}
		}
		else if(v.getId() == R.id.btnLetsGetStarted){
			// validated shows its own error dialog, so a failed check here just skips the save.
			if(validated()){
				updateMember();
			}
		}
	}
}
