/*
 * Drives the notifications tab and the settings screen, then reads back through Api what the
 * screens saved. Each test first creates members and data with Api calls and logs in, and only
 * then builds the activity, so the screen loads that data when it starts. Lists and dialogs fill
 * in after setup, so the tests poll with waitFor before reading them. Settings tests start from
 * openSettings, which waits until login has stored the billing record. One test sets a sponsor
 * directly on an ApiServer row by reflection.
 */
package com.mirono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.tabs.NotificationGroupActivity;

import server.ApiServer;

public class NotificationsAndSettingsJobsTest extends AppTest {
	/** Chooses a picture from the gallery, which hands back the picture's entry. */
	private static void choosePicture(Activity settings, int link, String name) throws Exception {
		// Clicks item 1 of the dialog that the link opens, then answers the screen's gallery
		// request with a PNG written under the given name.
		settings.findViewById(link).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		fromGallery(settings, write(name, png()));
	}

	@Test
	public void notificationDetailsOpenTheEventTaskPhotoOrFile() throws Exception {
		UserModel ann = member("Ann", "secret12");
		UserModel bob = member("Bob", "secret12");
		Api api = new Api();
		LocationModel site = site(ann, "Wharf", bob);
		EventModel event = new EventModel();
		event.location_id = site.location_id;
		event.user_id = bob.user_id;
		event.note = "bring boots";
		event.start_time = "2026-12-16 09:00:00";
		event.end_time = "2026-12-16 11:00:00";
		// The event is tagged to the first member after it is created, and the task, photo and
		// file below add three more records, so the notification list ends up with four rows.
		api.tagLocationSchedule(ann.user_id, api.createLocationSchedule(event));
		TimelineModel task = new TimelineModel();
		task.location_id = site.location_id;
		task.user_id = ann.user_id;
		task.created_by = bob.user_id;
		task.note = "Check the pumps";
		task.alert = "0";
		String taskId = api.createTask(task);
		String photo = api.createPicture(new JSONObject().put("user_id", bob.user_id).put("location_id", site.location_id)
				.put("filename", upload(write("pump.png", png()))).put("file_type", "image/png"));
		api.createFile(bob.user_id, null, null, site.location_id, upload(write("plan.txt", "level 2".getBytes())), "text/plain", "plan.txt");
		logIn(ann, "secret12");
		subscribe();

		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		tabs.getTabHost().setCurrentTab(4);
		String group = NotificationGroupActivity.class.getName();
		ActivityGroup g = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group);
		final ListView list = g.getLocalActivityManager().getActivity(group).findViewById(R.id.list);
		// The adapter fills in after loading, so the test waits for all four rows before building
		// any views.
		waitFor(() -> list.getAdapter().getCount() == 4);
		View[] rows = new View[4];
		for (int i = 0; i < 4; i++)
			rows[i] = list.getAdapter().getView(i, null, list);
		final TextView note = rows[2].findViewById(R.id.txt_note);
		// Row text is filled in later than the row itself, so the test waits for the task row's
		// note before reading any row.
		waitFor(() -> note.getText().length() > 0);
		// Rows run newest first: the file, added last, is row 0, followed by the photo, then the
		// task, with the event at row 3.
		assertEquals("Bob assigned you a task", note.getText().toString());
		assertEquals("Bob posted a photo", ((TextView) rows[1].findViewById(R.id.txt_note)).getText().toString());
		assertEquals("Wharf", ((TextView) rows[0].findViewById(R.id.txt_site)).getText().toString());

