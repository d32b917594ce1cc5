/* Stand-in for CityEngine's com.procedural.cga.ScriptInterfaceCGA (host API, not published): the Python interface. */
package com.procedural.cga;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScriptInterfaceCGA {
	/** @return the scene objects a script passed (one object, or nested lists and arrays of them) as one set. */
	public static Set<Object> expandToSet(Object objects) {
		Set<Object> result = new LinkedHashSet<>();
		expand(objects, result);
		return result;
	}

	private static void expand(Object o, Set<Object> result) {
		if (o instanceof Collection<?> c)
			c.forEach(e -> expand(e, result));
		else if (o instanceof Object[] a)
			for (Object e : a)
				expand(e, result);
		else if (o != null)
			result.add(o);
	}
}
