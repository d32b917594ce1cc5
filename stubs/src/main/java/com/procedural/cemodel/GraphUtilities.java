/* Stand-in for CityEngine's com.procedural.cemodel.GraphUtilities (host API, not published): street graph helpers. */
package com.procedural.cemodel;

import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GraphUtilities {
	private GraphUtilities() {
	}

	/** @return the nodes the segments end at, each once, in the order of the segments */
	public static Set<CEStreetNode> getNodes(Collection<CEStreetSegment> segments) {
		Set<CEStreetNode> nodes = new LinkedHashSet<>();
		for (CEStreetSegment s : segments)
			nodes.addAll(List.of(s.getNode0(), s.getNode1()));
		return nodes;
	}
}
