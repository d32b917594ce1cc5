/* Stand-in for CityEngine's org.corebounce.math.BasisUtilities (the host's API, not published). */
package org.corebounce.math;

public final class BasisUtilities {
	private BasisUtilities() {
	}

	/**
	 * The transform from world coordinates into those of the plane through point with the given normal: the plane's points
	 * get z = 0, x and y along two orthonormal directions in the plane, point at the origin.
	 */
	public static Matrix4x4 createPlaneTransformationD(Vector3D normal, Vector3D point) {
		Vector3D n = normal.normalized();
		Vector3D helper = Math.abs(n.x()) < 0.9 ? new Vector3D(1, 0, 0) : new Vector3D(0, 1, 0);
		Vector3D u = helper.cross(n).normalized(), v = n.cross(u);
		double[] m = new double[16];
		Vector3D[] axes = { u, v, n };
		for (int row = 0; row < 3; row++) {
			Vector3D a = axes[row];
			m[row * 4] = a.x();
			m[row * 4 + 1] = a.y();
			m[row * 4 + 2] = a.z();
			m[row * 4 + 3] = -a.dot(point);
		}
		m[15] = 1;
		return new Matrix4x4(m);
	}
}
