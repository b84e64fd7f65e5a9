/*
 * Serves offline resources from the module folder, so this too is null before init.
 */
package com.kepler.jd.sdk.util;

import java.io.File;

public class PathUtils {

	/**
	 * The folder that offline resources are served from: the module folder.
	 */
	public static File getResourceDir() {
		return FileUtils.getModuleDir();
	}
}
