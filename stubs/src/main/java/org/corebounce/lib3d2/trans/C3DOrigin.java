/* Stand-in for CityEngine's org.corebounce.lib3d2.trans.C3DOrigin (host API, not published): the scene origin.
 * Render coordinates are world coordinates (x = east, y = up, z = -north, in metres) less the origin's offset. */
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

public class C3DOrigin<T> {
	/** The largest extent a scene may have along any axis, in metres. */
	private static final double MAX_EXTENT = 2e6;

	private final double[] offset;

	public C3DOrigin(double x, double y, double z) {
		offset = new double[] { x, y, z };
	}

	/** Copies the world position of the render origin into xyz. */
	public void getOffset(double[] xyz) {
		System.arraycopy(offset, 0, xyz, 0, 3);
	}

	public Vector3D render2wc(Vector3Df render) {
		return new Vector3D(render.x() + offset[0], render.y() + offset[1], render.z() + offset[2]);
	}

	/** @return the world points, given as x, y, z triples, in render coordinates */
	public double[] wc2render(double[] world) {
		double[] result = world.clone();
		for (int i = 0; i < result.length; i++)
			result[i] -= offset[i % 3];
		return result;
	}

	/** @return whether the box is too large for one scene */
	public static boolean isBBoxTooLarge(C3DBoundingBox box) {
		for (double e : box.getExtent())
			if (e > MAX_EXTENT)
				return true;
		return false;
	}
}
