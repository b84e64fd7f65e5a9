/*
 * Entry point that owns the one WebViewService every SDK part reaches through getWebViewService.
 * init must run before anything touches the module store. FileUtils.getModuleDir reads the context
 * kept by this service, so that context is set before the module cache loads and before the
 * upgrade check runs.
 */
package com.kepler.jd.login;

import android.content.Context;

import com.kepler.jd.update.ModuleCacheManager;
import com.kepler.jd.update.UpgradeManager;

/**
 * The SDK's start: the host app calls init once with its context.
 */
public class KeplerApiManager {

	private static final WebViewService SERVICE = new WebViewService();

	public static WebViewService getWebViewService() {
		return SERVICE;
	}

	/**
	 * Keeps the application context, loads the module cache on disk and checks for an upgrade.
	 */
	public static void init(Context context) {
		SERVICE.setApplicationContext(context.getApplicationContext());
		ModuleCacheManager.loadAll();
		UpgradeManager.getInstance().checkUpgrade();
	}
}
