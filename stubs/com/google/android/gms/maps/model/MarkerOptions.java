/* Stand-in for the Google Maps v2 MarkerOptions. */
package com.google.android.gms.maps.model;

/**
 * Chainable setters only store the values; unlike Google Maps, it offers no getters to read them
 * back.
 */
public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
