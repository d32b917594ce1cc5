/* Stand-in for CityEngine's org.corebounce.util.NamePreparator (host API, not published): hands out unique names. */
package org.corebounce.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NamePreparator {
	private final boolean ignoreCase;
	private final char separator;
	private final int maxLength;
	private final Set<String> used = new HashSet<>();

	public NamePreparator(boolean ignoreCase, char separator) {
		this(ignoreCase, separator, Integer.MAX_VALUE);
	}

	public NamePreparator(boolean ignoreCase, char separator, int maxLength) {
		this.ignoreCase = ignoreCase;
		this.separator = separator;
		this.maxLength = maxLength;
	}

	/** @return the name, or if it was handed out before, the name with separator and the next free number. */
	public String makeUniqueByNumber(String name) {
		String result = cut(name, "");
		for (int n = 1; !used.add(ignoreCase ? result.toLowerCase(Locale.ROOT) : result); n++)
			result = cut(name, separator + Integer.toString(n));
		return result;
	}

	private String cut(String name, String suffix) {
		return name.substring(0, Math.min(name.length(), Math.max(0, maxLength - suffix.length()))) + suffix;
	}
}
