/* Stand-in for CityEngine's com.procedural.formats.shapefile.ShapeImporter (host API, not published): helpers of the
 * shapefile import that other imports share. */
package com.procedural.formats.shapefile;

import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.coords.CoordSys;

import java.util.Arrays;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.trans.C3DOrigin;

public final class ShapeImporter {
	private ShapeImporter() {
	}

	/**
	 * @param xy x, y pairs in the data's coordinate system
	 * @param zs heights of the points, null for 0
	 * @param isPolygon whether the points form a ring, whose closing point (the first repeated) is then left out
	 * @return the points in render coordinates of the scene as x, y, z triples
	 */
	public static float[] toRender(double[] xy, double[] zs, C3DOrigin<?> origin, CoordSys dataCS, CoordSys sceneCS, boolean isPolygon)
			throws Exception {
		double[] render = origin.wc2render(CEAbstractLayerImporterWithCleanup.toWorld(xy, zs, dataCS, sceneCS));
		int n = render.length / 3;
		if (isPolygon && n > 1 && Arrays.equals(render, 0, 3, render, 3 * n - 3, 3 * n))
			n--;
		float[] result = new float[3 * n];
		for (int i = 0; i < result.length; i++)
			result[i] = (float) render[i];
		return result;
	}

	/**
	 * The faces of a multipatch part.
	 * 
	 * @param partType the part type's code: 0 triangle strip, 1 triangle fan, 6 triangles, else a ring
	 * @return the vertex count of each face and the vertex indices (0 .. numVertices-1) of the faces one after the other
	 */
	public static Tuple2<int[], int[]> createCountsAndIndices(int partType, int numVertices) {
		if (partType != 0 && partType != 1 && partType != 6) {
			int[] ring = new int[numVertices];
			Arrays.setAll(ring, i -> i);
			return new Tuple2<>(new int[] { numVertices }, ring);
		}
		int faces = partType == 6 ? numVertices / 3 : numVertices - 2;
		int[] counts = new int[faces], indices = new int[3 * faces];
		Arrays.fill(counts, 3);
		for (int f = 0; f < faces; f++) {
			int[] t = switch (partType) {
				case 0 -> f % 2 == 0 ? new int[] { f, f + 1, f + 2 } : new int[] { f + 1, f, f + 2 };
				case 1 -> new int[] { 0, f + 1, f + 2 };
				default -> new int[] { 3 * f, 3 * f + 1, 3 * f + 2 };
			};
			System.arraycopy(t, 0, indices, 3 * f, 3);
		}
		return new Tuple2<>(counts, indices);
	}
}
