/*
 * Robolectric tests of the account flows through Api: login with remember-me, Facebook sign-in,
 * the two-step sign-up, the intro video offer, push registration and notifications, sign-out with
 * check-out, and the tutorial dialog. Screens are built from the same intents the app starts,
 * because Robolectric only records started activities and does not launch them. member, logIn,
 * type, text, dialog, press, started, waitFor and site come from AppTest. The static counter in
 * email keeps each generated address distinct.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.location.Geofence;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.UserModel;
import com.mirono.geofence.GeofenceManager;
import com.mirono.geofence.GeofenceModel;
import com.mirono.tabs.HomeGroupActivity;
import com.mirono.tabs.HomeTabActivity;

public class AccountJobsTest extends AppTest {
	/**
	 * Counts generated addresses across every test in the run, so no two addresses repeat.
	 */
	private static int people;

	/**
	 * Runs after each test so that no Facebook session leaks into the next test's login screen.
	 */
	@After
	public void signOutOfFacebook() {
		com.facebook.Session.signOut();
		com.facebook.Session.setActiveSession(null);
	}

	/** The login screen as the intent starts it. */
	private static LoginActivity loginScreen(Intent intent) {
		// setup drives create, start and resume, so the screen is in the state of a normal launch.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Logs in on the login screen, remembered or not; waits for the dashboard to be started. */
	private static void logInRemembered(String email, boolean remember) throws Exception {
		LoginActivity login = loginScreen(new Intent());
		type(login, R.id.edit_username, email);
		type(login, R.id.edit_password, "secret12");
		((CheckBox) login.findViewById(R.id.chk_remember_me)).setChecked(remember);
		login.findViewById(R.id.btnLogin).performClick();
		// The login must start HomeTabActivity; an error dialog in its place fails this check.
		assertEquals(HomeTabActivity.class.getName(), started().getComponent().getClassName());
	}

	/** Signs up on the first form, opened from the login screen; returns the intent of the second step. */
	private static Intent createAccount(String name, String email) throws Exception {
		// The login screen only starts the form, so the form is then built separately from the
		// started intent.
		loginScreen(new Intent()).findViewById(R.id.btnCreateAccount).performClick();
		Activity form = Robolectric.buildActivity(CreateAccount1Activity.class, started()).setup().get();
		type(form, R.id.edit_full_name, name);
		type(form, R.id.edit_email_address, email);
		type(form, R.id.edit_password, "secret12");
		type(form, R.id.edit_confirm_password, "secret12");
		form.findViewById(R.id.btnContinueRegistration).performClick();
		// The second step is started only after the success dialog is confirmed, so started is
		// read after press.
		AlertDialog created = dialog("SUCCESS");
		assertEquals("Account created successfully", shadowOf(created).getMessage().toString());
		press(created, AlertDialog.BUTTON_POSITIVE);
		return started();
	}

	/** The dashboard inside a newly started tab host. */
	private static DashboardActivity dashboard() {
		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		String group = HomeGroupActivity.class.getName();
		// The tab host keeps HomeGroupActivity under its class name, and that group keeps the
		// dashboard under the same id.
		ActivityGroup home = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group);
		return (DashboardActivity) home.getLocalActivityManager().getActivity(group);
	}

	/** The member's skills on the server, as the profile field lists them. */
	private static String skillsOf(String id) throws Exception {
		StringBuilder names = new StringBuilder();
		// Each name gets a trailing comma, so Carpenter then Mason gives "Carpenter,Mason,",
		// matching the expected values in the profile test.
		for (Object skill : new Api().getSkillsByUser(id))
			names.append(((SkillModel) skill).skill_name).append(',');
		return names.toString();
	}

	/** The next intent the push service is started with. */
	private static Intent pushIntent() {
		Intent next;
		// Skips started services until one targets GCMIntentService; any other services started in
		// the meantime are dropped from the queue.
		do
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (next.getComponent() == null || !next.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		return next;
	}

	private static String email(String first) {
		return first.toLowerCase() + ".account" + (++people) + "@example.org";
	}

	@Test
	public void rememberMeFillsTheLoginOnTheNextStartOnlyWhileTicked() throws Exception {
		UserModel dee = member("Dee", "secret12");
		logInRemembered(dee.email, true);
		// A fresh login screen stands in for the next app start.
		LoginActivity next = loginScreen(new Intent());
		assertEquals(dee.email, text(next, R.id.edit_username));
		assertEquals("secret12", text(next, R.id.edit_password));
		assertTrue(((CheckBox) next.findViewById(R.id.chk_remember_me)).isChecked());

		// Logging in again with the box cleared must forget the stored credentials.
		logInRemembered(dee.email, false);
		assertEquals("", text(loginScreen(new Intent()), R.id.edit_username));
	}

	@Test
	public void facebookSignInOpensTheDashboardOrTheFilledSignUpForm() throws Exception {
		UserModel fay = new UserModel();
		fay.first_name = "Fay";
		fay.last_name = "Lee";
		fay.email = email("fay");
		fay.password = "secret12";
		// The fbid links this member to the Facebook identity signed in below.
		fay.fbid = "fb-" + fay.email;
		new Api().createMember(fay);
		com.facebook.Session.signIn(fay.fbid, "Fay", "Lee", "fay.lee");
		loginScreen(new Intent()).findViewById(R.id.btnFacebookLogin).performClick();
		assertEquals(HomeTabActivity.class.getName(), started().getComponent().getClassName());

		// Clears the first session so that the second sign-in is a new identity.
		com.facebook.Session.setActiveSession(null);
		// An fbid that no member has, made unique by the counter.
		com.facebook.Session.signIn("fb-unknown-" + people, "Gus", "Kim", "gus.kim@example.org");
		loginScreen(new Intent()).findViewById(R.id.btnFacebookLogin).performClick();
		Intent signUp = started();
		assertEquals(CreateAccount1Activity.class.getName(), signUp.getComponent().getClassName());
		// Waits until no progress dialog is still showing. The latest dialog must still be that
		// progress dialog, which proves no error dialog appeared after it.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		assertTrue("no error shows over the sign-up form", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Activity form = Robolectric.buildActivity(CreateAccount1Activity.class, signUp).setup().get();
		assertEquals("Gus Kim", text(form, R.id.edit_full_name));
		assertEquals("gus.kim@example.org", text(form, R.id.edit_email_address));
	}

	@Test
	public void createAccountStoresTheMemberAndOpensTheSecondStep() throws Exception {
		String email = email("hal");
		Intent next = createAccount("Hal Lee", email);
		assertEquals(CreateAccount2Activity.class.getName(), next.getComponent().getClassName());
		// Logging in through Api proves the member was stored with the typed password.
		UserModel hal = new Api().getMemberLogin(email, "secret12");
		assertEquals("Hal", hal.first_name);
		// The session must hold the new member's id straight after sign-up.
		assertEquals(hal.user_id, new Session(RuntimeEnvironment.getApplication()).get("user_id"));
	}

	@Test
	public void theSignUpFormKeepsWhatWasTypedWhileAwayAndClosesOnceTheSecondStepOpens() throws Exception {
		ActivityController<CreateAccount1Activity> form = Robolectric.buildActivity(CreateAccount1Activity.class).setup();
		type(form.get(), R.id.edit_full_name, "Kai Lee");
		// Stopping without finishing models leaving the app, and the typed name must survive the
		// restart.
		form.pause().stop();
		assertFalse(form.get().isFinishing());
		form.restart().resume();
		assertEquals("Kai Lee", text(form.get(), R.id.edit_full_name));
		type(form.get(), R.id.edit_email_address, email("kai"));
		type(form.get(), R.id.edit_password, "secret12");
		type(form.get(), R.id.edit_confirm_password, "secret12");
		form.get().findViewById(R.id.btnContinueRegistration).performClick();
		press(dialog("Account created successfully"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(CreateAccount2Activity.class.getName(), started().getComponent().getClassName());
		// Once the second step has started, stopping the form must find it finishing.
		form.pause().stop();
		assertTrue(form.get().isFinishing());
	}

	@Test
	public void finishingTheProfileSavesSkillsAndZipThenOpensTheDashboard() throws Exception {
		Activity profile = Robolectric.buildActivity(CreateAccount2Activity.class, createAccount("Ivy Lee", email("ivy"))).setup().get();
		String ivy = new Session(profile).get("user_id");
		TextView skills = profile.findViewById(R.id.edit_primary_skills);
		// Retried because a click may not open the dialog at once; the loop ends when the latest
		// dialog is titled Select Skills.
		waitFor(() -> {
			skills.performClick();
			return "Select Skills".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		});
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Each step is a skill to tap and the list expected on the server afterwards. Checking
		// Carpenter, then Mason, then unchecking Mason leaves "Carpenter,".
		String[][] steps = { { "Carpenter", "Carpenter," }, { "Mason", "Carpenter,Mason," }, { "Mason", "Carpenter," } };
		for (String[] step : steps) {
			int i = 0;
			// Finds the row by its text, so the test does not depend on the list order.
			while (!step[0].equals(choice.getListView().getItemAtPosition(i).toString()))
				i++;
			shadowOf(choice).clickOnItem(i);
			// Each toggle must reach the server before the next tap.
			waitFor(() -> step[1].equals(skillsOf(ivy)));
		}
		assertEquals("Carpenter,", skills.getText().toString());

		type(profile, R.id.edit_zip_code, "94110");
		profile.findViewById(R.id.btnLetsGetStarted).performClick();
		AlertDialog updated = dialog("Success");
		assertEquals("Account updated successfully!", shadowOf(updated).getMessage().toString());
		// The zip typed on the form must be stored on the member.
		assertEquals("94110", new Api().getMember(ivy).zip);
		press(updated, AlertDialog.BUTTON_POSITIVE);
		assertEquals(HomeTabActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void theFirstDashboardAfterSignUpOffersTheIntroVideo() throws Exception {
		Activity profile = Robolectric.buildActivity(CreateAccount2Activity.class, createAccount("Jan Lee", email("jan"))).setup().get();
		type(profile, R.id.edit_zip_code, "94110");
		profile.findViewById(R.id.btnLetsGetStarted).performClick();
		press(dialog("Success"), AlertDialog.BUTTON_POSITIVE);
		// Consumes the dashboard intent so that the next started call returns the video intent.
		started();

		// The first dashboard after sign-up must show the CONFIRM offer.
		dashboard();
		AlertDialog offer = dialog("CONFIRM");
		press(offer, AlertDialog.BUTTON_POSITIVE);
		Intent video = started();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(Api.URL_VIDEO, video.getDataString());
		// Accepting the offer stores "false" under ask_for_video_play.
		assertEquals("false", new Session(profile).get("ask_for_video_play"));
	}

	@Test
	public void theDashboardRegistersForPushAndAMessageShowsANotificationThatOpensTheApp() throws Exception {
		UserModel max = member("Max", "secret12");
		logIn(max, "secret12");
		// The service is created before the dashboard so that its registration intent can be
		// handled here directly.
		GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
		dashboard();
		// The first dashboard must start the push service, and handling that intent gives the
		// device a registration id.
		push.onHandleIntent(pushIntent());
		String registrationId = GCMRegistrar.getRegistrationId(push);
		// A second dashboard, now with a registration id, must send it to the server as
		// google_play_id.
		dashboard();
		waitFor(() -> registrationId.equals(new Api().getMember(max.user_id).google_play_id));

		Bundle message = new Bundle();
		message.putString("message", "Crane arrives at 9");
		GCMRegistrar.deliver(push, message);
		push.onHandleIntent(pushIntent());
		NotificationManager manager = (NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Crane arrives at 9", shadowOf(shown).getContentText().toString());
		Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
		// The last intent saved in the notification's pending intent must open LoginActivity.
		assertEquals(LoginActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
	}

	@Test
	public void signOutChecksOutClearsTheSessionAndShowsAnEmptyLogin() throws Exception {
		UserModel kai = member("Kai", "secret12");
		logInRemembered(kai.email, true);
		LocationModel site = site(kai, "Pier 9");
		CheckinModel checkIn = new CheckinModel();
		checkIn.location_id = site.location_id;
		checkIn.user_id = kai.user_id;
		GeofenceModel fence = new GeofenceModel();
		// The fence's request id is the new check-in's id, which is what GeofenceManager stores
		// for sign-out to use.
		fence.geofence = new Geofence.Builder().setRequestId(new Api().createCheckIn(checkIn).check_in_id).build();
		GeofenceManager.getInstance(RuntimeEnvironment.getApplication()).addGeofence(fence);

		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnSignOut).performClick();
		Intent login = started();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertNull(new Session(settings).get("user_id"));
		// The test waits until the server shows a check-out date for that check-in.
		waitFor(() -> new Api().getLatestCheckInForUserAndLocation(kai.user_id, site.location_id).date_check_out != null);
		// Sign-out also clears the remembered credentials, so both the login built from the
		// sign-out intent and a fresh one are empty.
		assertEquals("", text(loginScreen(login), R.id.edit_username));
		assertEquals("", text(loginScreen(new Intent()), R.id.edit_password));
	}

	@Test
	public void theTutorialButtonShowsTheScreensTutorialFromTheServer() throws Exception {
		UserModel lou = member("Lou", "secret12");
		logIn(lou, "secret12");
		DashboardActivity dashboard = dashboard();
		// The expected text is the server's HTML as Html.fromHtml renders it, which is how
		// TutorialDialog shows it.
		String expected = Html.fromHtml(new Api().getTutorialByTitle("dashboard")).toString();
		// Clicked repeatedly because the tutorial may not be fetched yet, and until then
		// TutorialDialog shows its placeholder text.
		waitFor(() -> {
			dashboard.findViewById(R.id.btnTutorial).performClick();
			return expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		});
	}
}
