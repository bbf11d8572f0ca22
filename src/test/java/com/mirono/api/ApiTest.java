/*
 * Tests Api end to end against an ApiServer running in the same JVM for the whole class.
 * startServer starts the server before Api is constructed, and stopServer shuts it down after the
 * last test. Server state lasts across tests, so each test signs up its own member through signUp
 * under its own email. The tests check the three ways a call can end: a model, an Exception
 * carrying the server's failure text, or a RestrictedException for a member whose subscription has
 * lapsed.
 */
package com.mirono.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mirono.api.model.UserModel;
import com.mirono.exception.RestrictedException;

import server.ApiServer;

/**
 * Api against the replacement server, started in-process on a free port.
 */
public class ApiTest {
	/**
	 * The message every failed request is expected to carry, whether a login is rejected or a
	 * resource is missing.
	 */
	private static final String FAILED = "SiteCrew failed to process your request!";
	private static Api api;

	@BeforeClass
	public static void startServer() throws Exception {
		// ApiServer.start(0) returns the port it actually bound, and the property is set before
		// new Api() on the next line.
		System.setProperty("api.host", "http://127.0.0.1:" + ApiServer.start(0) + "/");
		api = new Api();
	}

	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	/**
	 * Signs a member up with fixed names and a fixed password, using the email as the username
	 * too, and returns the model that createMember gives back.
	 */
	private static UserModel signUp(String email) throws Exception {
		UserModel u = new UserModel();
		u.first_name = "Ann";
		u.last_name = "Lee";
		u.email = email;
		u.username = email;
		u.password = "secret12";
		return api.createMember(u);
	}

	@Test
	public void newMemberLogsInWithHisPasswordOnly() throws Exception {
		UserModel created = signUp("ann@example.org");
		UserModel user = api.getMemberLogin("ann@example.org", "secret12");
		assertEquals(created.user_id, user.user_id);
		assertEquals("Ann", user.first_name);
		try {
			// The same email with a wrong password has to throw; it must not return a user.
			api.getMemberLogin("ann@example.org", "secret13");
			fail();
		} catch (Exception e) {
			assertEquals(FAILED, e.getMessage());
		}
	}

	@Test
	public void errorBodyIsAnException() throws Exception {
		try {
			api.getLocation("404");
			fail();
		} catch (RestrictedException e) {
			fail();
		} catch (Exception e) {
			assertEquals(FAILED, e.getMessage());
		}
	}

	@Test
	public void expiredMemberIsRestrictedUntilHisPaidBilling() throws Exception {
		String id = signUp("bob@example.org").user_id;
		// Now plus 30 days, written in the server's date format. 30 * 86400000 is 2,592,000,000
		// ms, which is more than an int holds, so the L is needed.
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		// A new member starts with "0" days left.
		assertEquals("0", api.getAccountStatus(id).days_left);
		// Recording a failed payment, even with a future end date, does not lift the restriction.
		api.failedPayment(id, "", end, "order-1", "$9.99", false, "monthly_subscription");
		try {
			api.getTimelineByUser(id);
			fail();
		} catch (RestrictedException e) {
			assertEquals("Your subscription has expired", e.getMessage());
		}
		// A paid billing entry with the same end date unlocks the account, so the days left become
		// "30" and the timeline can be read, though it is still empty.
		assertTrue(api.addBillingHistory(id, "", end, "order-2", "$9.99", true, "monthly_subscription"));
		assertEquals("30", api.getAccountStatus(id).days_left);
		assertEquals(0, api.getTimelineByUser(id).size());
	}
}
