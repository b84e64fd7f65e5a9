/*
 * Bean for one manifest file: its module, version, resource name and md5, plus a uri and update
 * time that can be set but are not read back here. The MIME type read from loaded entries is
 * inherited from ResourceEntry, since this class declares none.
 */
package com.kepler.jd.module;

/**
 * One file of a module's manifest; it lies at module/version/encoding under the module folder.
 */
public class FileEntry extends ResourceEntry {
	private String resourceName;
	private String version;
	private String module;
	private String uri;
	private long updateTime;
	private String md5;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
