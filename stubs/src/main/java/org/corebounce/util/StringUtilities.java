/* Stand-in for CityEngine's org.corebounce.util.StringUtilities (host API, not published). */
package org.corebounce.util;

public class StringUtilities {
	/** @return s padded at its front with c to the given length. */
	public static String padStringFront(String s, int length, char c) {
		StringBuilder b = new StringBuilder();
		for (int i = s.length(); i < length; i++)
			b.append(c);
		return b.append(s).toString();
	}
}
