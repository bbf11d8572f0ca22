/*
 * Drives the login screen into the tabbed home. A correct password starts the tab activity, which
 * opens on the dashboard, and a wrong password shows a failure dialog.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.ActivityGroup;
import android.content.Intent;

import com.mirono.api.model.UserModel;
import com.mirono.tabs.HomeGroupActivity;
import com.mirono.tabs.HomeTabActivity;

public class LoginJobTest extends AppTest {

	private static LoginActivity logIn(String email, String password) {
		// Builds and sets up a fresh login screen, fills both fields and presses the login button,
		// leaving the caller to check what follows.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, email);
		type(login, R.id.edit_password, password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void memberLogsInAndTheTabHostOpensOnTheDashboard() throws Exception {
		UserModel ann = member("Ann", "secret12");
		logIn(ann.email, "secret12");
		Intent next = started();
		assertEquals(HomeTabActivity.class.getName(), next.getComponent().getClassName());

		HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class, next).setup().get();
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		String group = HomeGroupActivity.class.getName();
		// The tab host's manager keys the home group by its class name, and the group keys its own
		// first child under that same id.
		ActivityGroup home = (ActivityGroup) tabs.getLocalActivityManager().getActivity(group);
		assertEquals(DashboardActivity.class, home.getLocalActivityManager().getActivity(group).getClass());
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		UserModel bob = member("Bob", "secret12");
		logIn(bob.email, "wrong");
		dialog("Login failed!");
	}
}
