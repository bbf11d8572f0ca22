/* Stand-in for the Facebook SDK 3.x Request: the "me" request returns the person a test signed in (Session.signIn), else an error. */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	void run() {
		GraphUser user = session != null && session.isOpened() ? Session.signedIn : null;
		callback.onCompleted(user, new Response(user != null ? null : new FacebookRequestError(new FacebookException("No signed-in user"))));
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
