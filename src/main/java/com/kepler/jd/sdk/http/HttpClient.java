/*
 * Runs one blocking HTTP or HTTPS request described by a RequestOptions and turns the reply into
 * an HttpResponse. send opens the connection by URL scheme, copies cookie and headers onto it,
 * writes a body for "post", then readResponse reads the whole stream, picks a charset from
 * Content-Type, decodes the text and disconnects.
 */
package com.kepler.jd.sdk.http;

import android.text.TextUtils;

import com.kepler.jd.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * http请求
 */
public class HttpClient {
	private RequestOptions request;

	public HttpClient(RequestOptions request) {
		this.request = request;
	}

	/**
	 * Runs on the calling thread and blocks until the whole body is read; HttpRequest calls it
	 * from a worker thread.
	 */
	public HttpResponse send() throws UnsupportedEncodingException, IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection connection = openUrl(request.getUrl());

			// setRequestProperty replaces earlier values, so setting the cookie again after
			// openConnection leaves one Cookie header; HTTPS connections get it only here.
			if (request != null && request.getCookie() != null) {
				connection.setRequestProperty("Cookie", request.getCookie());
			}
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			// The match is case-sensitive: only "post" switches to POST, and any other value keeps
			// the connection's default GET.
			if ("post".equals(request.getMethod())) {
				byte[] body = request.getBody();
				connection = writePostBody(connection, body);
			}

		return readResponse(connection);
	}

	private HttpURLConnection openUrl(String url) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		URL u = new URL(url);
		if (!TextUtils.isEmpty(url) && url.startsWith("https://")) {
			return openSecureConnection(u);
		} else {
			return openConnection(u);
		}
	}

	protected HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		if (request != null && request.getCookie() != null) {
			connection.setRequestProperty("Cookie", request.getCookie());
		}

		return connection;
	}

	protected HttpURLConnection writePostBody(HttpURLConnection connection, byte[] body) throws IOException {
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);

		// write the body
		if (body != null) {
			// With a null body the request is still POST but nothing is written.
			DataOutputStream os = new DataOutputStream(
					connection.getOutputStream());
			os.write(body);
			os.flush();
			os.close();
		}

		return connection;
	}

	protected HttpResponse readResponse(HttpURLConnection connection) throws UnsupportedEncodingException, IOException {
		int responseCode = 0; // this response code will then be passed to the
		// result
		String responseBody = "";

		// this map will be used to pass the headers
		Map<HttpResponse.HeaderName, String> responseHeaders = new HashMap<HttpResponse.HeaderName, String>();
		// read the result
		try {
			// HttpURLConnection throws from getInputStream for status 400 and above, so such
			// replies reach the caller as an IOException, not an HttpResponse.
			responseCode = connection.getResponseCode();
			String contentType = connection.getContentType();
			responseHeaders.put(HttpResponse.HeaderName.MIME, contentType);

			String contentEncoding = connection.getContentEncoding();
			responseHeaders.put(HttpResponse.HeaderName.ENCODING, contentEncoding);

			byte[] entirePage = readAll(connection.getInputStream());

			// The charset is the Content-Type's parameter; Content-Encoding names a compression.
			String charset = null;
			// Example: "text/html; charset=\"GBK\"; x=1" finds "charset=", takes what follows,
			// keeps the part before ";" and strips the quotes, giving GBK. The index comes from
			// the lowercased text but is applied to the original, which keeps the same length for
			// ASCII.
			int charsetAt = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			if (charsetAt != -1) {
				charset = contentType.substring(charsetAt + 8).split(";")[0].replace("\"", "").trim();
			}
			responseBody = decode(entirePage, charset);
		} finally {
			// disconnect runs on success and on failure, releasing the socket after the stream has
			// been read.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return new HttpResponse(
				responseBody,
				responseHeaders,
				responseCode);
	}

	protected HttpsURLConnection openSecureConnection(URL url) throws NoSuchAlgorithmException, KeyManagementException, IOException {
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// null trust managers: the platform's default certificate validation is used
		sslcontext.init(null, null,
				new SecureRandom());
		// This factory is static: it applies to every HttpsURLConnection the process opens
		// afterwards, and it is replaced again on each HTTPS request.
		HttpsURLConnection
				.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());

		return (HttpsURLConnection) url.openConnection();
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. The input stream itself is left
	 * open; readResponse ends the connection with disconnect.
	 */
	public byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			int size = 1024;
			baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[size];
			int i = 0;
			while ((i = in.read(bytes)) != -1) {
				baos.write(bytes, 0, i);
			}
			return baos.toByteArray();
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public String decode(byte[] data, String encoding)
			throws UnsupportedEncodingException {
		// A null or empty encoding falls back to UTF-8.
		return new String(data, StringUtils.isEmpty(encoding) ? "UTF-8" : encoding);
	}
}
