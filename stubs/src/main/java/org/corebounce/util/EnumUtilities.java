/* Stand-in for CityEngine's org.corebounce.util.EnumUtilities (host API, not published). */
package org.corebounce.util;

public class EnumUtilities {
	/** @return the constant of the given ordinal, or null if there is none. */
	public static <E extends Enum<E>> E valueOf(Class<E> type, int ordinal) {
		E[] values = type.getEnumConstants();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
	}
}