		rows[2].findViewById(R.id.btn_view_details).performClick();
		// Details start from the application context, so the intent is read from the application's
		// shadow. The task and the photo both open PhotoDetailsActivity, each with its record
		// under a different extra.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(taskId, ((TimelineModel) opened.getSerializableExtra("timeline_notification")).task_id);
		rows[1].findViewById(R.id.btn_view_details).performClick();
		opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new JSONObject(photo).getString("photo_id"), ((PictureModel) opened.getSerializableExtra("picture_notification")).photo_id);

		rows[0].findViewById(R.id.btn_view_details).performClick();
		// The file opens only after the confirm dialog's positive button is pressed. The intent
		// then carries ACTION_EDIT and a local path whose bytes match the uploaded text.
		press(dialog("Do you want to open file?"), DialogInterface.BUTTON_POSITIVE);
		opened = started();
		assertEquals(Intent.ACTION_EDIT, opened.getAction());
		assertEquals("level 2", new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath())));

		rows[3].findViewById(R.id.btn_view_details).performClick();
		PhotoDetailsActivity page = Robolectric.buildActivity(PhotoDetailsActivity.class, started()).setup().get();
		// The description is built from a newline, a label line and the event's note.
		assertEquals("\nNote:\nbring boots", text(page, R.id.txt_description));
	}

	private static SettingsActivity openSettings(UserModel member) throws Exception {
		logIn(member, "secret12");
		// The Session over the application reads what login stored, and the screen is built only
		// once the billing record is there.
		final Session session = new Session(RuntimeEnvironment.getApplication());
		waitFor(() -> session.get("user_billing_json") != null);
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void openingSettingsLeavesNearbyDetectionAloneUntilTheBoxIsTicked() throws Exception {
		SettingsActivity settings = openSettings(member("Hal", "secret12"));
		// Both checks run before the box is touched, so setup alone must start no service and show
		// no dialog.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(ShadowDialog.getLatestDialog());
		CheckBox detect = settings.findViewById(R.id.chk_detect_nearby);
		detect.performClick();
		detect.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void personalAndCompanySettingsAreSavedWithPictureAndSkills() throws Exception {
		UserModel fay = member("Fay", "secret12");
		final SettingsActivity settings = openSettings(fay);
		assertEquals("Fay Lee", ((EditText) settings.findViewById(R.id.edit_full_name)).getText().toString());

		final Dialog before = ShadowDialog.getLatestDialog();
		// The skills click is retried inside the poll, because until the screen is ready a click
		// leaves the latest dialog unchanged. A new dialog ends the wait.
		waitFor(() -> {
			settings.findViewById(R.id.edit_skills).performClick();
			return ShadowDialog.getLatestDialog() != before;
		});
		// Moves the main looper one second ahead, so work the dialog posted has run before item 0
		// is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		type(settings, R.id.edit_full_name, "Fay Moss");
		type(settings, R.id.edit_password, "newsecret");
		type(settings, R.id.edit_email_address, "fay.moss@example.org");
		type(settings, R.id.edit_zip_personal, "19103");
		choosePicture(settings, R.id.txt_select_image_personal, "me.png");
		settings.findViewById(R.id.btnSavePersonal).performClick();
		dialog("Settings saved!");

		final Api api = new Api();
		UserModel saved = api.getMember(fay.user_id);
		// The typed full name reaches the server split, with its second word saved as last_name.
		assertEquals("Moss", saved.last_name);
		assertEquals("fay.moss@example.org", saved.email);
		assertEquals("19103", saved.zip);
		// Logging in with the new email and password returns the same user id, so both changes
		// were stored.
		assertEquals(fay.user_id, api.getMemberLogin("fay.moss@example.org", "newsecret").user_id);
		assertArrayEquals(png(), download(saved.profile_pic));
		// The picked skill shows up on the server after the save dialog, so the test waits until
		// exactly one is there.
		waitFor(() -> api.getSkillsByUser(fay.user_id).size() == 1);

		settings.findViewById(R.id.btnCompany).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.panel_company).getVisibility());
		type(settings, R.id.edit_company_name, "Moss Builders");
		type(settings, R.id.edit_phone, "215-555-0100");
		type(settings, R.id.edit_fax, "215-555-0101");
		type(settings, R.id.edit_website, "moss.example.org");
		type(settings, R.id.edit_license, "PA-1234");
		choosePicture(settings, R.id.txt_select_image_company, "logo.png");
		settings.findViewById(R.id.btnSaveCompany).performClick();
		dialog("Settings saved!");
		UserModel company = api.getMember(fay.user_id);
		assertEquals("Moss Builders", company.business_name);
		assertEquals("215-555-0100", company.work_number);
		assertEquals("215-555-0101", company.fax_number);
		assertEquals("moss.example.org", company.website);
		assertEquals("PA-1234", company.license_number);
		// Saving the company picture changes the member's profile_pic, so it differs from the
		// value saved with the personal picture.
		assertNotEquals(saved.profile_pic, company.profile_pic);
	}

	@Test
	public void billingDetailsAreSavedAndSponsoredMembersListed() throws Exception {
		UserModel gil = member("Gil", "secret12");
		UserModel kim = member("Kim", "secret12");
		// Reflection reaches ApiServer's private static row(table, id). Setting sponsor_id on the
		// row it returns is what puts the second member in the first member's sponsorship list.
		Method row = ApiServer.class.getDeclaredMethod("row", String.class, String.class);
		row.setAccessible(true);
		((JSONObject) row.invoke(null, "user", kim.user_id)).put("sponsor_id", gil.user_id);
		final SettingsActivity settings = openSettings(gil);
		final ListView sponsored = settings.findViewById(R.id.list_sponserships);
		// The adapter is set only after the sponsorship list loads, so a null adapter counts as
		// not ready.
		waitFor(() -> sponsored.getAdapter() != null && sponsored.getAdapter().getCount() == 1);
		View kimRow = sponsored.getAdapter().getView(0, null, sponsored);
		assertEquals("Kim Lee", ((TextView) kimRow.findViewById(R.id.txt_name)).getText().toString());

		settings.findViewById(R.id.btnBilling).performClick();
		type(settings, R.id.edit_billing_name, "Gil Lee");
		type(settings, R.id.edit_credit_card, "4111111111111111");
		type(settings, R.id.edit_zip_billing, "10001");
		type(settings, R.id.edit_ccv, "123");
		settings.findViewById(R.id.dropdown_expiry_month).performClick();
		// Item 3 of the month list is saved as month 4, so the list starts at month 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		settings.findViewById(R.id.dropdown_expiry_year).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		settings.findViewById(R.id.btnSaveBilling).performClick();
		dialog("Billing information saved!");

		UserModel billing = new Api().getMemberBilling(gil.user_id);
		assertEquals("Gil Lee", billing.bill_to_name_on_card);
		assertEquals("4111111111111111", billing.cc_num);
		assertEquals("10001", billing.bill_to_zip);
		// Item 2 of the year list is saved as a two-digit year: the calendar year minus 2000, plus
		// 2. A calendar year ending in 30 therefore gives "4/32".
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2000 + 2;
		assertEquals("4/" + year, billing.expiration);
	}
}
