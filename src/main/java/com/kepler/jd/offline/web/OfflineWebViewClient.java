/*
 * Serves WebView requests from files on local storage when the request path matches an entry in
 * the module manifest, and otherwise falls back to the WebView's normal loading.
 * shouldInterceptRequest removes the query, asks ModuleCacheManager for a file entry and a
 * relative path, then opens that file under the resource directory. In dev mode, a timing tracker
 * is started with a page URL in onPageStarted and stopped with the same URL in onPageFinished.
 */
package com.kepler.jd.offline.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kepler.jd.module.FileEntry;
import com.kepler.jd.update.ModuleCacheManager;
import com.kepler.jd.sdk.util.DebugFlags;
import com.kepler.jd.sdk.util.PathUtils;
import com.kepler.jd.sdk.timing.DebugLog;
import com.kepler.jd.sdk.timing.TimingConfig;
import com.kepler.jd.sdk.timing.TimingTracker;

import java.io.File;
import java.io.FileInputStream;

public class OfflineWebViewClient extends WebViewClient {

	/**
	 * Created only in dev mode and null otherwise, which is why both callbacks check dev mode and
	 * null before using it.
	 */
	protected TimingTracker mTimingTracker;

	public OfflineWebViewClient() {
		super();
		if (TimingConfig.devMode) {
			mTimingTracker = new TimingTracker();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (TimingConfig.devMode && mTimingTracker != null) {
			mTimingTracker.stop(url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (TimingConfig.devMode && mTimingTracker != null) {
			mTimingTracker.start(url);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;

		if (TimingConfig.disabled || !DebugFlags.enabled) {
			return super.shouldInterceptRequest(view, url);
		}

		String path = "";
		int pos = url.indexOf("?");
		if (pos == -1) {
			path = url;
		} else {
			path = url.substring(0, pos);
		}
		// Tested on the full URL, query included; matching requests get an empty MIME type and a
		// null stream, so no network fetch is made for them.
		if (url.contains("favicon")) {
			response = new WebResourceResponse("", "", null);
			DebugLog.logWarn("devlog", "假的");
			return response;
		}

		// Look up the request path in the offline manifest; the relative file path is written into the buffer
		StringBuffer relativePath = new StringBuffer();
		FileEntry fileEntry = ModuleCacheManager.getFileEntry(path, relativePath);
		if (fileEntry != null) {
			if (TimingConfig.verbose) {
				DebugLog.logWarn("devlog", "清单中找到相对路径" + fileEntry.getName());
			}
			try {
				File targetFile = new File(PathUtils.getResourceDir(), relativePath.toString());
				// A missing, non-regular or zero-length file leaves response null, so the request
				// falls through to default loading below.
				if (targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
					FileInputStream fis = new FileInputStream(targetFile);
					// The open stream is handed to the WebView through the response and is not
					// closed here.
					response = new WebResourceResponse(fileEntry.getMimeType(), fileEntry.getCharset(), fis);
				}
			} catch (Exception e) {
				DebugLog.logError("找不到资源文件", fileEntry.getName());
			} catch (Error e) {
				DebugLog.logError("找不到资源文件", fileEntry.getName());
			}

		}
		if (response == null) {
			return super.shouldInterceptRequest(view, url);
		} else {
			return response;
		}
	}
}
