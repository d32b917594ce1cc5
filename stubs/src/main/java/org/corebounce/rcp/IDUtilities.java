/* Stand-in for CityEngine's org.corebounce.rcp.IDUtilities (host API, not published): plug-in ids. */
package org.corebounce.rcp;

public class IDUtilities {
	/** @return the plug-in id of an activator: its package name. */
	public static String id(Class<?> activator) {
		return activator.getPackageName();
	}
}
