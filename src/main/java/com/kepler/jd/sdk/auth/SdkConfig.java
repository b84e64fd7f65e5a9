/*
 * One shared, mutable settings object. The fields are public and the getters read them live, so a
 * change takes effect on the next read. The tests swap menuKeys and ignoredTags on this singleton
 * and restore them afterwards.
 */
package com.kepler.jd.sdk.auth;

/**
 * The SDK's settings; a host app may change the fields.
 */
public class SdkConfig {

	private static final SdkConfig INSTANCE = new SdkConfig();

	/** The "more" menu's entries in order: "1" orders, "2" recent, "3" search, "4" messages, "5" log out. */
	public String[] menuKeys = {"1", "2", "3", "4", "5"};
	public String orderUrl = "https://order.example/center";
	public String historyUrl = "https://history.example/recent";
	public String searchUrl = "https://search.example/search";
	public String messageUrl = "https://message.example/messages";
	/** Seconds between two upgrade checks. */
	public long staticResInterval = 24 * 60 * 60;
	/** Report tags that are not posted. */
	public String[] ignoredTags = {};

	private SdkConfig() {
	}

	public static SdkConfig getInstance() {
		return INSTANCE;
	}

	public String[] getMenuKeys() {
		return menuKeys;
	}

	public String getOrderUrl() {
		return orderUrl;
	}

	public long getStaticResInterval() {
		return staticResInterval;
	}

	/**
	 * Linear scan with ignored.equals(tag), so a null tag never matches. With ignoredTags
	 * {"tag_a"}, "tag_a" gives true and "tag_b" gives false.
	 */
	public boolean isIgnoredTag(String tag) {
		for (String ignored : ignoredTags) {
			if (ignored.equals(tag)) {
				return true;
			}
		}
		return false;
	}
}
