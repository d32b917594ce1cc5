/* Stand-in for CityEngine's com.procedural.coords.CoordSysUtilities (the host's API, not published): render to coordinate-system
 * coordinates. */
package com.procedural.coords;

import org.corebounce.lib3d2.trans.C3DOrigin;

public final class CoordSysUtilities {
	private CoordSysUtilities() {
	}

	/** A render position (relative to the scene origin) in the coordinates of scale: world = render + origin offset. */
	public static double[] fromRender(ToFromWorldOffsetScale scale, C3DOrigin<?> origin, double[] render) {
		double[] world = new double[3];
		origin.getOffset(world);
		for (int i = 0; i < 3; i++) {
			world[i] += render[i];
		}
		return scale.fromWorld(world);
	}
}
