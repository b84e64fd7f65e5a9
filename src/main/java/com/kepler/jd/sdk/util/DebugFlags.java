/*
 * Global switches read by other SDK parts. enabled starts on and debug starts off, and both
 * helpers simply answer debug.
 */
package com.kepler.jd.sdk.util;

public class DebugFlags {

	/**
	 * Offline serving and crash reports run only while on.
	 */
	public static boolean enabled = true;

	/**
	 * The debug switch: logs are printed and the upgrade server is asked over http while on.
	 * DebugLog reads it once, when its class loads.
	 */
	public static boolean debug = false;

	public static boolean isDebugEnabled() {
		return debug;
	}

	public static boolean useHttp() {
		return debug;
	}
}
