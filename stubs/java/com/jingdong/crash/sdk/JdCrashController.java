/*
 * Stand-in for the crash-report SDK's JdCrashController, which no registry serves. It is not the
 * real SDK: it only writes each report, its tag and the throwable, to the Android log.
 */
package com.jingdong.crash.sdk;

import android.util.Log;

public class JdCrashController {

	public static void postCatchedExceptionByTag(Throwable throwable, String tag) {
		Log.e("JdCrashController", "report " + tag, throwable);
	}
}
