/* Stand-in for Esri's com.esri.zrh.util.filesystem.Paths (CityEngine's API, not published): checks of paths typed
 * by users; a valid path is not empty and portable, i.e. has no control characters and none of < > " | ? *. */
package com.esri.zrh.util.filesystem;

public class Paths {
	private static final String RESERVED = "<>\"|?*";

	public static boolean isValidPath(String path) {
		if (path == null || path.isBlank())
			return false;
		for (char c : path.toCharArray())
			if (c < ' ' || RESERVED.indexOf(c) >= 0)
				return false;
		return true;
	}

	/** @return true if folder is a valid path and name a valid file name in it */
	public static boolean isValidPath(String folder, String name) {
		return isValidPath(folder) && isValidPath(name) && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}
}
