/* Stand-in for CityEngine's org.corebounce.lib3d2.C3DBoundingBox (host API, not published): an axis-aligned 3D box. */
package org.corebounce.lib3d2;

import java.util.Arrays;

public class C3DBoundingBox {
	/** minX, minY, minZ, maxX, maxY, maxZ; empty (invalid) until something is added. */
	public final double[] ext = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
			Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };

	public C3DBoundingBox() {
	}

	public C3DBoundingBox(C3DBoundingBox other) {
		add(other);
	}

	public void add(double x, double y, double z) {
		double[] p = { x, y, z };
		for (int i = 0; i < 3; i++) {
			if (Double.isNaN(p[i]))
				continue;
			ext[i] = Math.min(ext[i], p[i]);
			ext[i + 3] = Math.max(ext[i + 3], p[i]);
		}
	}

	/** Adds points given as x, y, z triples. */
	public void add(double[] xyz) {
		for (int i = 0; i + 2 < xyz.length; i += 3)
			add(xyz[i], xyz[i + 1], xyz[i + 2]);
	}

	public void add(C3DBoundingBox other) {
		if (other != null && other.isValid()) {
			add(other.ext[0], other.ext[1], other.ext[2]);
			add(other.ext[3], other.ext[4], other.ext[5]);
		}
	}

	public boolean isValid() {
		for (int i = 0; i < 3; i++)
			if (!(ext[i] <= ext[i + 3]) || Double.isInfinite(ext[i]) || Double.isInfinite(ext[i + 3]))
				return false;
		return true;
	}

	public double getMinX() {
		return ext[0];
	}

	public double getMinY() {
		return ext[1];
	}

	public double getMinZ() {
		return ext[2];
	}

	public double getMaxX() {
		return ext[3];
	}

	public double getMaxZ() {
		return ext[5];
	}

	public double getExtentX() {
		return ext[3] - ext[0];
	}

	public double getExtentY() {
		return ext[4] - ext[1];
	}

	/** @return the size along x, y and z. */
	public double[] getExtent() {
		return new double[] { ext[3] - ext[0], ext[4] - ext[1], ext[5] - ext[2] };
	}

	@Override
	public String toString() {
		return Arrays.toString(ext);
	}
}
