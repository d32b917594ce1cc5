/* Stand-in for CityEngine's com.procedural.coords.ToFromWorldDouble3D (the host's API, not published): the axis order between
 * CityEngine's world (x east, y up, z south) and a coordinate system's (x, y, z) in the given orientation. */
package com.procedural.coords;

import org.corebounce.adapters.ICoordsFormatter;

public class ToFromWorldDouble3D {
	private final ICoordsFormatter.Orientation orientation;

	public ToFromWorldDouble3D(ICoordsFormatter.Orientation orientation) {
		this.orientation = orientation;
	}

	/** World to coordinates: RIGHT_HAND_ZUP gives (east, north, up); any other orientation keeps the world axes. */
	double[] fromWorld(double[] world) {
		return orientation == ICoordsFormatter.Orientation.RIGHT_HAND_ZUP ? new double[] { world[0], -world[2], world[1] } : world.clone();
	}
}
