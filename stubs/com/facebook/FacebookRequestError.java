/* Stand-in for the Facebook SDK 3.x FacebookRequestError. */
package com.facebook;

public class FacebookRequestError {
	private final FacebookException exception;

	FacebookRequestError(FacebookException exception) {
		this.exception = exception;
	}

	public FacebookException getException() {
		return exception;
	}
}
