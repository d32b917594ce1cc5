/* Stand-in for CityEngine's com.procedural.cemodel.StreetWidthUtils (host API, not published): the widths of the
 * streets along the edges of a shape, kept as the float array attribute STREET_WIDTHS (NaN where none is known). */
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

public final class StreetWidthUtils {
	private static final String STREET_WIDTHS = "/ce/streetWidths";

	private StreetWidthUtils() {
	}

	/** Sets the width of the street along edge number edge of the shape. */
	public static void addStreetWidthNoUpdate(IAttributeObject shape, int edge, double width, CEObjectAttributeMap attributes) {
		attributes.putNoUpdate(shape, STREET_WIDTHS, edge, width);
	}
}
