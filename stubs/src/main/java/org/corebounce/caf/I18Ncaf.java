/* Stand-in for CityEngine's org.corebounce.caf.I18Ncaf (host API, not published): texts of keys without translation. */
package org.corebounce.caf;

public class I18Ncaf {
	/** @return a readable text made from an untranslated key, e.g. "BASE_NAME" gives "Base name". */
	public static String flagText(String key) {
		String s = key.replace('_', ' ').trim().toLowerCase();
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
