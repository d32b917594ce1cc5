/* Stand-in for CityEngine's com.procedural.cemodel.CEModelUtilities (host API, not published). */
package com.procedural.cemodel;

import java.util.Collection;

public class CEModelUtilities {
	/** Adds the objects that are instances of the given type to result. */
	public static <T> void filterObjects(Collection<?> objects, Class<T> type, Collection<? super T> result) {
		for (Object o : objects)
			if (type.isInstance(o))
				result.add(type.cast(o));
	}
}
