/* Stand-in for the Google Maps v2 Marker. */
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private final String snippet;
	/**
	 * Fixed at creation; the library's Marker also has setDraggable.
	 */
	private final boolean draggable;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
