/*
 * Holds one reply: decoded body text, status code and a map of the MIME type and content encoding,
 * each possibly null. Only status and body have getters.
 */
package com.kepler.jd.sdk.http;

import java.util.Map;

/**
 * http响应
 */
public class HttpResponse {
	private Map<HeaderName, String> headers;
	private String body;
	private int statusCode;

	public enum HeaderName {
		MIME, ENCODING
	}

	public HttpResponse(
			String body,
			Map<HeaderName, String> headers,
			int statusCode) {
		this.body = body;
		this.headers = headers;
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}
}
