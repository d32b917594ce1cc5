/* Stand-in for CityEngine's org.corebounce.math.OverlapUtilities (the host's API, not published): point in polygon tests
 * for planar polygons in 3D, done in the polygon's plane. */
package org.corebounce.math;

import java.util.List;

public final class OverlapUtilities {
	private OverlapUtilities() {
	}

	/** A polygon in the 2D coordinates of its plane. */
	public static class Polygon2D {
		final double[] xs;
		final double[] ys;

		Polygon2D(double[] xs, double[] ys) {
			this.xs = xs;
			this.ys = ys;
		}
	}

	/** The polygon in the x, y coordinates of toPlane (see BasisUtilities.createPlaneTransformationD). */
	public static Polygon2D convert3Dto2DPolygon(List<Vector3Df> polygon, Matrix4x4 toPlane) {
		double[] xs = new double[polygon.size()], ys = new double[polygon.size()];
		for (int i = 0; i < xs.length; i++) {
			double[] p = toPlane.transform(polygon.get(i));
			xs[i] = p[0];
			ys[i] = p[1];
		}
		return new Polygon2D(xs, ys);
	}

	/** If the point, projected into the polygon's plane, lies inside the polygon (even-odd rule). */
	public static boolean pointPolygon3D(Polygon2D polygon, Matrix4x4 toPlane, Vector3Df point) {
		double[] p = toPlane.transform(point);
		boolean inside = false;
		for (int i = 0, j = polygon.xs.length - 1; i < polygon.xs.length; j = i++) {
			double xi = polygon.xs[i], yi = polygon.ys[i], xj = polygon.xs[j], yj = polygon.ys[j];
			if ((yi > p[1]) != (yj > p[1]) && p[0] < (xj - xi) * (p[1] - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
