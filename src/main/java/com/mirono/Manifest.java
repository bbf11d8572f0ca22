package com.mirono;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.mirono.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.mirono.permission.MAPS_RECEIVE";
	}
}
