/* Stand-in for CityEngine's org.corebounce.math.Vector3D (the host's API, not published): an immutable 3D double vector. */
package org.corebounce.math;

public class Vector3D {
	public static final Vector3D ZERO = new Vector3D(0, 0, 0);

	private final double x;
	private final double y;
	private final double z;

	public Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3Df v) {
		this(v.x(), v.y(), v.z());
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public double z() {
		return z;
	}

	Vector3D cross(Vector3D v) {
		return new Vector3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	double dot(Vector3D v) {
		return x * v.x + y * v.y + z * v.z;
	}

	Vector3D normalized() {
		double l = Math.sqrt(dot(this));
		return new Vector3D(x / l, y / l, z / l);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
