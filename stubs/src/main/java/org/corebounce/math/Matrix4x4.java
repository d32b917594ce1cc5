/* Stand-in for CityEngine's org.corebounce.math.Matrix4x4 (the host's API, not published): an affine 4x4 transform,
 * row-major, acting on column vectors. */
package org.corebounce.math;

public class Matrix4x4 {
	private final double[] m;

	Matrix4x4(double[] m) {
		this.m = m;
	}

	double[] transform(Vector3Df p) {
		double[] r = new double[3];
		for (int row = 0; row < 3; row++) {
			r[row] = m[row * 4] * p.x() + m[row * 4 + 1] * p.y() + m[row * 4 + 2] * p.z() + m[row * 4 + 3];
		}
		return r;
	}
}
