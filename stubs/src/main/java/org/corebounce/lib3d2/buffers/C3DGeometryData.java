/* Stand-in for CityEngine's org.corebounce.lib3d2.buffers.C3DGeometryData (host API, not published): polygon mesh data.
 * floats: [0] vertex x, y, z (render coordinates), optionally [1] texture u, v; ints: [0] the vertex indices of the faces
 * one after the other, optionally [1] their texture coordinate indices; dicts: [0] the vertex count of each face, [1] the
 * first face of each material, [2] the holes: groups of an outer face, the faces that are its holes, and -1. */
package org.corebounce.lib3d2.buffers;

public class C3DGeometryData<M> {
	public final float[][] floats;
	public final int[][] ints;
	public final int[][] dicts;
	public final M[] materials;

	public C3DGeometryData(float[][] floats, int[][] ints, int[][] dicts, M[] materials) {
		this.floats = floats;
		this.ints = ints;
		this.dicts = dicts;
		this.materials = materials;
	}
}
