/*
 * A single synchronous download. It opens the connection, streams the body to disk and then checks
 * the md5. The connection is disconnected on every path by the finally block.
 */
package com.kepler.jd.sdk.util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

	/**
	 * GETs the url into the file. A non-empty md5 that the file does not match (case ignored)
	 * deletes the file; that and any failure answer false.
	 */
	public static boolean download(String url, File file, String md5, String cookie) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A null cookie sends no Cookie header.
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			// Only 200 counts. Any other status returns before the file is touched, so an earlier
			// copy of the file is left as it was.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			try {
				FileUtils.write(in, file);
			} finally {
				in.close();
			}
			// The check runs after the input is closed. getMd5 returns null on a read error, which
			// never matches, so the file is deleted.
			if (!StringUtils.isEmpty(md5) && !md5.equalsIgnoreCase(FileUtils.getMd5(file))) {
				FileUtils.deleteFile(file);
				return false;
			}
			return true;
		} catch (Exception e) {
			FileUtils.deleteFile(file);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
