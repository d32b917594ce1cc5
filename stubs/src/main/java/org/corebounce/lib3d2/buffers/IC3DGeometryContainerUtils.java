/* Stand-in for CityEngine's org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils (host API, not published): hole
 * bookkeeping of C3DGeometryData. A hole winds the same way as its outer face. */
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;

public final class IC3DGeometryContainerUtils {
	private IC3DGeometryContainerUtils() {
	}

	/** Collects holes by their outer face and writes them in the form of C3DGeometryData's dicts[2]. */
	public static class HoleBuilder {
		private final Map<Integer, List<Integer>> holes = new LinkedHashMap<>();

		public void addHole(int outerFace, int holeFace) {
			holes.computeIfAbsent(outerFace, f -> new ArrayList<>()).add(holeFace);
		}

		/** @return the groups: outer face, its holes, -1; empty if there are no holes */
		public int[] createArray() {
			List<Integer> result = new ArrayList<>();
			holes.forEach((outer, inner) -> {
				result.add(outer);
				result.addAll(inner);
				result.add(-1);
			});
			return result.stream().mapToInt(Integer::intValue).toArray();
		}
	}

	/** @return whether every hole faces the same way as its outer face */
	public static boolean checkHoleWindings(C3DGeometryData<?> data) {
		int[] counts = data.dicts[0], holes = data.dicts[2], starts = new int[counts.length];
		for (int f = 1; f < counts.length; f++)
			starts[f] = starts[f - 1] + counts[f - 1];
		Vector3Df outer = null;
		for (int i = 0; i < holes.length; i++) {
			if (holes[i] < 0) {
				outer = null;
				continue;
			}
			List<Vector3Df> face = new ArrayList<>();
			for (int k = 0; k < counts[holes[i]]; k++) {
				int v = data.ints[0][starts[holes[i]] + k] * 3;
				face.add(new Vector3Df(data.floats[0][v], data.floats[0][v + 1], data.floats[0][v + 2]));
			}
			Vector3Df n = GeometryUtilities.calculateNormal(face);
			if (outer == null)
				outer = n;
			else if (outer.x() * n.x() + outer.y() * n.y() + outer.z() * n.z() <= 0)
				return false;
		}
		return true;
	}
}
