/* Stand-in for the Facebook SDK 3.x Session, a sign-in service: nobody is signed in unless a test calls signIn; opening then reports OPENED to the registered callbacks, else CLOSED_LOGIN_FAILED. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;

public class Session {
	private static Session activeSession;
	static GraphUser signedIn;

	private SessionState state = SessionState.CREATED;
	private final ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/**
	 * The context is ignored; the SDK reads the app id through it.
	 */
	public Session(Context context) {
	}

	/**
	 * Test hook: the person the sign-in page accepts from now on, and the "me" request returns.
	 */
	public static void signIn(final String id, final String firstName, final String lastName, final String username) {
		signedIn = new GraphUser() {
			public String getId() { return id; }
			public String getFirstName() { return firstName; }
			public String getLastName() { return lastName; }
			public String getUsername() { return username; }
		};
	}

	/**
	 * Test hook: nobody is signed in any more.
	 */
	public static void signOut() {
		signedIn = null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/**
	 * The sign-in finishes on the main thread after this returns, as a login page would.
	 */
	public void openForRead(OpenRequest openRequest) {
		// openRequest is never read, so its activity and login behavior make no difference.
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING) {
					return;
				}
				if (signedIn != null) {
					setState(SessionState.OPENED, null);
				} else {
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed: nobody signed in"));
				}
			}
		});
	}

	public void closeAndClearTokenInformation() {
		// Only the state changes; no cached token is cleared as in the SDK.
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}
}
