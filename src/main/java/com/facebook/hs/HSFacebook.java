/*
 * Wraps the Facebook SDK session lifecycle for one host activity, which forwards its lifecycle
 * calls here so UiLifecycleHelper can track login state. Session state changes reach
 * onSessionStateChange only while the activity is resumed, and it passes them on to the abstract
 * hooks. getUserInfo reuses or starts a session through openSession. When that session is already
 * opened, it sends a /me request whose user is stored in currentUser and announced through
 * onLogin. ProgressListener is told when each asynchronous batch starts and finishes. onCreate
 * must run before any other lifecycle forwarder, since they all use uiHelper.
 */
package com.facebook.hs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

public abstract class HSFacebook {
	private UiLifecycleHelper uiHelper;

	public static final String TAG = "HSFacebook";
	private ProgressListener listener;

	private GraphUser currentUser;	

	/**
	 * Set true in onResume and false in onPause; it decides whether state changes are acted on.
	 */
	private boolean isResumed = false;

	/**
	 * One callback instance is shared by UiLifecycleHelper and by every session openSession
	 * creates, so all state changes go through onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	public HSFacebook(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Changes that arrive while paused are dropped, not queued; a session that opens during a
	 * pause never triggers onSessionOpened. An opened session is made active before the hook runs.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Only make changes if the activity is visible
		if (isResumed) {
			if (state.isOpened()) {
				Session.setActiveSession(session);
				Log.d(TAG, "session opened");
				onSessionOpened();
			} else if (state.isClosed()) {
				Log.d(TAG, "session closed");

				onSessionClosed();
			}
		}		
	}

	public void onCreate(Activity act, Bundle savedInstanceState) {
		uiHelper = new UiLifecycleHelper(act, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	public void onResume() {
		uiHelper.onResume();
		isResumed = true;
	}

	public void onPause() {
		uiHelper.onPause();
		isResumed = false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		uiHelper.onDestroy();
	}

	protected void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public Session getSession() { 
		return Session.getActiveSession();
	}

	/**
	 * Unlike getSession(), this may replace the active session and start a login.
	 */
	public Session getSession(Activity act) {
		return openSession(act);
	}

	/**
	 * Returns true only when the state is exactly OPENED at the time of the check. A login that
	 * openSession has just started returns false and sends no request, so the profile is fetched
	 * only by a later call.
	 */
	public boolean getUserInfo(Activity act) {
		Session session = openSession(act);

		Log.d(TAG, "session state="+session.getState());
		if (session.getState() == SessionState.OPENED) {
			requestMe(session);
			return true;
		} else {

			return false;
		}
	}

	/**
	 * An opened active session is returned as is. A CLOSED or CLOSED_LOGIN_FAILED session has its
	 * token cleared and is replaced by a new active session that carries the shared callback. A
	 * session in CREATED or CREATED_TOKEN_LOADED is opened for read with single sign-on
	 * suppressed. Other states, such as a login already in progress, are returned untouched.
	 */
	private Session openSession(Activity act) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			if (session != null && (session.getState() == SessionState.CLOSED || session.getState() == SessionState.CLOSED_LOGIN_FAILED)) {
				session.closeAndClearTokenInformation();
				Session.setActiveSession(null);
				session = null;
			} 
			if (session == null) {
				session = new Session(act);
				Session.setActiveSession(session);
				session.addCallback(callback);
			}
			if (session.getState() == SessionState.CREATED || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				try {
					Session.OpenRequest openRequest = new Session.OpenRequest(act);		
					openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
					session.openForRead(openRequest);
					Log.d(TAG, "FB logging in..");	
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			} 
		}
		return session;
	}

	/**
	 * The user is stored only if this session is still the active one, so a late reply for a
	 * replaced session cannot overwrite currentUser. On error the trace is printed and onLogin is
	 * not called.
	 */
	private void requestMe(final Session session) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					error.getException().printStackTrace();
				} else if (session == Session.getActiveSession()) {				
					currentUser = user;
					Log.d(TAG, "got user profile:"+user.getId());	
					onLogin();
				}
			}
		});

		RequestBatch requestBatch = new RequestBatch(request);

		Log.d(TAG, "requesting /me");
		doRequest(requestBatch);
	}

	/**
	 * listener.onStart fires before executeAsync and onStop fires in the batch callback, so the
	 * two calls bracket the request whether it succeeds or fails.
	 */
	private void doRequest(RequestBatch requestBatch) {
		requestBatch.addCallback(new RequestBatch.Callback() {
			@Override
			public void onBatchCompleted(RequestBatch rb) {
				if (currentUser != null) {
					
					Log.d(TAG, "currentUser="+currentUser.getId());
				} else {
					Log.d(TAG, "currentUser=null");
				}
				if (listener != null) listener.onStop();
			}
		});

		if (listener != null) listener.onStart();

		requestBatch.executeAsync();
	}

	/**
	 * Null until a /me request succeeds, and nothing shown here clears it when the session closes.
	 */
	public GraphUser getCurrentUser() { 
		return currentUser; 
	}

	public static interface ProgressListener {
		public void onStart();
		public void onStop();
	}

	public abstract void onSessionOpened();

	public abstract void onSessionClosed();

	public abstract void onLogin();
}
