/* Stand-in for CityEngine's org.corebounce.util.ClassUtilities (host API, not published): shared constants. */
package org.corebounce.util;

import java.util.ArrayList;

public class ClassUtilities {
	public static final Object[] EMPTY_ObjectA = new Object[0];
	public static final Class<?> CLS_ArrayList = ArrayList.class;
}
