/* Stand-in for the Facebook SDK 3.x GraphUser. */
package com.facebook.model;

/**
 * Unlike the SDK's GraphUser, this does not extend GraphObject and has no setters.
 */
public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();

	String getUsername();
}
