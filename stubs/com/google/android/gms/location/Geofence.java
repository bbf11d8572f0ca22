/*
 * Stand-in for the Play-services class com.google.android.gms.location.Geofence, which no public
 * registry serves. It holds only what the app builds and reads: the constants, the Builder, and
 * the request id of a built fence. There is no geofencing service behind it, so the region,
 * expiry and transitions are accepted and not kept.
 */
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	class Builder {

		private String requestId;

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			return this;
		}

		public Builder setExpirationDuration(long duration) {
			return this;
		}

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		/**
		 * No checks here; the Play-services build() throws IllegalArgumentException when the
		 * request id, region or transitions are unset.
		 */
		public Geofence build() {
			final String id = requestId;
			return new Geofence() {
				@Override
				public String getRequestId() {
					return id;
				}
			};
		}
	}
}
