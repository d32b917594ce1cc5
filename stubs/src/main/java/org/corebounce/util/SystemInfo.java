/* Stand-in for CityEngine's org.corebounce.util.SystemInfo (host API, not published). */
package org.corebounce.util;

public class SystemInfo {
	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
