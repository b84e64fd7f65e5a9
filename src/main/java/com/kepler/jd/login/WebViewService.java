/*
 * Holds the application context set by KeplerApiManager.init. It works out the login state from
 * the AuthPreferences token on every call, so a token stored by any code flips isKeplerLogined at
 * once.
 */
package com.kepler.jd.login;

import android.content.Context;
import android.text.TextUtils;

import com.kepler.jd.sdk.auth.AuthPreferences;

/**
 * The app context and the login state that the SDK's parts share.
 */
public class WebViewService {

	/** The AuthPreferences key of the login token; the host's sign-in stores it there. */
	public static final String TOKEN_KEY = "kepler_token";

	/**
	 * Null until KeplerApiManager.init; it is passed to every AuthPreferences call below.
	 */
	private Context context;

	void setApplicationContext(Context context) {
		this.context = context;
	}

	public Context getApplicationContext() {
		return context;
	}

	public boolean isKeplerLogined() {
		return !TextUtils.isEmpty(AuthPreferences.getInstance().getString(context, TOKEN_KEY));
	}

	/**
	 * Writes an empty string instead of removing the key. An empty value reads as logged out, the
	 * same as a missing key, which AuthPreferences reads as "".
	 */
	public void logout() {
		AuthPreferences.getInstance().putString(context, TOKEN_KEY, "");
	}
}
