/*
 * Tests the site-level screens and services under Robolectric against the test server: the
 * dashboard map and lists, the work-site list, creating and editing sites, the site log with
 * check-in and check-out, the nearby and check-out services, emergency and map links. Sites,
 * check-ins and posts are seeded through Api, and subscribed leaves a subscribed member logged in
 * before screens are built. fix pushes a GPS reading through Robolectric's location manager to
 * whatever listeners the app registered, while started and notified read recorded service starts
 * and notifications. ApiServer.FAILING makes named server calls fail and must be emptied after
 * use.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mirono.api.Api;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.geofence.GeofenceManager;
import com.mirono.service.CheckOutService;
import com.mirono.service.NearByService;
import com.mirono.tabs.HomeGroupActivity;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.tabs.WorkSiteGroupActivity;
import com.hs.view.VerticalMenu;

import server.ApiServer;

public class SiteJobsTest extends AppTest {

	/** The phone's geocoder, which knows one street line for every point. */
	@Implements(Geocoder.class)
	public static class OneLineGeocoder {
		/**
		 * Returning true lets code that checks for a geocoder go on to use it.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "5 Elm St");
			a.setLocality("Reno");
			a.setCountryName("USA");
			return Arrays.asList(a);
		}
	}

	/** A site the member created on the server. */
	private static LocationModel site(UserModel owner, String name, String city, double lat, double lng) throws Exception {
		// Every address field gets a fixed value, so only name, city and point vary between sites;
		// lat and lng are stored as strings, e.g. 36.7 becomes "36.7". Reading the site back by
		// the id createLocation returns gives the caller the server's location_id and stored
		// fields.
		LocationModel loc = new LocationModel();
		loc.name = name;
		loc.address = "1 Main St";
		loc.city = city;
		loc.state = "CA";
		loc.zip = "90001";
		loc.lat = "" + lat;
		loc.lng = "" + lng;
		loc.created_by_user = owner.user_id;
		return new Api().getLocation(new Api().createLocation(loc));
	}

	/** The member's sites on the server that match the query. */
	private static ArrayList<?> sites(UserModel member, String query) throws Exception {
		// workSiteListSearchesOpensAndLeavesSites expects an empty query to return all of the
		// member's remaining sites.
		return new Api().getLocationByNameORAddressORCity(member.user_id, query);
	}

	/** An open check-in of the member at the site, made on the server. */
	private static CheckinModel checkedIn(UserModel member, LocationModel site) throws Exception {
		// The check-in is made without a check-out, then read back as the member's latest at the
		// site so the caller gets its server id.
		CheckinModel in = new CheckinModel();
		in.location_id = site.location_id;
		in.user_id = member.user_id;
		in.note = "in";
		new Api().createCheckIn(in);
		return latest(member, site);
	}

	/** A discussion the member posted at the site. */
	private static void post(UserModel member, LocationModel site, String title) throws Exception {
		CheckinModel post = new CheckinModel();
		post.location_id = site.location_id;
		post.user_id = member.user_id;
		post.discussion_title = title;
		new Api().createDiscussion(post);
	}

	/** A subscribed member, logged in. */
	private static UserModel subscribed(String first) throws Exception {
		// Leaves this member logged in, so screens built afterwards act for them.
		UserModel u = member(first, "secret12");
		logIn(u, "secret12");
		subscribe();
		return u;
	}

	/** The root activity of a tab of the tab host. */
	private static Activity tab(int index, Class<?> group) {
		// The "id" extra picks the tab; the tab host's activity manager keeps the group under the
		// group class's name, and the group keeps its root screen under that same name, hence two
		// lookups with one key. E.g. tab(2, HomeGroupActivity.class) yields the dashboard and
		// tab(0, WorkSiteGroupActivity.class) the work-site list.
		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class, new Intent().putExtra("id", index)).setup().get();
		ActivityGroup g = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group.getName());
		return g.getLocalActivityManager().getActivity(group.getName());
	}

	private static GoogleMap map(Activity a) {
		// Works for any FragmentActivity hosting a SupportMapFragment with id map: the dashboard,
		// the site log and the map picker.
		return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** A fix from the phone's GPS, as Robolectric's location manager hands it to the app. */
	private static void fix(double lat, double lng) throws Exception {
		// The GPS provider is enabled before every reading, so the app's GPS requests are served.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// Idling the main looper for a second runs due main-thread work and advances the clock
		// before the elapsed time is stamped, so each fix is at least a second newer than the one
		// before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation sets the provider's last known location and hands the fix to listeners
		// registered for GPS.
		shadowOf(lm).simulateLocation(l);
		// The condition holds at once, so this returns after whatever the waiting helper does
		// before checking, giving the app a turn at the new fix.
		waitFor(() -> true);
	}

	private static ActivityController<SiteAlertActivity> siteLog(LocationModel site) {
		// The site goes under "location", the same extra the dashboard and the work-site list put
		// on the intents that open the site log.
		return Robolectric.buildActivity(SiteAlertActivity.class, new Intent().putExtra("location", site)).setup();
	}

	private static void waitShown(final Activity a, final int id) throws Exception {
		// The view is looked up on each poll, so it must exist in the layout; only its visibility
		// is awaited.
		waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/** The next start of this service, skipping the starts of others. */
	private static Intent started(Class<?> service) {
		Intent i;
		// Each call removes one recorded service start; starts of other services are dropped along
		// the way, and null comes back once none of this class is left, so two calls return two
		// separate starts.
		do {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (i != null && !i.getComponent().getClassName().equals(service.getName()));
		return i;
	}

	private static CheckinModel latest(UserModel member, LocationModel site) throws Exception {
		return new Api().getLatestCheckInForUserAndLocation(member.user_id, site.location_id);
	}

	/** Whether the status bar shows a notification with this text. */
	private static boolean notified(String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns the CharSequence content text into a string for the comparison; a
		// match on any posted notification counts.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (text.equals(String.valueOf(shadowOf(n).getContentText())))
				return true;
		return false;
	}

	/** Opens the site menu and taps one of its entries. */
	private static void siteMenu(Activity a, int entry) {
		// No wait between the two taps, so the entry must already be in the layout when the menu
		// opens.
		a.findViewById(R.id.btnMenu).performClick();
		a.findViewById(entry).performClick();
	}

	@Test
	public void dashboardShowsSitesTimelineAndCheckins() throws Exception {
		UserModel dana = subscribed("Dana");
		LocationModel north = site(dana, "North Yard", "Fresno", 36.7, -119.7);
		site(dana, "South Yard", "Bakersfield", 35.3, -119.0);
		checkedIn(dana, north);
		post(dana, north, "Rebar");

		final DashboardActivity dash = (DashboardActivity) tab(2, HomeGroupActivity.class);
		final GoogleMap map = map(dash);
		// Dana's two sites give two markers; the later search for "bakersfield" keeps one, so the
		// search matches the city whatever its case.
		waitFor(() -> map.getMarkers().size() == 2);

		enter((EditText) dash.findViewById(R.id.edit_search), "bakersfield");
		waitFor(() -> map.getMarkers().size() == 1);
		Marker south = map.getMarkers().get(0);
		View info = map.clickMarker(south);
		assertEquals("South Yard", ((TextView) info.findViewById(R.id.txt_site_name)).getText().toString());
		// Tapping the remaining marker's info window records a start of the site log carrying that
		// site.
		map.clickInfoWindow(south);
		Intent log = shadowOf(dash).getNextStartedActivity();
		assertEquals(SiteAlertActivity.class.getName(), log.getComponent().getClassName());
		assertEquals("South Yard", ((LocationModel) log.getSerializableExtra("location")).name);

		enter((EditText) dash.findViewById(R.id.edit_search), "nowhere");
		dialog("No work sites found");

		VerticalMenu menu = dash.findViewById(R.id.menu);
		// Index 1 shows the timeline with the one seeded discussion, index 2 the check-ins with
		// the one open check-in.
		menu.setSelectedIndex(1);
		final ListView timeline = dash.findViewById(R.id.list_timeline);
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() == 1);
		menu.setSelectedIndex(2);
		final ListView checkins = dash.findViewById(R.id.list_checkins);
		waitFor(() -> checkins.getAdapter() != null && checkins.getAdapter().getCount() == 1);
	}

	@Test
	public void theDashboardLetsGoOfItsReceiverWhenDestroyed() throws Exception {
		subscribed("Dov");
		ActivityController<HomeTabActivity> tabs = Robolectric.buildActivity(HomeTabActivity.class, new Intent().putExtra("id", 2)).setup();
		Intent click = new Intent("click.worksitelist");
		// One receiver for "click.worksitelist" is registered while the dashboard tab lives and
		// none after destroy, so destroying the tab host must unregister it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(click).size());
		tabs.pause().stop().destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(click).size());
	}

	@Test
	public void workSiteListSearchesOpensAndLeavesSites() throws Exception {
		UserModel finn = member("Finn", "secret12");
		UserModel eve = subscribed("Eve");
		site(eve, "Mill Road", "Fresno", 36.7, -119.7);
		LocationModel dock = site(finn, "Harbor Dock", "Oakland", 37.8, -122.3);
		// Finn adds Eve to his dock, so her list holds her own Mill Road and the dock, and the
		// dock row names Finn as creator.
		new Api().addMemberToLocation(eve.user_id, dock.location_id, finn.user_id);

		WorkSiteListActivity list = (WorkSiteListActivity) tab(0, WorkSiteGroupActivity.class);
		final ListView rows = list.findViewById(R.id.list_work_sites);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		enter((EditText) list.findViewById(R.id.edit_search), "oakland");
		waitFor(() -> rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Created by Finn Lee", ((TextView) row.findViewById(R.id.txt_created_by)).getText().toString());

		row.findViewById(R.id.btnViewSiteDetails).performClick();
		Intent log = shadowOf(list).getNextStartedActivity();
		assertEquals(SiteAlertActivity.class.getName(), log.getComponent().getClassName());
		assertEquals(dock.location_id, ((LocationModel) log.getSerializableExtra("location")).location_id);

		row.findViewById(R.id.btnRemoveFromSite).performClick();
		press(dialog("Do you really want to leave this site?"), DialogInterface.BUTTON_POSITIVE);
		// Leaving removes the row from the filtered list; Eve still has Mill Road on the server,
		// so an empty query returns one site.
		waitFor(() -> rows.getAdapter().getCount() == 0);
		assertEquals(1, sites(eve, "").size());
	}

	@Test
	public void createSitesByAddressGpsAndMapAndAddPeople() throws Exception {
		UserModel hal = member("Hal", "secret12");
		UserModel ivy = member("Ivy", "secret12");
		UserModel gus = subscribed("Gus");
		// Hal and Ivy are Gus's favorites, and they are the two rows the add-people screen lists.
		new Api().createFavorite(gus.user_id, hal.user_id);
		new Api().createFavorite(gus.user_id, ivy.user_id);

		// by address, with the details step
		CreateSiteLocationActivity create = Robolectric.buildActivity(CreateSiteLocationActivity.class).setup().get();
		type(create, R.id.edit_site_name, "Elm School");
		type(create, R.id.edit_site_address, "5 Elm St");
		type(create, R.id.edit_site_city, "Reno");
		type(create, R.id.edit_site_zip, "89501");
		create.findViewById(R.id.dropdown_site_state).performClick();
		// State row 2 is picked; the check below reads the expected state from the same states
		// array at index 2.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		create.findViewById(R.id.btnAddSiteDetails).performClick();
		Intent next = shadowOf(create).getNextStartedActivity();
		CreateSiteDetailsActivity details = Robolectric.buildActivity(CreateSiteDetailsActivity.class, next).setup().get();
		type(details, R.id.edit_access_note, "Gate code 42");
		type(details, R.id.edit_project_summary, "New gym");
		details.findViewById(R.id.btnCreateSiteDetails).performClick();
		press(dialog("Site Created Successfully"), DialogInterface.BUTTON_NEGATIVE);
		LocationModel elm = (LocationModel) sites(gus, "Elm School").get(0);
		// One string compares city, state, access note and project summary at once.
		assertEquals("Reno " + create.getResources().getStringArray(R.array.states)[2] + " Gate code 42 New gym",
				elm.city + " " + elm.state + " " + elm.access_notes + " " + elm.project_details);

		// Add People: Hal joins the site, Ivy gets a private sub-site
		next = shadowOf(details).getNextStartedActivity();
		CreateSiteAddPeopleActivity people = Robolectric.buildActivity(CreateSiteAddPeopleActivity.class, next).setup().get();
		final ListView list = people.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Per the expected teams below, row 0 is Hal, ticked for the main site, and row 1 is Ivy,
		// ticked for a sub-site.
		list.getAdapter().getView(0, null, list).findViewById(R.id.chk_add_to_primary_site).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.chk_create_sub_site).performClick();
		people.findViewById(R.id.btnAddPeople).performClick();
		dialog("Added selected members successfully and created sub-sites for selected members successfully.");
		String teams = "";
		// Two sites now match "Elm School", the main site and Ivy's sub-site, each with Gus and
		// one other member, which gives "Gus Hal Gus Ivy " with the loop's trailing space.
		for (Object site : sites(gus, "Elm School"))
			for (Object m : new Api().getMembersByLocation(((LocationModel) site).location_id))
				teams += ((UserModel) m).first_name + " ";
		assertEquals("Gus Hal Gus Ivy ", teams);

		// by GPS, then by a point picked on the map
		create = Robolectric.buildActivity(CreateSiteLocationActivity.class).setup().get();
		type(create, R.id.edit_site_name, "Pine Lot");
		create.findViewById(R.id.txt_use_gps).performClick();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The fix is sent after the GPS choice is confirmed, and the coordinate field shows it as
		// "lat,lng".
		fix(39.5, -119.8);
		final EditText gps = create.findViewById(R.id.edit_gps_coordinate);
		waitFor(() -> gps.getText().toString().equals("39.5,-119.8"));
		create.findViewById(R.id.txt_choose_location_from_map).performClick();
		next = shadowOf(create).getNextStartedActivity();
		ChooseLocationFromMapActivity pick = Robolectric.buildActivity(ChooseLocationFromMapActivity.class, next).setup().get();
		map(pick).clickMap(new LatLng(39.6, -119.7));
		// onDone finishes the picker with its result, and receiveResult hands that result to the
		// form under the same request intent, as the system would on return.
		pick.onDone(null);
		shadowOf(create).receiveResult(next, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("39.6,-119.7", gps.getText().toString());
		create.findViewById(R.id.btnCreateSite).performClick();
		dialog("Site Created Successfully");
		LocationModel pine = (LocationModel) sites(gus, "Pine Lot").get(0);
		// The stored point is the map pick, which replaced the earlier GPS reading.
		assertEquals("39.6,-119.7", pine.lat + "," + pine.lng);
	}

	@Test
	public void addingPeopleThatTheServerRefusesShowsTheError() throws Exception {
		UserModel ivy = member("Ivy", "secret12");
		UserModel gus = subscribed("Gus");
		new Api().createFavorite(gus.user_id, ivy.user_id);
		LocationModel gone = new LocationModel();
		// No site with this id is created on the server; the add-people request the screen sends
		// for it ends in the error dialog.
		gone.location_id = "999999";
		gone.name = "Gone";
		CreateSiteAddPeopleActivity people = Robolectric.buildActivity(CreateSiteAddPeopleActivity.class, new Intent().putExtra("location", gone)).setup().get();
		final ListView list = people.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.chk_create_sub_site).performClick();
		people.findViewById(R.id.btnAddPeople).performClick();
		dialog("SiteCrew failed to process your request!");
	}

	@Test
	public void siteFormsAndTheMapPickerKeepTheirInputOverALeaveAndReturn() throws Exception {
		UserModel val = subscribed("Val");
		LocationModel draft = new LocationModel();
		draft.name = "Kiln";
		ActivityController<CreateSiteDetailsActivity> details = Robolectric.buildActivity(CreateSiteDetailsActivity.class, new Intent().putExtra("location", draft)).setup();
		type(details.get(), R.id.edit_access_note, "Gate 3");
		// Pause through resume is a leave and return without recreating the activity; the typed
		// note must still be there.
		details.pause().stop().restart().start().resume();
		assertEquals("Gate 3", text(details.get(), R.id.edit_access_note));

		ActivityController<CreateSiteLocationActivity> form = Robolectric.buildActivity(CreateSiteLocationActivity.class,
				new Intent().putExtra("location", site(val, "Mill", "Fresno", 36.5, -119.5))).setup();
		type(form.get(), R.id.edit_site_name, "New Mill");
		form.pause().stop().restart().start().resume();
		assertEquals("New Mill", text(form.get(), R.id.edit_site_name));

		Intent at = new Intent().putExtra("latitude", 39.5).putExtra("longitude", -119.8);
		ActivityController<ChooseLocationFromMapActivity> pick = Robolectric.buildActivity(ChooseLocationFromMapActivity.class, at).setup();
		map(pick.get()).clickMap(new LatLng(39.6, -119.7));
		// The point picked before the leave is the one onDone returns afterwards under "point".
		pick.pause().stop().restart().start().resume();
		pick.get().onDone(null);
		LatLng point = (LatLng) shadowOf(pick.get()).getResultIntent().getExtras().get("point");
		assertEquals("39.6,-119.7", point.latitude + "," + point.longitude);
	}

	@Test
	public void aTurnedScreenStaysInGpsModeWhateverTheCoordinateText() throws Exception {
		subscribed("Wes");
		ActivityController<CreateSiteLocationActivity> c = Robolectric.buildActivity(CreateSiteLocationActivity.class).setup();
		c.get().findViewById(R.id.txt_use_gps).performClick();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The typed text is not in the "lat,lng" form a GPS reading produces, yet after recreate
		// the form stays in GPS mode: the coordinate field shown, the address field gone.
		type(c.get(), R.id.edit_gps_coordinate, "39.5° N, 119.8° W");
		c.recreate();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.edit_gps_coordinate).getVisibility());
		assertEquals(View.GONE, c.get().findViewById(R.id.edit_site_address).getVisibility());
	}

	@Test
	@Config(shadows = OneLineGeocoder.class)
	public void gpsWithoutAFixSaysSoAndAPointOnTheMapShowsItsStreet() throws Exception {
		subscribed("Ned");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled but no fix is ever sent, so the GPS request ends in "Location
		// unavailable".
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CreateSiteLocationActivity create = Robolectric.buildActivity(CreateSiteLocationActivity.class).setup().get();
		create.findViewById(R.id.txt_use_gps).performClick();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		dialog("Location unavailable");
		create.findViewById(R.id.txt_choose_location_from_map).performClick();
		final Activity pick = Robolectric.buildActivity(ChooseLocationFromMapActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
		map(pick).clickMap(new LatLng(39.6, -119.7));
		// The line joins OneLineGeocoder's address line, locality and country with a comma and a
		// space.
		waitFor(() -> text(pick, R.id.txt_address).equals("5 Elm St, Reno, USA"));
	}

	@Test
	public void workSitesStoppedWhileLoadingLeaveNoProgressDialog() throws Exception {
		subscribed("Pia");
		// Only create, start and resume run, so the screen begins loading its sites; the
		// one-second real-time sleep lets the load start before pause and stop.
		ActivityController<WorkSiteListActivity> list = Robolectric.buildActivity(WorkSiteListActivity.class).create().start().resume();
		Thread.sleep(1000);
		list.pause().stop();
		// Any progress dialog shown for the load must be gone after the stop.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void siteLogShowsCheckInStateTimelineAndDirections() throws Exception {
		UserModel jo = subscribed("Jo");
		LocationModel quarry = site(jo, "Quarry", "Fresno", 36.0, -120.0);
		post(jo, quarry, "Blasting at noon");

		ActivityController<SiteAlertActivity> c = siteLog(quarry);
		final SiteAlertActivity log = c.get();
		// With no check-in yet the check-in view shows, and the timeline holds the one seeded
		// post.
		waitShown(log, R.id.view_checkin);
		final ListView timeline = log.findViewById(R.id.list_timeline);
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() == 1);

		checkedIn(jo, quarry);
		// The check-in is made while the log is open; pause and resume make the log show check-out
		// instead of check-in.
		c.pause().resume();
		waitShown(log, R.id.view_checkout);
		assertEquals(View.GONE, log.findViewById(R.id.view_checkin).getVisibility());

		// The fix 36.01,-120.0 becomes the start and the site's 36.0,-120.0 the destination of the
		// directions link opened from the site marker's info window.
		fix(36.01, -120.0);
		map(log).clickInfoWindow(map(log).getMarkers().get(0));
		Intent directions = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?saddr=36.01,-120.0&daddr=36.0,-120.0", directions.getDataString());
	}

	@Test
	public void siteLogSaysWhenItsTimelineFailsToLoad() throws Exception {
		LocationModel pit = site(subscribed("Ben"), "Gravel Pit", "Fresno", 36.2, -120.2);
		// FAILING is static and shared by all tests, so it is emptied in finally even when the
		// dialog check fails.
		ApiServer.FAILING.add("getTimelineForLocation");
		try {
			siteLog(pit);
			dialog("SiteCrew failed to process your request!");
		} finally {
			ApiServer.FAILING.clear();
		}
	}

	@Test
	public void checkInInsideTheBoundaryOnly() throws Exception {
		UserModel kim = subscribed("Kim");
		LocationModel mesa = site(kim, "Mesa", "Fresno", 35.0, -118.0);
		SiteAlertActivity log = siteLog(mesa).get();
		waitShown(log, R.id.view_checkin);

		// 0.01° of latitude is about 1.1 km, some 1,200 yards, beyond the 200-yard limit, so the
		// check-in is refused and nothing is stored.
		fix(35.01, -118.0);
		log.findViewById(R.id.view_checkin).performClick();
		press(dialog("Mesa is more than 200 yards away, so you cannot check in!"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, new Api().getCheckinsByUser(kim.user_id).size());

		// 0.0005° is about 56 m, roughly 61 yards, inside the limit; the dialogs then run confirm,
		// welcome, cost-code list and its confirm in that order.
		fix(35.0005, -118.0);
		log.findViewById(R.id.view_checkin).performClick();
		press(dialog("Kim Lee is checking in to Mesa."), DialogInterface.BUTTON_POSITIVE);
		dialog("To enter a cost code or job description for this check in, select OK.");
		assertEquals("Welcome Kim!", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The assertion below expects list item 1 to be stored as cost_code "03-300" on the latest
		// check-in.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		dialog("Cost Code updated successfully.");
		CheckinModel in = latest(kim, mesa);
		assertEquals("03-300", in.getString("cost_code"));
		assertEquals(View.VISIBLE, log.findViewById(R.id.view_checkout).getVisibility());

		// A successful check-in starts the check-out service with the check-in id and stores the
		// same id through GeofenceManager.
		Intent service = started(CheckOutService.class);
		assertEquals(in.check_in_id, service.getStringExtra("check_in_id"));
		assertEquals(in.check_in_id, GeofenceManager.get(log, "check_in_id"));
	}

	@Test
	public void checkOutByHandAutomaticallyAndOnRetry() throws Exception {
		UserModel lou = subscribed("Lou");
		LocationModel dam = site(lou, "Dam", "Fresno", 37.0, -119.0);
		checkedIn(lou, dam);
		SiteAlertActivity log = siteLog(dam).get();
		waitShown(log, R.id.view_checkout);
		log.findViewById(R.id.view_checkout).performClick();
		press(dialog("Are you sure you want to checkout ?"), DialogInterface.BUTTON_POSITIVE);
		dialog("CheckOut is successful!");
		// A check-out by hand stores "checked out" as its note, and the log then goes back to the
		// check-in view.
		assertEquals("checked out", latest(lou, dam).getString("checkout_note"));
		waitShown(log, R.id.view_checkin);

		// the check-out service checks out when a fix falls outside the check-out boundary
		CheckinModel in = checkedIn(lou, dam);
		Intent start = new Intent().putExtra("location", dam).putExtra("check_in_id", in.check_in_id);
		// a restart after the system killed the service is given the check-in again
		assertEquals(Service.START_REDELIVER_INTENT, Robolectric.buildService(CheckOutService.class, start).create().get().onStartCommand(start, 0, 1));
		// 37.001 lies about 111 m from the site and 37.02 about 2.2 km; the check-out date is
		// awaited after the far fix, which is outside the check-out boundary.
		fix(37.001, -119.0);
		fix(37.02, -119.0);
		waitFor(() -> latest(lou, dam).date_check_out != null);
		assertTrue(notified("You left Dam, so checked out"));

		// a check-out that failed stays pending and is sent on the next dashboard start
		in = checkedIn(lou, dam);
		// A pending check-out lives in the "pending_check_out_entry" preferences, keyed by
		// check-in id with the note as value; commit writes it before the dashboard is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("pending_check_out_entry", 0).edit()
				.putString(in.check_in_id, "left early").commit();
		tab(2, HomeGroupActivity.class);
		waitFor(() -> latest(lou, dam).date_check_out != null);
		assertEquals("left early", latest(lou, dam).getString("checkout_note"));
	}

	@Test
	public void anAutomaticCheckOutRefreshesTheOpenSiteLogNotAClosedOne() throws Exception {
		UserModel uma = subscribed("Uma");
		// Another site's log is opened and fully destroyed first, so a closed log exists when the
		// automatic check-out happens; only the open Well log must switch back to check-in.
		siteLog(site(uma, "Barn", "Fresno", 38.5, -121.5)).pause().stop().destroy();
		LocationModel well = site(uma, "Well", "Fresno", 38.0, -121.0);
		CheckinModel in = checkedIn(uma, well);
		SiteAlertActivity log = siteLog(well).get();
		waitShown(log, R.id.view_checkout);
		Intent start = new Intent().putExtra("location", well).putExtra("check_in_id", in.check_in_id);
		// startCommand hands the service the check-in, after which fixes about 111 m and 2.2 km
		// from Well check it out.
		Robolectric.buildService(CheckOutService.class, start).create().startCommand(0, 1);
		fix(38.001, -121.0);
		fix(38.02, -121.0);
		waitShown(log, R.id.view_checkin);
	}

	@Test
	public void nearbyAlertsUntilSwitchedOffInSettings() throws Exception {
		UserModel mo = subscribed("Mo");
		site(mo, "Ranch", "Fresno", 34.0, -117.0);
		site(mo, "Barn", "Fresno", 34.1, -117.0);
		tab(2, HomeGroupActivity.class);
		// The dashboard start is followed by this file appearing in the files directory and by a
		// recorded start of NearByService, whose intent is reused to run the service.
		final File sites = new File(RuntimeEnvironment.getApplication().getFilesDir(), NearByService.DATA_FILE_NAME);
		waitFor(() -> sites.exists());
		Intent start = started(NearByService.class);
		ServiceController<NearByService> nearby = Robolectric.buildService(NearByService.class, start).create().startCommand(0, 1);
		fix(34.0005, -117.0);
		// 0.0005° of latitude from Ranch is about 55.6 m, shown as "55 meters"; Barn lies 0.1°
		// north, about 11 km away.
		waitFor(() -> notified("You are nearby Ranch [55 meters]"));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox detect = settings.findViewById(R.id.chk_detect_nearby);
		assertTrue(detect.isChecked());
		// Unticking the box records a new start of NearByService; running that start makes the
		// service stop itself.
		detect.performClick();
		nearby.withIntent(started(NearByService.class)).startCommand(0, 2);
		assertTrue(shadowOf(nearby.get()).isStoppedBySelf());
		nearby.destroy();

		// a later start keeps it off
		Robolectric.buildService(NearByService.class, start).create().startCommand(0, 1);
		fix(34.1, -117.0);
		assertTrue(!notified("You are nearby Barn [0 meters]"));
		assertTrue(!RuntimeEnvironment.getApplication().getSharedPreferences(NearByService.PREF_NAME, 0).getBoolean("detect", true));
	}

	@Test
	public void editSiteFromTheSiteMenuAndTheSiteDetails() throws Exception {
		UserModel nia = subscribed("Nia");
		LocationModel mill = site(nia, "Old Mill", "Fresno", 36.5, -119.5);
		SiteAlertActivity log = siteLog(mill).get();
		// Edit from the site menu opens the location form titled as an edit, and saving renames
		// the site on the server.
		siteMenu(log, R.id.btnMenuEditLocation);
		Intent edit = shadowOf(log).getNextStartedActivity();
		CreateSiteLocationActivity form = Robolectric.buildActivity(CreateSiteLocationActivity.class, edit).setup().get();
		assertEquals(form.getString(R.string.lbl_edit_site), ((TextView) form.findViewById(R.id.text_title)).getText().toString());
		type(form, R.id.edit_site_name, "New Mill");
		form.findViewById(R.id.btnCreateSite).performClick();
		dialog("Site Updated Successfully");
		assertEquals("New Mill", new Api().getLocation(mill.location_id).name);

		SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, new Intent().putExtra("location", mill)).setup().get();
		// The creator sees the add button on site details; it leads through the location form and
		// the details step, which update the same site instead of making a new one.
		waitShown(details, R.id.btnAddNew);
		details.findViewById(R.id.btnAddNew).performClick();
		form = Robolectric.buildActivity(CreateSiteLocationActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		form.findViewById(R.id.btnAddSiteDetails).performClick();
		CreateSiteDetailsActivity step2 = Robolectric.buildActivity(CreateSiteDetailsActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		type(step2, R.id.edit_access_note, "Use the north gate");
		type(step2, R.id.edit_project_summary, "Loft flats");
		step2.findViewById(R.id.btnCreateSiteDetails).performClick();
		dialog("Site Updated Successfully");
		LocationModel stored = new Api().getLocation(mill.location_id);
		assertEquals("New Mill Use the north gate Loft flats", stored.name + " " + stored.access_notes + " " + stored.project_details);
	}

	@Test
	public void siteDetailsShowTheSiteAndItsCreatorToAMember() throws Exception {
		UserModel oz = member("Oz", "secret12");
		LocationModel yard = new LocationModel();
		yard.name = "Rail Yard";
		yard.address = "9 Track Rd";
		yard.city = "Merced";
		yard.state = "CA";
		yard.zip = "95340";
		yard.access_notes = "Sign in at the office";
		yard.project_details = "New platform";
		yard.created_by_user = oz.user_id;
		yard = new Api().getLocation(new Api().createLocation(yard));
		UserModel pat = subscribed("Pat");
		new Api().addMemberToLocation(pat.user_id, yard.location_id, oz.user_id);

		// Pat is a member but not the creator, so the details show Oz as contact with his email
		// and hide the add button that the creator sees in the edit test.
		SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class, new Intent().putExtra("location", yard)).setup().get();
		final TextView contact = details.findViewById(R.id.txt_contact);
		// The contact text is filled after launch, so it is awaited before all fields are read.
		waitFor(() -> contact.getText().length() > 0);
		String shown = "";
		for (int id : new int[] { R.id.txt_name_site, R.id.txt_site_address, R.id.txt_access_note, R.id.txt_summary, R.id.txt_contact, R.id.txt_email })
			shown += ((TextView) details.findViewById(id)).getText() + "|";
		// The address shows on two lines: street, then "city, state zip".
		assertEquals("Rail Yard|9 Track Rd\nMerced, CA 95340|Sign in at the office|New platform|Oz Lee|" + oz.email + "|", shown);
		assertEquals(View.GONE, details.findViewById(R.id.btnAddNew).getVisibility());
	}

	@Test
	public void emergencyShowsTheServersAnswerForThePosition() throws Exception {
		UserModel quinn = member("Quinn", "secret12");
		UserModel ray = subscribed("Ray");
		LocationModel pier = site(ray, "Pier", "Fresno", 33.0, -117.5);
		new Api().addMemberToLocation(quinn.user_id, pier.location_id, ray.user_id);
		SiteAlertActivity log = siteLog(pier).get();
		// The fix at the site's own point is the position quoted in the message; Pier has Ray and
		// Quinn, and the message counts 1.
		fix(33.0, -117.5);
		log.findViewById(R.id.btnEmergency).performClick();
		dialog("Emergency\nYour position 33.0, -117.5 was sent to 1 people on your sites.\nCall 911 for immediate help.");
	}

	@Test
	public void theSiteMenuHidesTheMapAndClosingItShowsItAgain() throws Exception {
		UserModel ted = subscribed("Ted");
		SiteAlertActivity log = siteLog(site(ted, "Silo", "Fresno", 36.1, -120.1)).get();
		// The menu button toggles: the first tap hides the map container, the second shows it
		// again.
		View map = log.findViewById(R.id.map_container);
		log.findViewById(R.id.btnMenu).performClick();
		assertEquals(View.GONE, map.getVisibility());
		log.findViewById(R.id.btnMenu).performClick();
		assertEquals(View.VISIBLE, map.getVisibility());
	}

	@Test
	public void mapAndStreetViewOpenForTheSitesPosition() throws Exception {
		UserModel sam = subscribed("Sam");
		SiteAlertActivity log = siteLog(site(sam, "Tower", "Fresno", 32.5, -117.1)).get();
		siteMenu(log, R.id.btnMenuMapView);
		// The map link is a geo URI at the site's point with zoom 12; Street View uses
		// google.streetview with cbll set to the same point.
		assertEquals("geo:32.5,-117.1?z=12", shadowOf(log).getNextStartedActivity().getDataString());
		siteMenu(log, R.id.btnMenuMapStreetView);
		Intent street = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, street.getAction());
		assertEquals("google.streetview:cbll=32.5,-117.1&mz=12", street.getDataString());
	}
}
