/* Stand-in for CityEngine's org.corebounce.math.GeometryUtilities (the host's API, not published): polygon normal and area
 * by Newell's method. */
package org.corebounce.math;

import java.util.List;

public final class GeometryUtilities {
	private GeometryUtilities() {
	}

	/** The unit normal of a polygon, pointing to where its vertices run counter-clockwise. */
	public static Vector3Df calculateNormal(List<Vector3Df> polygon) {
		float[] xyz = new float[polygon.size() * 3];
		for (int i = 0; i < polygon.size(); i++) {
			xyz[i * 3] = polygon.get(i).x();
			xyz[i * 3 + 1] = polygon.get(i).y();
			xyz[i * 3 + 2] = polygon.get(i).z();
		}
		double[] n = newell(xyz);
		double l = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		return new Vector3Df((float) (n[0] / l), (float) (n[1] / l), (float) (n[2] / l));
	}

	/**
	 * The area of a polygon given as x, y, z triples, positive if its normal points up (+y, CityEngine's up axis, i.e. the
	 * vertices run counter-clockwise seen from above), else negative.
	 */
	public static double area3D(float[] xyz) {
		double[] n = newell(xyz);
		return Math.copySign(0.5 * Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]), n[1]);
	}

	private static double[] newell(float[] p) {
		double[] n = new double[3];
		int count = p.length / 3;
		for (int i = 0; i < count; i++) {
			int a = i * 3, b = (i + 1) % count * 3;
			n[0] += (double) (p[a + 1] - p[b + 1]) * (p[a + 2] + p[b + 2]);
			n[1] += (double) (p[a + 2] - p[b + 2]) * (p[a] + p[b]);
			n[2] += (double) (p[a] - p[b]) * (p[a + 1] + p[b + 1]);
		}
		return n;
	}
}
