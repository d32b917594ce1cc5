/* Stand-in for CityEngine's com.procedural.coords.ToFromWorldOffsetScale (the host's API, not published): world metres to
 * coordinate-system units: the axes of a ToFromWorldDouble3D, divided by the units' size in metres, then offset. */
package com.procedural.coords;

public class ToFromWorldOffsetScale {
	private final ToFromWorldDouble3D axes;
	private final double[] offset;
	private final double scale;

	/** @param scale metres per coordinate unit (CoordSys.getToMeter) */
	public ToFromWorldOffsetScale(ToFromWorldDouble3D axes, double offsetX, double offsetY, double offsetZ, double scale) {
		this.axes = axes;
		this.offset = new double[] { offsetX, offsetY, offsetZ };
		this.scale = scale;
	}

	double[] fromWorld(double[] world) {
		double[] c = axes.fromWorld(world);
		for (int i = 0; i < 3; i++) {
			c[i] = c[i] / scale + offset[i];
		}
		return c;
	}
}
