/* Stand-in for CityEngine's org.corebounce.math.Vector3Df (the host's API, not published): an immutable 3D float vector. */
package org.corebounce.math;

public class Vector3Df {
	public static final Vector3Df ZERO = new Vector3Df(0, 0, 0);

	private final float x;
	private final float y;
	private final float z;

	public Vector3Df(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float z() {
		return z;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
