/*
 * Mutable record of metadata for one resource: name, URL, MIME type, encoding, charset, title, a
 * tag and an enabled flag. Each property is set and read independently through plain accessors,
 * with no validation or defaults applied besides the enabled flag.
 */
package com.kepler.jd.module;

public class ResourceEntry {
	private String name;
	private String url;
	private String mimeType;
	private String encoding;
	private String charset;
	private String tag;
	/**
	 * Starts as true, so a new entry counts as enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	private String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
