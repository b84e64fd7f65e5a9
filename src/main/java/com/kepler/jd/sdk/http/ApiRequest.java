/*
 * Carries only the url. The GET test sees it arrive as method GET with no Cookie header and an
 * empty body, so a null method ends up as a GET.
 */
package com.kepler.jd.sdk.http;

import java.util.Map;

/**
 * A plain GET of one url: no cookie, headers or body.
 */
public class ApiRequest implements RequestOptions {
	private String url;

	public ApiRequest(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getCookie() {
		return null;
	}

	@Override
	public Map<String, String> getHeaders() {
		return null;
	}

	@Override
	public String getMethod() {
		return null;
	}

	@Override
	public byte[] getBody() {
		return null;
	}
}
