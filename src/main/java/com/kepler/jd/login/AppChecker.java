/*
 * Eagerly built single instance behind a private constructor. isLegal takes no input and reads no
 * state, so every caller gets the same answer.
 */
package com.kepler.jd.login;

/**
 * The app's licence check. Whether an app is legal is decided by the authorization of its key with
 * the maker's server, which this project does not hold, so no app is legal here.
 */
public class AppChecker {

	private static final AppChecker INSTANCE = new AppChecker();

	private AppChecker() {
	}

	public static AppChecker getInstance() {
		return INSTANCE;
	}

	public boolean isLegal() {
		return false;
	}
}
