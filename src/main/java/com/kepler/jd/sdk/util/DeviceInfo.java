/*
 * Thin static reads of device and package facts: ANDROID_ID from the secure settings, the build
 * model and brand, and the app's versionName.
 */
package com.kepler.jd.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Throws NameNotFoundException when the package manager cannot find this app's package.
	 * versionName can be null when the manifest sets none.
	 */
	public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getBrand() {
		return Build.BRAND;
	}
}
