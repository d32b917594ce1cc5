/* Stand-in for CityEngine's com.procedural.cga.CESingleDerivableSource (host API, not published): a shape, the scene
 * object that is its own (single) derivable. Its faces are kept with their holes joined in (each hole is bridged to
 * its outer face by a pair of coincident edges), its vertices in render coordinates. */
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.util.ArrayUtilities;

public class CESingleDerivableSource extends AbstractDerivableSource implements IDerivable, ICELayerObject {
	final CEModel model;
	private final String name;
	private final double[] vertices;
	private final int[] faceCounts, faceIndices;
	private final List<String> textures;

	/** A shape of one face through all vertices (x, y, z triples), e.g. a marker's quad. */
	public CESingleDerivableSource(CEModel model, String name, float[] face) {
		this(model, name, face, ArrayUtilities.countUp(face.length / 3), new int[] { face.length / 3 }, null);
	}

	/**
	 * @param vertices x, y, z triples
	 * @param indices the vertex indices of the faces one after the other
	 * @param faceCounts the vertex count of each face
	 * @param holes groups of an outer face, its holes and -1; null if there are none
	 */
	public CESingleDerivableSource(CEModel model, String name, float[] vertices, int[] indices, int[] faceCounts, int[] holes) {
		this(model, name, vertices, indices, faceCounts, holes, List.of());
	}

	/** A mesh; its materials' textures are kept with it. */
	public CESingleDerivableSource(CEModel model, String name, C3DGeometryData<CEGeometry.Material> mesh) {
		this(model, name, mesh.floats[0], mesh.ints[0], mesh.dicts[0], mesh.dicts[2],
				Arrays.stream(mesh.materials).map(m -> m.texture).filter(Objects::nonNull).distinct().toList());
	}

	private CESingleDerivableSource(CEModel model, String name, float[] vertices, int[] indices, int[] faceCounts, int[] holes, List<String> textures) {
		this.model = model;
		this.name = name;
		this.textures = textures;
		List<int[]> faces = new ArrayList<>();
		for (int f = 0, k = 0; f < faceCounts.length; k += faceCounts[f++])
			faces.add(Arrays.copyOfRange(indices, k, k + faceCounts[f]));
		for (int i = 0; holes != null && i < holes.length; i++)
			for (int outer = holes[i]; holes[++i] >= 0; faces.set(holes[i], null))
				faces.set(outer, bridge(vertices, faces.get(outer), faces.get(holes[i])));
		// keep the vertices the faces use, in the order they are used
		Map<Integer, Integer> used = new LinkedHashMap<>();
		IntList counts = new IntList(), newIndices = new IntList();
		for (int[] face : faces)
			if (face != null) {
				counts.add(face.length);
				for (int v : face)
					newIndices.add(used.computeIfAbsent(v, x -> used.size()));
			}
		this.faceCounts = (int[]) counts.toSimpleArray();
		this.faceIndices = (int[]) newIndices.toSimpleArray();
		this.vertices = new double[3 * used.size()];
		used.forEach((v, i) -> {
			for (int c = 0; c < 3; c++)
				this.vertices[3 * i + c] = vertices[3 * v + c];
		});
	}

	/** @return the face joined with the hole through the closest pair of their vertices; the hole is walked backwards */
	private static int[] bridge(float[] v, int[] face, int[] hole) {
		int a = 0, b = 0;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < face.length; i++)
			for (int j = 0; j < hole.length; j++) {
				double d = 0;
				for (int c = 0; c < 3; c++)
					d += Math.pow(v[3 * face[i] + c] - v[3 * hole[j] + c], 2);
				if (d < best) {
					best = d;
					a = i;
					b = j;
				}
			}
		int m = hole.length;
		int[] result = new int[face.length + m + 2];
		System.arraycopy(face, 0, result, 0, a + 1);
		for (int k = 0; k <= m; k++)
			result[a + 1 + k] = hole[Math.floorMod(b - k, m)];
		System.arraycopy(face, a, result, a + m + 2, face.length - a);
		return result;
	}

	@Override
	public CELayer getLayer() {
		for (CELayer l : model.getLayers())
			if (l.getLayerObjects(true).contains(this))
				return l;
		return null;
	}

	@Override
	public IDerivable[] getDerivables(boolean create) {
		return new IDerivable[] { this };
	}

	@Override
	public Object getDerivableSource() {
		return this;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		box.add(vertices);
		return box;
	}

	@Override
	public double[] getVertices() {
		return vertices.clone();
	}

	@Override
	public int[] getFaceCounts() {
		return faceCounts.clone();
	}

	@Override
	public int[] getFaceIndices() {
		return faceIndices.clone();
	}

	@Override
	public String toString() {
		return name + " (" + faceCounts.length + " faces, " + vertices.length / 3 + " vertices" + (textures.isEmpty() ? "" : ", textures " + textures) + ")";
	}
}
