/* Stand-in for CityEngine's com.procedural.cestreet.GraphOperations (host API, not published): street graph edits. */
package com.procedural.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEObjectAttributeMap;

public final class GraphOperations {
	/** The boolean attribute telling whether shapes are made for a segment or node. */
	private static final String SHAPE_CREATION = "/ce/street/shapeCreation";

	private GraphOperations() {
	}

	/** Sets whether street shapes (or intersection shapes) are made for the segment (or node). */
	public static void enableShapeCreation(IAttributeObject segmentOrNode, CEObjectAttributeMap attributes, boolean enable) {
		attributes.putNoUpdate(segmentOrNode, SHAPE_CREATION, enable);
	}
}
