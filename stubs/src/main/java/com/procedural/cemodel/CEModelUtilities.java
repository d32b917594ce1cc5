/* Stand-in for CityEngine's com.procedural.cemodel.CEModelUtilities (host API, not published). */
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

import java.util.Collection;

public class CEModelUtilities {
	/** Adds the objects that are instances of the given type to result. */
	public static <T> void filterObjects(Collection<?> objects, Class<T> type, Collection<? super T> result) {
		for (Object o : objects)
			if (type.isInstance(o))
				result.add(type.cast(o));
	}

	/**
	 * Connects an attribute of the object to a source (e.g. CEObjectAttributeMap.OBJECT_UUID, the object's attribute of the
	 * same name); the connection is kept in the map as the string attribute key + "#source".
	 */
	public static void setAttributeSourceNoUpdate(IAttributeObject object, String key, String source, CEObjectAttributeMap attributes) {
		attributes.putNoUpdate(object, key + "#source", source);
	}
}
