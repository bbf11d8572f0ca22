/*
 * Search form for finding users by name, zip, skill and distance, in the context of the location
 * passed in the intent. onCreate builds the distance picker at once and the skill picker once
 * skills arrive. Each picker writes a label into its text view and the raw value into that view's
 * tag. On Show Results the form is validated and a query of "&key=value" pairs is built from the
 * text fields and tags. SearchUsersTask runs that query, and non-empty results open
 * SearchMemberResultsActivity with the location, users and team members.
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirono.api.model.LocationModel;
import com.mirono.api.model.SkillModel;
import com.mirono.base.BaseActivity;
import com.mirono.task.GetSkillsTask;
import com.mirono.task.SearchUsersTask;
import com.mirono.util.InputValidator;
import com.hs.view.InfoDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchMiroNoActivity extends BaseActivity {

	/**
	 * Builders are kept and show() is called on each tap. skillsDialog stays null until the skills
	 * load, so tapping the skill field before then does nothing.
	 */
	private AlertDialog.Builder skillsDialog;
	private AlertDialog.Builder distanceDialog;

	/**
	 * Read from the extras in onStart and handed on unchanged to the results screen.
	 */
	private ArrayList<?> teamMembers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_contractors_aid);

		showMenuButton();

		getTextView(R.id.txt_header).setText(R.string.lbl_search_contracorsaid);

		// hide
		findViewById(R.id.btnAddNew).setVisibility(View.GONE);

		Button showResult = (Button) findViewById(R.id.btnShowResults);
		showResult.setOnClickListener(this);

		locationModel = (LocationModel) getIntent().getExtras()
				.get("location");
		showLocationName(locationModel);
		getTextView(R.id.edit_skills).setOnClickListener(this);
		getTextView(R.id.edit_distance).setOnClickListener(this);

		loadDistances();

		loadSkills();
	}

	private void loadDistances() {
		// The tag holds the chosen distance. When it matches no item, as with a null tag, "Any" at
		// index 0 is preselected; a tag of "30" preselects index 3.
		String selectedDistance = (String) getTextView(R.id.edit_distance)
				.getTag();
		final String[] items = { "Any", "10", "20", "30", "40", "50" };
		int index = 0;
		int selectedIndex = 0;
		for (String item : items) {
			if (item.equalsIgnoreCase(selectedDistance)) {
				selectedIndex = index;
				break;
			}
			index++;
		}
		distanceDialog = new AlertDialog.Builder(this);
		distanceDialog.setTitle("Search Within miles");
		distanceDialog.setNeutralButton("Done", null);
		distanceDialog.setSingleChoiceItems(items, selectedIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getTextView(R.id.edit_distance)
								.setText("Within " + items[which] + " miles");

						// Choosing "Any" stores an empty tag, so searchUser leaves out the radius
						// parameter.
						if (which == 0) {
							getTextView(R.id.edit_distance).setTag("");
						} else {
							getTextView(R.id.edit_distance).setTag(items[which]);
						}
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();

		teamMembers = (ArrayList<?>) getIntent().getExtras().get("teamMembers");
	}

	private boolean validated() {
		EditText name = getEditText(R.id.edit_name);
		EditText zip = getEditText(R.id.edit_zip_code);
		TextView skill_id = getTextView(R.id.edit_skills);
		TextView radius = getTextView(R.id.edit_distance);

		boolean valid = true;

		// Search is blocked only when all four fields are empty; in that case the error dialog is
		// shown here.
		if (InputValidator.isEmpty(name) && InputValidator.isEmpty(zip)
				&& InputValidator.isEmpty(skill_id)
				&& InputValidator.isEmpty(radius)) {
			InfoDialog d = InfoDialog.getInstance(this, "ERROR",
					"Please enter name or zip or select skill or radius", "OK");
			d.show();
			valid = false;
		}

		return valid;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v.getId() == R.id.btnShowResults) {
			if (validated()) {
				searchUser();
			}
		} else if (v.getId() == R.id.edit_skills) {
			if (skillsDialog != null) {
				skillsDialog.show();
			}
		} else if (v.getId() == R.id.edit_distance) {
			if (distanceDialog != null) {
				distanceDialog.show();
			}
		}
	}

	private void searchUser() {
		String name = getEditText(R.id.edit_name).getText().toString();
		String zip = getEditText(R.id.edit_zip_code).getText().toString();
		try {
			// typed text goes into the query, so it is URL-encoded
			name = URLEncoder.encode(name, "UTF-8");
			zip = URLEncoder.encode(zip, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Skill and radius come from the tags set by the pickers, not the visible labels; they are
		// null until a choice is made.
		String skill_id = (String) getTextView(R.id.edit_skills).getTag();
		String radius = (String) getTextView(R.id.edit_distance).getTag();

		// Every parameter starts with "&", so the query also starts with one. For example, name
		// "Bo b" and radius "20" give "&search=Bo+b&radius=20". Skill and radius values are not
		// URL-encoded.
		String searchQuery = "";
		if (name != null && !name.equals("")) {
			searchQuery = "&search=" + name;
		}

		if (zip != null && !zip.equals("")) {
			searchQuery = searchQuery + "&zip=" + zip;
		}

		if (skill_id != null && !skill_id.equals("")) {
			searchQuery = searchQuery + "&skill_id=" + skill_id;
		}

		if (radius != null && !radius.equals("")) {
			searchQuery = searchQuery + "&radius=" + radius;
		}

		SearchUsersTask task = new SearchUsersTask(this, "Search User",
				"please wait...", true) {

			@Override
			public void onSuccess(ArrayList<?> users) {
				// A null or empty result shows an info dialog and stays on this screen.
				if (users == null || users.size() == 0) {
					InfoDialog d = new InfoDialog(mContext, "SUCCESS",
							"No results found!", "OK");
					d.show();
				} else {
					Intent intent = new Intent(
							SearchMiroNoActivity.this,
							SearchMemberResultsActivity.class);
					intent.putExtra("location", locationModel);
					intent.putExtra("users", users);
					intent.putExtra("teamMembers", teamMembers);
					startActivity(intent);
				}
			}

		};
		task.execute(searchQuery);
	}

	private void loadSkills() {
		GetSkillsTask task = new GetSkillsTask(this, null, null, true) {
			@Override
			public void onSuccess(final ArrayList<SkillModel> skills) {
				skillsDialog = new AlertDialog.Builder(mContext);
				skillsDialog.setTitle("Select Skill");
				skillsDialog.setNeutralButton("Done", null);

				String selectedId = (String) getTextView(R.id.edit_skills)
						.getTag();

				// Skill entries start at index 1 because slot 0 is "Any". selectedIndex stays 0
				// unless a skill_id matches the current tag, ignoring case.
				int index = 1;
				int selectedIndex = 0;
				final String[] items = new String[skills.size() + 1];
				items[0] = "Any";
				for (SkillModel m : skills) {
					if (m.skill_id.equalsIgnoreCase(selectedId)) {
						selectedIndex = index;
					}
					items[index] = m.skill_name;
					index++;
				}

				skillsDialog.setSingleChoiceItems(items, selectedIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getTextView(R.id.edit_skills)
										.setText(items[which]);
								if (which > 0) {
									// items are offset by one for the leading "Any" entry
									getTextView(R.id.edit_skills).setTag(
											skills.get(which - 1).skill_id);
								} else {
									// Choosing "Any" clears the tag, so no skill_id parameter is
									// sent.
									getTextView(R.id.edit_skills).setTag("");
								}
							}
						});
			}
		};

		task.execute();
	}
}
