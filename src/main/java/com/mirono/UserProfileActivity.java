/*
 * Shows one member's profile and, depending on the "requestCode" intent extra, offers to add that
 * member to a site or to add or remove them in the signed-in user's favorites. onCreate blanks the
 * view with loadUser(null). onStart reads the intent, fetches the member by "user_id" with
 * GetMemberTask and fills the view from the result. In favorites mode a second task then loads the
 * session user's favorites to set isFavorite and the plus button's icon. onClick relies on
 * reloadedUser, requestCode and isFavorite as set by onStart, and each successful action shows a
 * dialog whose dismissal finishes the activity.
 */
package com.mirono;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.UserModel;
import com.mirono.base.BaseActivity;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.task.AddMembersToLocationTask;
import com.mirono.task.CreateFavoriteTask;
import com.mirono.task.GetFavoritesTask;
import com.mirono.task.GetMemberTask;
import com.mirono.task.RemoveFromNetworkTask;
import com.mirono.util.CALogger;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class UserProfileActivity extends BaseActivity {

	public static final int REQUEST_CODE_ADD_FAVORITE = 1;
	public static final int REQUEST_CODE_ADD_TO_SITE = 2;
	public static final int REQUEST_CODE_VIEW = 3;

	/**
	 * Member as returned by GetMemberTask; every action in onClick sends its user_id.
	 */
	private UserModel reloadedUser;
	/**
	 * Member from the intent's "user" extra; only its isTeamMember() flag is consulted, to decide
	 * the add-to-site mode.
	 */
	private UserModel userFromIntent;
	private final ImageDownloader imageGrabber = new ImageDownloader();
	/**
	 * Created with the activity on the main thread, so posted work runs there; used to set the
	 * downloaded bitmap.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the intent on each start; REQUEST_CODE_VIEW when the caller gave none.
	 */
	private int requestCode = REQUEST_CODE_VIEW;
	/**
	 * True when the profiled member was found in the session user's favorites; onClick removes
	 * when true and creates when false.
	 */
	private boolean isFavorite = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);

		findViewById(R.id.btnTutorial).setVisibility(View.GONE);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

		// Leaves all text fields and skill rows empty until the fetch started in onStart fills
		// them.
		loadUser(null);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Extras are read again on every start, so requestCode and userFromIntent follow the
		// intent the activity currently holds.
		userFromIntent = (UserModel) getIntent().getExtras().get("user");
		String user_id = getIntent().getStringExtra("user_id");
		requestCode = getIntent().getIntExtra("requestCode", UserProfileActivity.REQUEST_CODE_VIEW);

		// if user is not in your site/team, then allow user to add user.
		if (!userFromIntent.isTeamMember() && requestCode == REQUEST_CODE_ADD_TO_SITE) {
			getButton(R.id.btnPlusIcon).setVisibility(View.VISIBLE);
			getButton(R.id.btnPlusIcon).setBackgroundResource(R.drawable.ic_add_user_btn);
			getButton(R.id.btnPlusIcon).setOnClickListener(this);
		}

		// The member is always refetched by id rather than shown straight from the intent extra.
		GetMemberTask task = new GetMemberTask(this, "Loading", "please wait...", true) {

			@Override
			public void onSuccess(UserModel result) {

				reloadedUser = result;
				loadUser(reloadedUser);

				// check if this user already exists in favorite.
				if (requestCode == REQUEST_CODE_ADD_FAVORITE) {
					// In favorites mode the settings button is hidden and the plus button is only
					// configured once the favorites list arrives.
					getButton(R.id.btnSettings).setVisibility(View.GONE);

					GetFavoritesTask task = new GetFavoritesTask(mContext, null, null, true) {

						@Override
						public void onRestricted(String message) {
							handleRestricted(message);
						}

						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(ArrayList<?> members) {
							// Reset before the scan, so the plus button shows the add icon unless
							// a match is found. Example: favorites [A, B] and profile B gives
							// isFavorite true and the remove icon.
							isFavorite = false;
							getButton(R.id.btnPlusIcon).setVisibility(View.VISIBLE);
							getButton(R.id.btnPlusIcon).setBackgroundResource(R.drawable.ic_add_user_btn);
							getButton(R.id.btnPlusIcon).setOnClickListener(UserProfileActivity.this);

							if (members == null || members.size() == 0)
								return;

							for (UserModel member : (ArrayList<UserModel>) members) {
								// Ids are compared without regard to case; the loop keeps going
								// after a match.
								if (member.user_id.equalsIgnoreCase(reloadedUser.user_id)) {
									isFavorite = true;
									getButton(R.id.btnPlusIcon).setBackgroundResource(R.drawable.ic_remove_user_btn);
								}
							}
						}

					};

					Session session = new Session(mContext);
					// Favorites are looked up for the signed-in session user, not for the member
					// being viewed.
					task.execute(session.getUser().user_id);
				}
			}

		};
		task.execute(user_id);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPlusIcon) {
			// add member to location/site
			if (!userFromIntent.isTeamMember() && requestCode == REQUEST_CODE_ADD_TO_SITE) {
				AddMembersToLocationTask task = new AddMembersToLocationTask(getActivityContext(), "Add Member to Location", "adding, please wait...", false) {

					@Override
					public void onSuccess(String location_id) {
						InfoDialog dialog = new InfoDialog(mContext, "SUCCESS", "Member added to location", "Close") {
							@Override
							public void onDismiss() {
								super.onDismiss();
								finish();
							}
						};
						dialog.show();
						dialog.setCanceledOnTouchOutside(false);
					}
				};

				// Target site comes from the intent's "location" extra.
				locationModel = (LocationModel) getIntent().getExtras().get("location");

				// The task takes a list of member ids; here it holds just the profiled member.
				ArrayList<String> members = new ArrayList<String>();
				members.add(reloadedUser.user_id);
				task.execute(locationModel.location_id, members);
			}
			else {
				// Add this user to favorites, or remove if already there.
				if (!isFavorite) {
					CreateFavoriteTask createTask = new CreateFavoriteTask(this, "Add To Your Network", "please wait...", true) {

						@Override
						public void onSuccess(String id) {
							CALogger.getInstance(getApplicationContext()).print("member added to favorite: " + id);
							InfoDialog dialog = new InfoDialog(mContext, "SUCCESS", "Member added to favorite", "Close") {
								@Override
								public void onDismiss() {
									super.onDismiss();
									finish();
								}
							};
							dialog.show();
							dialog.setCanceledOnTouchOutside(false);
						}

					};
					createTask.execute(reloadedUser.user_id);
				}
				else {
					// Removal is chosen only when the favorites scan found this member.
					RemoveFromNetworkTask removeTask = new RemoveFromNetworkTask(getActivityContext(), "Remove from Network", "removing, please wait...", false) {

						@Override
						public void onSuccess(String res) {
							CALogger.getInstance(getApplicationContext()).print("member removed from network");
							InfoDialog dialog = new InfoDialog(mContext, "SUCCESS", "Member removed from Network", "Close") {
								@Override
								public void onDismiss() {
									super.onDismiss();
									finish();
								}
							};
							dialog.show();
							dialog.setCanceledOnTouchOutside(false);
						}
					};
					removeTask.execute(reloadedUser.user_id);
				}
			}
		}
		else {
			super.onClick(v);
		}
	}

	/**
	 * A null user clears every text field and the skill rows; a non-null user fills them, but
	 * profession and address are always cleared and the picture is only replaced when profile_pic
	 * is non-blank.
	 */
	private void loadUser(UserModel user) {
		TextView name = getTextView(R.id.txt_name);
		TextView profession = getTextView(R.id.txt_profession);
		TextView address = getTextView(R.id.txt_address);
		TextView companyInfo = getTextView(R.id.txt_company_info);
		TextView email = getTextView(R.id.txt_email);
		TextView phone = getTextView(R.id.txt_phone);
		LinearLayout skills = (LinearLayout) findViewById(R.id.layout_skill);

		if (user == null) {
			name.setText(null);
			profession.setText(null);
			address.setText(null);
			companyInfo.setText(null);
			email.setText(null);
			phone.setText(null);
			skills.removeAllViews();
		}
		else {
			name.setText(user.getFullName());
			profession.setText(null);
			address.setText(null);
			companyInfo.setText(user.business_name + "\n" + user.website);
			email.setText(user.email);

			// Only non-empty numbers are added, each with a label and a trailing newline. Example:
			// work "555" and an empty cell give "Work: 555\n".
			StringBuffer buff = new StringBuffer();
			if (user.work_number != null && user.work_number.length() > 0) {
				buff.append("Work: " + user.work_number + "\n");
			}

			if (user.cell_number != null && user.cell_number.length() > 0) {
				buff.append("Cell: " + user.cell_number + "\n");
			}

			if (user.fax_number != null && user.fax_number.length() > 0) {
				buff.append("Fax: " + user.fax_number + "\n");
			}

			phone.setText(buff.toString());

			// Old skill rows are removed first so repeated loads don't stack duplicates.
			skills.removeAllViews();
			if (user.skills != null) {
				for (SkillModel skill : user.skills) {
					TextView tv = (TextView) getLayoutInflater().inflate(R.layout.grid_item_skill, null);
					tv.setText(skill.skill_name);
					skills.addView(tv);
				}
			}

			if (user.profile_pic != null && user.profile_pic.trim().length() > 0) {
				// Image URL is Api.BASE_URL_UPLOAD with profile_pic appended.
				imageGrabber.downloadImage(this, Api.BASE_URL_UPLOAD + user.profile_pic, new ImageDownloader.OnFinishListener() {

					@Override
					public void onFinish(Bitmap bitmap) {
						ImageView pic = (ImageView) findViewById(R.id.img_profile_pic);
						// ShowImage is posted to the handler so the ImageView is updated on the
						// main thread.
						handler.post(new ShowImage(pic, bitmap));
					}
				});
			}
		}
	}

}
