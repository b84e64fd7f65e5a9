/*
 * Builds GET urls by appending UTF-8 form-encoded query pairs to a base url.
 */
package com.kepler.jd.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class UrlUtils {

	public static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * The url with the params appended as an encoded query string.
	 */
	public static String buildUrl(String url, Hashtable<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(url);
		char separator = url.indexOf('?') == -1 ? '?' : '&';
		// Pairs follow the Hashtable's iteration order, not the order they were put in. An empty
		// table returns the url unchanged.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
			separator = '&';
		}
		return sb.toString();
	}
}
