package com.kepler.jd.sdk.timing;

/**
 * Timing and offline-serving switches, all off by default.
 */
public class TimingConfig {
	/** SegmentTimer measures only while on. */
	public static boolean enabled = false;
	/** OfflineWebViewClient times page loads when on at its construction. */
	public static boolean devMode = false;
	/** Turns offline serving off. */
	public static boolean disabled = false;
	/** Logs each offline lookup. */
	public static boolean verbose = false;
	/** Keeps downloaded module packages after unzipping. */
	public static boolean keepFiles = false;
}
