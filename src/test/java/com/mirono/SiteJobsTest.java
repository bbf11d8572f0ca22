package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mirono.api.Api;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;
import com.mirono.tabs.HomeGroupActivity;
import com.mirono.tabs.HomeTabActivity;
import com.mirono.tabs.WorkSiteGroupActivity;
import com.hs.view.VerticalMenu;

public class SiteJobsTest extends AppTest {

	/** A site the member created on the server. */
	private static LocationModel site(UserModel owner, String name, String city, double lat, double lng) throws Exception {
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

	/** A subscribed member, logged in. */
	private static UserModel subscribed(String first) throws Exception {
		UserModel u = member(first, "secret12");
		logIn(u, "secret12");
		subscribe();
		return u;
	}

	/** The root activity of a tab of the tab host. */
	private static Activity tab(int index, Class<?> group) {
		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class, new Intent().putExtra("id", index)).setup().get();
		ActivityGroup g = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group.getName());
		return g.getLocalActivityManager().getActivity(group.getName());
	}

	private static GoogleMap map(Activity a) {
		return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static void enter(EditText field, String text) {
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Waits for a dialog with this message (a task's progress dialog may show first). */
	private static void shows(String message) throws Exception {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView text = d == null ? null : (TextView) d.findViewById(android.R.id.message);
			return text != null && message.equals(text.getText().toString());
		});
	}

	@Test
	public void dashboardShowsSitesTimelineAndCheckins() throws Exception {
		UserModel ann = subscribed("Dana");
		LocationModel north = site(ann, "North Yard", "Fresno", 36.7, -119.7);
		site(ann, "South Yard", "Bakersfield", 35.3, -119.0);
		CheckinModel in = new CheckinModel();
		in.location_id = north.location_id;
		in.user_id = ann.user_id;
		in.note = "pouring slab";
		new Api().createCheckIn(in);
		in.discussion_title = "Rebar";
		new Api().createDiscussion(in);

		final DashboardActivity dash = (DashboardActivity) tab(2, HomeGroupActivity.class);
		final GoogleMap map = map(dash);
		waitFor(() -> map.getMarkers().size() == 2);

		enter((EditText) dash.findViewById(R.id.edit_search), "bakersfield");
		waitFor(() -> map.getMarkers().size() == 1);
		Marker south = map.getMarkers().get(0);
		View info = map.clickMarker(south);
		assertEquals("South Yard", ((TextView) info.findViewById(R.id.txt_site_name)).getText().toString());
		map.clickInfoWindow(south);
		Intent log = shadowOf(dash).getNextStartedActivity();
		assertEquals(SiteAlertActivity.class.getName(), log.getComponent().getClassName());
		assertEquals("South Yard", ((LocationModel) log.getSerializableExtra("location")).name);

		enter((EditText) dash.findViewById(R.id.edit_search), "nowhere");
		shows("No work sites found");

		VerticalMenu menu = dash.findViewById(R.id.menu);
		menu.setSelectedIndex(1);
		final ListView timeline = dash.findViewById(R.id.list_timeline);
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() == 1);
		menu.setSelectedIndex(2);
		final ListView checkins = dash.findViewById(R.id.list_checkins);
		waitFor(() -> checkins.getAdapter() != null && checkins.getAdapter().getCount() == 1);
	}

	@Test
	public void workSiteListSearchesOpensAndLeavesSites() throws Exception {
		UserModel finn = member("Finn", "secret12");
		UserModel eve = subscribed("Eve");
		site(eve, "Mill Road", "Fresno", 36.7, -119.7);
		LocationModel dock = site(finn, "Harbor Dock", "Oakland", 37.8, -122.3);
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
		shows("Do you really want to leave this site?");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 0);
		assertEquals(1, new Api().getLocationByNameORAddressORCity(eve.user_id, "").size());
	}
}
