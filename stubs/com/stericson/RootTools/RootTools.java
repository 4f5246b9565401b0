/*
 * Stand-in for the RootTools library (com.stericson.RootTools), which no registry serves: it tells
 * whether an "su" binary stands in one of the usual places or on the PATH.
 */
package com.stericson.RootTools;

import java.io.File;

public final class RootTools {

	private static final String[] SU_DIRS = { "/system/bin", "/system/xbin", "/sbin", "/system/sbin", "/vendor/bin", "/su/bin" };

	private RootTools() {
	}

	public static boolean isRootAvailable() {
		String path = System.getenv("PATH");
		String dirs = String.join(File.pathSeparator, SU_DIRS) + (path != null ? File.pathSeparator + path : "");
		for (String dir : dirs.split(File.pathSeparator)) {
			if (dir.length() > 0 && new File(dir, "su").exists()) {
				return true;
			}
		}
		return false;
	}
}
