/*
 * Per-request inputs for the SDK's HTTP layer; ApiRequest answers null for everything but the url.
 */
package com.kepler.jd.sdk.http;

import java.util.Map;

/**
 * What HttpClient sends: only the method "post" sends the body.
 */
public interface RequestOptions {
	String getUrl();

	String getCookie();

	Map<String, String> getHeaders();

	String getMethod();

	byte[] getBody();
}
