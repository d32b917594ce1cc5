/* Stand-in for CityEngine's com.procedural.cestreet.StreetUtilities (host API, not published): street attributes.
 * Street parameters are the attributes /ce/street/<name> of segments and nodes. */
package com.procedural.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEObjectAttributeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreetUtilities {
	/** A line of function code that maps an object attribute to a street parameter: attr name = getObjectAttr("field"). */
	private static final Pattern MAPPING = Pattern.compile("^\\s*attr\\s+(\\w+)\\s*=\\s*getObjectAttr\\(\\s*\"([^\"]+)\"\\s*\\)", Pattern.MULTILINE);

	private StreetUtilities() {
	}

	/**
	 * Sets the street parameters of the segments and nodes from their object attributes as the function code maps them;
	 * objects without the mapped attribute keep their parameter.
	 */
	public static void mapAttributes(List<CEStreetSegment> segments, Collection<CEStreetNode> nodes, CEStreetLayer layer, String functionCode,
			CEObjectAttributeMap attributes) {
		if (functionCode == null)
			return;
		List<IAttributeObject> objects = new ArrayList<>(segments);
		objects.addAll(nodes);
		for (Matcher m = MAPPING.matcher(functionCode); m.find();)
			for (IAttributeObject o : objects) {
				Object value = attributes.getAttributes(o).get(m.group(2));
				String parameter = "/ce/street/" + m.group(1);
				if (value instanceof Double d)
					attributes.putNoUpdate(o, parameter, d);
				else if (value instanceof Boolean b)
					attributes.putNoUpdate(o, parameter, b);
				else if (value instanceof String s)
					attributes.putNoUpdate(o, parameter, s);
			}
	}
}
