/*
 * Runs a request on its own named thread and reports the result to a ResponseListener. execute
 * first checks the network through the web view service's application context and, if it is down,
 * reports -1100 on the calling thread. Otherwise the worker thread runs HttpClient.send and calls
 * the listener on that thread. Local failures get negative codes: -1000 encoding, -1002 key
 * management, I/O or a null response, -1005 missing algorithm, -1003 anything else.
 */
package com.kepler.jd.sdk.http;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.util.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class HttpRequest {

	RequestOptions request;
	ResponseListener listener;
	/**
	 * Written only by the worker thread in execute.
	 */
	HttpResponse response;
	Thread thread;
	String threadName;

	private HttpRequest(RequestOptions request) {
		this.request = request;
	}

	public HttpRequest(RequestOptions request, String threadName, ResponseListener l) {
		this(request);
		this.threadName = threadName;
		listener = l;
	}

	public void deliverResponse(HttpResponse r) {
		if (listener != null) {
			// Only status 200 counts as success; any other code, including other 2xx codes, goes
			// to onFailure with the status and "not 200".
			if (r.getStatusCode() != HttpURLConnection.HTTP_OK) {
				listener.onFailure(r.getStatusCode(), "not 200");
				return;
			} else {
				listener.onSuccess(r);
			}
		}
	}

	public void deliverError(int code, String desc) {
		if (listener != null) {
			listener.onFailure(code, desc);
		}
	}

	public void execute() {
		if (!NetworkUtils.isNetworkAvailable(KeplerApiManager.getWebViewService()
						.getApplicationContext())) {
			deliverError(-1100, "网络不通");
			return;
		}

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					response = new HttpClient(request).send();
				} catch (KeyManagementException e) {
					e.printStackTrace();
					deliverError(-1002, e.getMessage());
					return;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					deliverError(-1000, e.getMessage());
					return;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					deliverError(-1005, e.getMessage());
					return;
				} catch (IOException e) {
					e.printStackTrace();
					deliverError(-1002, e.getMessage());
					return;
				} catch (Exception e) {
					e.printStackTrace();
					deliverError(-1003, e.getMessage());
					return;
				} catch (Error e) {
					e.printStackTrace();
					deliverError(-1003, e.getMessage());
					return;
				}

				if (response == null) {
					deliverError(-1002, "mResponse isnull");
					return;
				}

				deliverResponse(response);
			}
		},threadName==null?"":threadName);
		thread.start();
	}
}
