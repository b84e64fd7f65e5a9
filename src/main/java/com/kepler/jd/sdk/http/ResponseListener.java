/*
 * Callback pair that receives either the reply or a status or negative local code.
 */
package com.kepler.jd.sdk.http;

public interface ResponseListener {
	public void onSuccess(HttpResponse response);
	public void onFailure(int statusCode, String errMsg);
}
