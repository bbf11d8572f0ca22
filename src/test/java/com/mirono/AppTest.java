package com.mirono;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.Sku;
import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.task.AddBillingHistoryTask;
import com.mirono.task.LoginTask;

import server.ApiServer;

/**
 * Jobs run in Robolectric against the replacement server, started once per sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static String host;
	private static int members;

	@BeforeClass
	public static void startServer() throws Exception {
		if (host == null) {
			host = "http://127.0.0.1:" + ApiServer.start(0) + "/";
			System.setProperty("api.host", host);
		}
	}

	/** A new member on the server; the email is unique to this run. */
	protected static UserModel member(String first, String password) throws Exception {
		UserModel u = new UserModel();
		u.first_name = first;
		u.last_name = "Lee";
		u.email = first.toLowerCase() + (++members) + "@example.org";
		u.username = u.email;
		u.password = password;
		return new Api().createMember(u);
	}

	/** Logs the member in through the app's own LoginTask, as the login screen does. */
	protected static void logIn(UserModel member, String password) throws Exception {
		final boolean[] done = { false };
		new LoginTask(RuntimeEnvironment.getApplication(), null, null, false) {
			@Override
			public void onLogin(UserModel u) {
				done[0] = true;
			}

			@Override
			public void onFacebookLoginFailed() {
			}
		}.execute(member.email, password);
		waitFor(() -> done[0]);
	}

	/** The logged-in member pays through the client's own billing call, as after a purchase. */
	protected static void subscribe() throws Exception {
		Sku sku = new Sku();
		sku.paid = true;
		sku.productId = "monthly_subscription";
		sku.price = "$9.99";
		sku.orderId = "order-1";
		final String[] result = { null };
		new AddBillingHistoryTask(RuntimeEnvironment.getApplication(), null, null, false) {
			@Override
			public void onSuccess(String r) {
				result[0] = r;
			}
		}.execute(sku);
		waitFor(() -> "true".equals(result[0]));
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The message of the dialog shown last, once one shows that is not a task's progress dialog. */
	protected static String dialogMessage() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog d = ShadowDialog.getLatestDialog();
		TextView message = d.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	/** Types the text into the screen's field. */
	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
