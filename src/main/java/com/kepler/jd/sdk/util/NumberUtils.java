/*
 * The input is trimmed first, so " 42 " gives 42. Null, "4.2", or "3000000000" for an int all give
 * 0 through the caught exception.
 */
package com.kepler.jd.sdk.util;

/**
 * What does not parse reads as 0.
 */
public class NumberUtils {

	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
