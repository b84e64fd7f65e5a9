/*
 * Pairs a module's resource description with its file entries, keyed by url path.
 */
package com.kepler.jd.module;

import java.util.List;
import java.util.Map;

/**
 * A loaded module: its resource (name, version in the title) and its files by url path.
 */
public class ModuleEntry {
	private ResourceEntry resource;
	private Map<String, FileEntry> files;

	public ResourceEntry getResource() {
		return resource;
	}

	public void setResource(ResourceEntry resource) {
		this.resource = resource;
	}

	public Map<String, FileEntry> getFiles() {
		return files;
	}

	public void setFiles(Map<String, FileEntry> files) {
		this.files = files;
	}

	/**
	 * files must already be set. Keys that are not present are skipped by Map.remove, so removing
	 * the same list twice is harmless.
	 */
	public void removeFiles(List<String> keys) {
		for (String key : keys) {
			files.remove(key);
		}
	}
}
