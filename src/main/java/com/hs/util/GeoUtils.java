/*
 * Haversine formula for the distance between two latitude/longitude pairs given in degrees.
 */
package com.hs.util;

public class GeoUtils {

	/**
	 * Great-circle distance between two points, in kilometres.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// 6371 is the Earth's mean radius in kilometres. For example, points one degree of
		// latitude apart give about 111.2 km.
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
