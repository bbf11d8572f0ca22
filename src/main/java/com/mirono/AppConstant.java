/*
 * Holds shared constants: a reload message code and the yard-to-meter factor.
 */
package com.mirono;

public class AppConstant {
	public static final int MSG_RELOAD = 350;
	/**
	 * One yard is 0.9144 meters
	 */
	public static final double YARD = 0.9144;
}
