/* Stand-in for CityEngine's com.procedural.cemodel.attributes.AttributeUtilities (host API, not published): reading
 * object attributes by type. Keys under /ce/ are CityEngine's own attributes (e.g. /ce/rule/height, /ce/street/...). */
package com.procedural.cemodel.attributes;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class AttributeUtilities {
	/** CityEngine's value of a string attribute that is not set. */
	private static final String NO_STRING = "\ue000";

	private static final String CE_PREFIX = "/ce/";

	/**
	 * Adds the attribute keys of the objects to the set of their type.
	 *
	 * @param withArrays whether array attributes are included
	 * @param userOnly whether CityEngine's own attributes (under /ce/) are left out
	 */
	public static void addKeys(Collection<? extends IAttributeObject> objects, CEObjectAttributeMap map, boolean withArrays,
			boolean userOnly, Set<String> strings, Set<String> floats, Set<String> bools) {
		for (IAttributeObject o : objects)
			for (Map.Entry<String, Object> e : map.getAttributes(o).entrySet()) {
				String key = e.getKey();
				if ((userOnly && key.startsWith(CE_PREFIX)) || (!withArrays && map.getArraySize(o, key) != 1))
					continue;
				switch (map.getType(o, key)) {
				case STR -> strings.add(key);
				case FLOAT -> floats.add(key);
				case BOOL -> bools.add(key);
				}
			}
	}

	/** @return the key without its CGA path, e.g. "height" for "/ce/rule/height" */
	public static String stripCGAPrefixes(String key) {
		return key.substring(key.lastIndexOf('/') + 1);
	}

	/**
	 * @return the object's value of the attribute: a String for STR (NO_STRING if not set), a Double for FLOAT (NaN if
	 *         not set), the String "true" or "false" for BOOL
	 */
	public static Object getValue(IAttributeObject object, String key, CGABackendInfo.Type type, CEModel model) {
		Object value = model.getAttributeMap().getAttributes(object).get(key);
		return switch (type) {
		case STR -> value instanceof String ? value : NO_STRING;
		case FLOAT -> value instanceof Double ? value : Double.NaN;
		case BOOL -> String.valueOf(Boolean.TRUE.equals(value));
		};
	}
}
