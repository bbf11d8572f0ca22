/* Stand-in for the Facebook SDK 3.x SessionLoginBehavior; the stand-in Session signs in the same way for each. */
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * Only SUPPRESS_SSO; the SDK also has SSO_WITH_FALLBACK and SSO_ONLY.
	 */
	SUPPRESS_SSO
}
