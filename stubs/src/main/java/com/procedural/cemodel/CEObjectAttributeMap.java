/* Stand-in for CityEngine's com.procedural.cemodel.CEObjectAttributeMap (host API, not published): the object
 * attributes of scene objects. A value is a double, a boolean or a string, or an array of one of them (kept as a list);
 * the "NoUpdate" writes do not notify the scene (this stand-in never does). */
package com.procedural.cemodel;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CEObjectAttributeMap {
	/** The attribute source that stands for the object's own attribute of the same name. */
	public static final String OBJECT_UUID = "object";

	private final Map<IAttributeObject, Map<String, Object>> attributes = new IdentityHashMap<>();

	public void putNoUpdate(IAttributeObject object, String name, double value) {
		attrs(object).put(name, value);
	}

	public void putNoUpdate(IAttributeObject object, String name, boolean value) {
		attrs(object).put(name, value);
	}

	public void putNoUpdate(IAttributeObject object, String name, String value) {
		attrs(object).put(name, value);
	}

	public void putNoUpdate(IAttributeObject object, String name, int index, double value) {
		putElement(object, name, index, value, Double.NaN);
	}

	public void putNoUpdate(IAttributeObject object, String name, int index, boolean value) {
		putElement(object, name, index, value, false);
	}

	public void putNoUpdate(IAttributeObject object, String name, int index, String value) {
		putElement(object, name, index, value, "");
	}

	/** @return the string value, null if the attribute is not a string */
	public String getString(IAttributeObject object, String name) {
		return attrs(object).get(name) instanceof String s ? s : null;
	}

	/** @return the type of the value, of its elements for an array; null if there is no such attribute */
	public SimpleType getType(IAttributeObject object, String name) {
		Object v = attrs(object).get(name);
		if (v instanceof List<?> l)
			v = l.get(0);
		return v instanceof Double ? SimpleType.FLOAT : v instanceof Boolean ? SimpleType.BOOL : v instanceof String ? SimpleType.STR : null;
	}

	/** @return the length of an array, 1 for a single value, 0 if there is no such attribute */
	public int getArraySize(IAttributeObject object, String name) {
		Object v = attrs(object).get(name);
		return v instanceof List<?> l ? l.size() : v == null ? 0 : 1;
	}

	/** @return the attributes of the object by name (arrays as lists), read-only */
	public Map<String, Object> getAttributes(IAttributeObject object) {
		return Collections.unmodifiableMap(attrs(object));
	}

	/** Puts all attributes of this map into target. */
	public void copyInto(CEObjectAttributeMap target) {
		attributes.forEach((o, a) -> a.forEach((k, v) -> target.attrs(o).put(k, v instanceof List<?> l ? new ArrayList<>(l) : v)));
	}

	private Map<String, Object> attrs(IAttributeObject object) {
		synchronized (attributes) {
			return attributes.computeIfAbsent(object, o -> Collections.synchronizedMap(new TreeMap<>()));
		}
	}

	/** Sets element index of an array attribute; a single value becomes the first element, gaps get the filler. */
	private void putElement(IAttributeObject object, String name, int index, Object value, Object filler) {
		Object old = attrs(object).get(name);
		List<Object> list = new ArrayList<>();
		if (old instanceof List<?> l)
			list.addAll(l);
		else if (old != null)
			list.add(old);
		while (list.size() <= index)
			list.add(filler);
		list.set(index, value);
		attrs(object).put(name, list);
	}
}
