/*
 * Writes logcat errors and warnings, and exception stack traces, only when the debug flag is on;
 * log calls whose tag or message is null or empty are dropped.
 */
package com.kepler.jd.sdk.timing;

import android.text.TextUtils;
import android.util.Log;

import com.kepler.jd.sdk.util.DebugFlags;

public class DebugLog {

	private static boolean enabled = DebugFlags.isDebugEnabled();

	public static void logError(String tag, String msg) {
		if (enabled & !TextUtils.isEmpty(tag) & !TextUtils.isEmpty(msg)) {
			Log.e(tag, msg);
		}
	}

	public static void logWarn(String tag, String msg) {
		if (enabled & !TextUtils.isEmpty(tag) & !TextUtils.isEmpty(msg)) {
			Log.w(tag, msg);
		}
	}

	public static void printException(Exception e) {
		if (enabled) {// 调试是否输出 Exception
			e.printStackTrace();
		}
	}

}
