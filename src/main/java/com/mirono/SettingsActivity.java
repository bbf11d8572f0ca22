/*
 * Shows a three-tab settings screen (personal, company, billing) filled from the user and billing
 * models held by Session, and saves only the panel whose tab was last chosen. Tab buttons swap
 * panels through unselectAllButtons and record selectedButtonId. Save buttons run validated for
 * the pressed button and then saveSettings. When a new picture has been picked, saveSettings first
 * calls uploadPicture, whose callback stores the server file name and calls saveSettings again.
 * Skills load asynchronously into a multi-choice dialog whose ticks go to the Api on background
 * threads, and a checkbox writes the nearby-detection flag to the NearByService preferences.
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.adapter.SponsorshipAdapter;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.service.NearByService;
import com.mirono.task.CreateAccountTask;
import com.mirono.task.FileUploadTask;
import com.mirono.task.GetSkillsTask;
import com.mirono.task.GetSponsoredUsersTask;
import com.mirono.task.UpdateMemberBillingTask;
import com.mirono.util.CALogger;
import com.mirono.util.InputValidator;
import com.hs.view.DropDownDialog;
import com.hs.view.InfoDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsActivity extends BaseActivity {

	/**
	 * Filled only by the GetSkillsTask callback in loadSkills and read by updateMySkills. The
	 * dialog's tick handler indexes into it by position.
	 */
	private ArrayList<SkillModel> skills;
	/**
	 * Stays null until the skills task succeeds, so taps on the skills field do nothing until
	 * then. Each successful load replaces it with a fresh builder.
	 */
	private AlertDialog.Builder skillsDialog;
	/**
	 * Defaults to the personal tab. validated checks the panel of the save button that was
	 * pressed, but saveSettings decides which fields to send from this value alone.
	 */
	private int selectedButtonId = R.id.btnPersonal;
	/**
	 * Holds the local path of a newly picked image. After a successful upload it holds the file
	 * name the server returned, and that name is sent as profile_pic.
	 */
	private String profilePicPath = null;
	/**
	 * Set true only by the upload callback and reset on every new pick. This stops saveSettings
	 * from uploading the same picture twice.
	 */
	private boolean isPictureUploaded = false;

	private final ImageDownloader imageGrabber = new ImageDownloader();
	/**
	 * Created along with the activity on the main thread, so the ShowImage runnables posted to it
	 * touch the image views on that thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		getTextView(R.id.txt_select_image_personal).setOnClickListener(this);
		getTextView(R.id.txt_select_image_company).setOnClickListener(this);

		Button personal = getButton(R.id.btnPersonal);
		Button company = getButton(R.id.btnCompany);
		Button billing = getButton(R.id.btnBilling);
		Button saveb = getButton(R.id.btnSaveBilling);
		Button savec = getButton(R.id.btnSaveCompany);
		Button savep = getButton(R.id.btnSavePersonal);

		saveb.setOnClickListener(this);
		savec.setOnClickListener(this);
		savep.setOnClickListener(this);

		personal.setOnClickListener(this);
		company.setOnClickListener(this);
		billing.setOnClickListener(this);
		// Any exception from loadData is printed and swallowed, so the screen stays open with
		// whatever fields were filled before the failure.
		try {
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each tab branch first hides every panel and resets every tab background, then shows only
		// its own panel. The id it stores decides which fields the next save sends.
		if (v.getId() == R.id.btnPersonal) {
			unselectAllButtons(v);
			v.setSelected(true);
			v.setBackgroundResource(R.drawable.ic_personal_active);
			findViewById(R.id.panel_personal).setVisibility(View.VISIBLE);
			selectedButtonId = v.getId();

		} else if (v.getId() == R.id.btnCompany) {
			unselectAllButtons(v);
			v.setSelected(true);
			v.setBackgroundResource(R.drawable.ic_company_active);
			findViewById(R.id.panel_company).setVisibility(View.VISIBLE);
			selectedButtonId = v.getId();

		} else if (v.getId() == R.id.btnBilling) {
			unselectAllButtons(v);
			v.setSelected(true);
			v.setBackgroundResource(R.drawable.ic_billing_active);
			findViewById(R.id.panel_billing).setVisibility(View.VISIBLE);
			selectedButtonId = v.getId();

		} else if (v.getId() == R.id.btnSaveBilling
				|| v.getId() == R.id.btnSaveCompany
				|| v.getId() == R.id.btnSavePersonal) {
			// Nothing is sent unless every field of the pressed button's panel passes; validated
			// has already shown the error dialog.
			if (validated(v.getId())) {
				saveSettings();
			}
		} else if (v.getId() == R.id.edit_skills) {
			if (skillsDialog != null) {
				skillsDialog.show();
			}
		}else if (v.getId()==R.id.txt_select_image_personal || v.getId()==R.id.txt_select_image_company){
			selectImage();
		}
	}

	/**
	 * Fields are checked in order and the first failure shows one dialog and returns false. Any id
	 * that is not a save button returns true.
	 */
	private boolean validated(int btnId) {
		if (btnId == R.id.btnSavePersonal) {
			EditText fullname = getEditText(R.id.edit_full_name);
			EditText password = getEditText(R.id.edit_password);
			EditText email = getEditText(R.id.edit_email_address);
			EditText zip = getEditText(R.id.edit_zip_personal);

			if (InputValidator.isEmpty(fullname)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter full name", "OK");
				d.show();
				return false;
			}
			// The name must split on single spaces into exactly two parts. "ab cd" passes, "ab"
			// gives one part and fails, and "ab  cd" with two spaces gives three parts, one of
			// them empty, and also fails.
			String[] parts = fullname.getText().toString().split(" ");
			if (parts.length != 2) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter full name", "OK");
				d.show();
				return false;
			}
			if (!InputValidator.isValidPassword(password)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter valid password", "OK");
				d.show();
				return false;
			}
			if (!InputValidator.isValidEmail(email)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter valid email address", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(zip)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter zip code", "OK");
				d.show();
				return false;
			}
		} else if (btnId == R.id.btnSaveCompany) {
			EditText compName = getEditText(R.id.edit_company_name);
			EditText compPhone = getEditText(R.id.edit_phone);
			EditText compFax = getEditText(R.id.edit_fax);
			EditText compWebsite = getEditText(R.id.edit_website);
			EditText compLicense = getEditText(R.id.edit_license);

			if (InputValidator.isEmpty(compName)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter company name", "OK");
				d.show();
				return false;
			}
			// Phone and fax use the phone check rather than the emptiness check used for the other
			// company fields.
			if (!InputValidator.isValidPhone(compPhone)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter company phone", "OK");
				d.show();
				return false;
			}
			if (!InputValidator.isValidPhone(compFax)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter company fax", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(compWebsite)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter website", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(compLicense)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter license", "OK");
				d.show();
				return false;
			}
		} else if (btnId == R.id.btnSaveBilling) {
			EditText billingname = getEditText(R.id.edit_billing_name);
			EditText card = getEditText(R.id.edit_credit_card);
			EditText billingzip = getEditText(R.id.edit_zip_billing);
			EditText ccv = getEditText(R.id.edit_ccv);
			// Month and year are plain TextViews filled from the dropdown dialogs, so empty text
			// means no value has been picked yet.
			TextView expMonth = getTextView(R.id.dropdown_expiry_month);
			TextView expYear = getTextView(R.id.dropdown_expiry_year);

			if (InputValidator.isEmpty(billingname)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter billing name", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(card)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter credit card number", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(billingzip)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter billing zip", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(ccv)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter CCV", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(expMonth)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter expiration month", "OK");
				d.show();
				return false;
			}
			if (InputValidator.isEmpty(expYear)) {
				InfoDialog d = InfoDialog.getInstance(this, "ERROR",
						"Please enter expiration year", "OK");
				d.show();
				return false;
			}

		}
		return true;
	}

	private void unselectAllButtons(View v) {
		// Only the passed view's selected flag is cleared. All panels go INVISIBLE, which keeps
		// their layout space, and all three tabs get their inactive image before the caller
		// re-marks the tapped one.
		v.setSelected(false);
		findViewById(R.id.panel_personal).setVisibility(View.INVISIBLE);
		findViewById(R.id.panel_company).setVisibility(View.INVISIBLE);
		findViewById(R.id.panel_billing).setVisibility(View.INVISIBLE);

		findViewById(R.id.btnPersonal).setBackgroundResource(
				R.drawable.ic_personal_inactive);
		findViewById(R.id.btnCompany).setBackgroundResource(
				R.drawable.ic_company_inactive);
		findViewById(R.id.btnBilling).setBackgroundResource(
				R.drawable.ic_billing_inactive);
	}

	private void loadData() throws Exception {
		CheckBox detectNearby=this.getCheckBox(R.id.chk_detect_nearby);
		// the stored state is shown before the listener is set, so only the user's own tick acts
		SharedPreferences pref = this.getSharedPreferences(NearByService.PREF_NAME, MODE_PRIVATE);
		// With no stored value, detection is shown as on.
		detectNearby.setChecked(pref.getBoolean("detect", true));
		detectNearby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pref = SettingsActivity.this.getSharedPreferences(NearByService.PREF_NAME, MODE_PRIVATE);
				// The flag is written with commit, which completes before trackNearbySites is
				// called. The battery warning appears only when the box is ticked on.
				pref.edit().putBoolean("detect", isChecked).commit();
				trackNearbySites();
				if (isChecked){
					InfoDialog d = new InfoDialog(SettingsActivity.this.getActivityContext(),null,
						"Detection of nearby worksites requires continuous use of GPS in the background"+
						" which can dramatically decrease battery life. You can disable this from \"Personal\" Settings","OK");
					d.show();
				}
			}});
		
		EditText fullname = getEditText(R.id.edit_full_name);
		EditText password = getEditText(R.id.edit_password);
		EditText email = getEditText(R.id.edit_email_address);
		EditText zip = getEditText(R.id.edit_zip_personal);
		TextView skills = getTextView(R.id.edit_skills);
		skills.setOnClickListener(this);
		loadSkills();

		EditText compName = getEditText(R.id.edit_company_name);
		EditText compPhone = getEditText(R.id.edit_phone);
		EditText compFax = getEditText(R.id.edit_fax);
		EditText compWebsite = getEditText(R.id.edit_website);
		EditText compLicense = getEditText(R.id.edit_license);

		EditText billingname = getEditText(R.id.edit_billing_name);
		EditText card = getEditText(R.id.edit_credit_card);
		EditText billingzip = getEditText(R.id.edit_zip_billing);
		EditText ccv = getEditText(R.id.edit_ccv);
		final TextView expMonth = getTextView(R.id.dropdown_expiry_month);
		final TextView expYear = getTextView(R.id.dropdown_expiry_year);

		TextView currentPlan = getTextView(R.id.txt_current_plan);

		expMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Month entries run from "1" to "12" with no leading zero, and the picked text is
				// stored as shown.
				ArrayList<String> months = new ArrayList<String>();
				for (int i = 0; i < 12; i++) {
					months.add(""+(i + 1));
				}
				DropDownDialog d = new DropDownDialog(SettingsActivity.this,
						"Select Month", months, "Done") {
					@Override
					public void onSelected(int which, Object selected) {
						expMonth.setText("" + selected);
					}
				};
				d.show();
			}
		});
		expYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// two-digit years, from the current one onwards
				int year = Calendar.getInstance().get(Calendar.YEAR) - 2000;
				// Thirty entries, starting at the current two-digit year.
				ArrayList<String> years = new ArrayList<String>();
				for (int i = year; i < year + 30; i++) {
					years.add(""+i);
				}
				DropDownDialog d = new DropDownDialog(SettingsActivity.this,
						"Select Year", years, "Done") {

					@Override
					public void onSelected(int which, Object selected) {
						expYear.setText("" + selected);
					}
				};
				d.show();
			}
		});

		// Both models come from what Session has stored, not from the server. If loading them
		// throws, onCreate's catch leaves the fields below empty.
		UserModel user = new Session(this).getUser();
		UserModel billing = new Session(this).getUserBilling();
		
		// The picture is fetched only when profile_pic is non-blank. The one bitmap is shown in
		// both the profile and company image views.
		if (user.profile_pic!=null && user.profile_pic.trim().length()>0){
			this.imageGrabber.downloadImage(this, Api.BASE_URL_UPLOAD+user.profile_pic,
					new ImageDownloader.OnFinishListener(){
				@Override
				public void onFinish(Bitmap bitmap) {
					ImageView picCompany = (ImageView) findViewById(R.id.img_company_pic);
					ImageView pic = (ImageView) findViewById(R.id.img_profile_pic);
					// The bitmap is posted through handler so that the views are updated on the
					// main thread, whatever thread onFinish runs on.
					handler.post(new ShowImage(pic, bitmap));
					handler.post(new ShowImage(picCompany, bitmap));
				}});
		}
		fullname.setText(user.getFullName());
		password.setText(user.password);
		email.setText(user.email);
		zip.setText(user.zip);
		compName.setText(user.business_name);
		compPhone.setText(user.work_number);
		compFax.setText(user.fax_number);
		compWebsite.setText(user.website);
		compLicense.setText(user.license_number);
		billingname.setText(billing.bill_to_name_on_card);
		card.setText(billing.cc_num);
		billingzip.setText(billing.bill_to_zip);
		ccv.setText(user.security_code);
		currentPlan.setText("NA");
		// Expiration is stored as month and year joined by "/", the same form saveSettings builds.
		// "7/27" fills month 7 and year 27, and a value without "/" fills only the month.
		if (user.expiration!=null){
			String[] expiryParts = user.expiration.split("/");
			if (expiryParts.length>=1){
				expMonth.setText(expiryParts[0]);
			}
			if (expiryParts.length>=2){
				expYear.setText(expiryParts[1]);
			}
		}
		
		// The list adapter is created only on success, and every returned element is cast to
		// UserModel before it is added.
		GetSponsoredUsersTask task=new GetSponsoredUsersTask(this,null,null,true){
			@Override
			public void onSuccess(ArrayList<?> users) {
				ListView lv=(ListView)findViewById(R.id.list_sponserships);
				SponsorshipAdapter adapter=new SponsorshipAdapter(mContext);
				lv.setAdapter(adapter);
				for(Object obj:users){
					UserModel user=(UserModel)obj;
					adapter.add(user);
				}
				adapter.notifyDataSetChanged();
				CALogger.getInstance(getApplicationContext()).print("sponsorship list loaded");
			}
			
		};
		task.execute();
	}
	

	private void saveSettings() {
		// a newly selected picture is uploaded first; saveSettings runs again once it is done
		if (this.profilePicPath!=null && !this.isPictureUploaded){
			this.uploadPicture();
		}else{
			EditText fullname = getEditText(R.id.edit_full_name);
			EditText password = getEditText(R.id.edit_password);
			EditText email = getEditText(R.id.edit_email_address);
			EditText zip = getEditText(R.id.edit_zip_personal);
			TextView skills = getTextView(R.id.edit_skills);
			skills.setOnClickListener(this);
			loadSkills();

			EditText compName = getEditText(R.id.edit_company_name);
			EditText compPhone = getEditText(R.id.edit_phone);
			EditText compFax = getEditText(R.id.edit_fax);
			EditText compWebsite = getEditText(R.id.edit_website);
			EditText compLicense = getEditText(R.id.edit_license);

			EditText billingname = getEditText(R.id.edit_billing_name);
			EditText card = getEditText(R.id.edit_credit_card);
			EditText billingzip = getEditText(R.id.edit_zip_billing);
			EditText ccv = getEditText(R.id.edit_ccv);
			TextView expMonth = getTextView(R.id.dropdown_expiry_month);
			TextView expYear = getTextView(R.id.dropdown_expiry_year);

			// The session user supplies only user_id here. Every other field is taken from the
			// screen.
			UserModel currentUser = new Session(this).getUser();

			CreateAccountTask task = new CreateAccountTask(this, "Saving",
					"please wait...", true) {

				@Override
				public void onSuccess() {
					InfoDialog d = InfoDialog.getInstance(mContext, "Success",
							"Settings saved!", "Close");
					d.show();
				}

			};
			UpdateMemberBillingTask btask = new UpdateMemberBillingTask(this,
					"Saving", "please wait", true) {

				@Override
				public void onSuccess() {
					InfoDialog d = InfoDialog.getInstance(mContext, "Success",
							"Billing information saved!", "Close");
					d.show();
				}

			};

			// A fresh model carries user_id, the optional picture name and the active panel's
			// fields. Every other field keeps its default, so each save sends one panel only.
			UserModel u = new UserModel();
			u.user_id = currentUser.user_id;
			
			// In this branch profilePicPath is either null or the name returned by the upload,
			// because a pending local path is routed to uploadPicture above.
			if (this.profilePicPath!=null){
				u.profile_pic=this.profilePicPath;
			}
			
			if (selectedButtonId == R.id.btnPersonal) {
				// This split matches the one in validated, so "ab cd" gives first name "ab" and
				// last name "cd".
				String[] nameParts = fullname.getText().toString().split(" ");
				u.first_name = nameParts.length < 1 ? null : nameParts[0];
				u.last_name = nameParts.length < 2 ? null : nameParts[1];
				u.password = password.getText().toString();
				u.email = email.getText().toString();
				u.zip = zip.getText().toString();
				// Personal and company changes go through CreateAccountTask. Billing goes through
				// UpdateMemberBillingTask, which has its own success message.
				task.execute(u, true);

			} else if (selectedButtonId == R.id.btnCompany) {
				u.business_name = compName.getText().toString();
				u.work_number = compPhone.getText().toString();
				u.fax_number = compFax.getText().toString();
				u.website = compWebsite.getText().toString();
				u.license_number = compLicense.getText().toString();
				task.execute(u, true);
			} else if (selectedButtonId == R.id.btnBilling) {
				u.bill_to_name_on_card = billingname.getText().toString();
				u.cc_num = card.getText().toString();
				u.bill_to_zip = billingzip.getText().toString();
				u.security_code = ccv.getText().toString();
				// Rebuilt in the "month/year" form that loadData splits, for example "7/27".
				u.expiration = expMonth.getText().toString() + "/"
						+ expYear.getText().toString();
				btask.execute(u, true);
			}
		}
	}

	private void loadSkills() {
		// Every call starts a new task. On success it replaces both the skills list and the dialog
		// builder.
		GetSkillsTask t = new GetSkillsTask(this, null, null, true) {
			@Override
			public void onSuccess(ArrayList<SkillModel> skills) {
				SettingsActivity.this.skills = skills;
				updateMySkills();
				skillsDialog = new AlertDialog.Builder(mContext);
				skillsDialog.setTitle("Select Skills");
				skillsDialog.setNeutralButton("Done", null);

				// The two arrays share the skills list's order, so the position "which" in the
				// tick handler maps straight back to the same SkillModel.
				boolean checkedItems[] = new boolean[skills.size()];
				String[] items = new String[skills.size()];
				int index = 0;
				for (SkillModel m : skills) {
					checkedItems[index] = m.isMySkill;
					items[index] = m.skill_name;
					index++;
				}
				skillsDialog.setMultiChoiceItems(items, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int which, final boolean isChecked) {
								// Local state and the shown text change at once. The server add or
								// remove then runs on its own thread. A failed call is only
								// printed, and the local tick stays as chosen.
								skills.get(which).isMySkill = isChecked;
								updateMySkills();
								new Thread() {
									@Override
									public void run() {
										Session session = new Session(mContext);
										Api api = new Api();
										try {
											if (isChecked) {
												// The user id is read from the session by its
												// "user_id" key, not from the UserModel.
												api.addUserSkill(
														session.get("user_id"),
														skills.get(which).skill_id);

											} else {
												api.removeUserSkill(
														session.get("user_id"),
														skills.get(which).skill_id);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						});

			}
		};
		t.execute();
	}

	private void updateMySkills() {
		// Ticked names are joined, each followed by a comma. "Paint" and "Tile" ticked gives
		// "Paint,Tile,", and no ticks gives empty text.
		StringBuffer buff = new StringBuffer();
		for (SkillModel m : skills) {
			if (m.isMySkill) {
				buff.append(m.skill_name + ",");
			}
		}
		TextView editSkills = (TextView) findViewById(R.id.edit_skills);
		editSkills.setText(buff.toString());
	}

	@Override
	protected void onImageSelectedFromGalleryOrCamera(String picturePath,boolean fromCamera) {
		super.onImageSelectedFromGalleryOrCamera(picturePath, fromCamera);
		// Clearing the flag makes the next save upload this file before sending the other
		// settings.
		this.profilePicPath = picturePath;
		this.isPictureUploaded=false;
		
		Bitmap bitmap = getBitmap(picturePath);
		ImageView pic = (ImageView) findViewById(R.id.img_profile_pic);
		// The path is stored as each view's tag, and the same decoded bitmap is shown in both
		// views.
		pic.setTag(picturePath);
		pic.setImageBitmap(bitmap);
		
		ImageView pic1 = (ImageView) findViewById(R.id.img_company_pic);
		pic1.setTag(picturePath);
		pic1.setImageBitmap(bitmap);
		
	}
	private void uploadPicture(){
		// Does nothing when no picture is pending. Otherwise saving resumes only through
		// onFileUploaded, so if that callback never runs, the settings are not sent.
		if (this.profilePicPath!=null){
			FileUploadTask task=new FileUploadTask(this,"PICTURE","uploading picture...",true){

				@Override
				public void onFileUploaded(String newFileName) {
					// The server name replaces the local path and the flag is set before
					// saveSettings is re-entered, so the second pass takes the sending branch
					// instead of uploading again.
					profilePicPath=newFileName;
					isPictureUploaded=true;
					saveSettings();
				}

				@Override
				public void onFinished() {
				}
				
			};
			FileUploadTask.FileData data=new FileUploadTask.FileData();
			data.filepath=this.profilePicPath;
			task.execute(data);
		}
	}
}
