/* Stand-in for CityEngine's com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup (host API, not
 * published): an importer of layers from files, with the street graph tools to run after the import. Plug-ins register
 * theirs in META-INF/services/com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup, found by extension.
 * World coordinates are x = easting, y = height, z = -northing, in units of the scene's coordinate system. */
package com.procedural.cestreet.wizards;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.GraphUtilities;
import com.procedural.cemodel.IImportParams;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.cestreet.algos.GraphCleanupAttributes;
import com.procedural.ceui.wizards.LayerImportUtilities;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;

public abstract class CEAbstractLayerImporterWithCleanup {
	private final String name;

	protected CEAbstractLayerImporterWithCleanup(String name) {
		this.name = name;
	}

	/** @return the file extensions (without dot) this importer reads */
	public abstract String[] getExtensions();

	/** @return the importer's image for its wizard; none here */
	public ImageDescriptor getImage() {
		return null;
	}

	/** Imports the layers the params describe into the scene. */
	public List<? extends CELayer> importLayers(CEModel model, IImportParams params, IProgressMonitor pm) throws Exception {
		return internalImportLayers(model, params, pm);
	}

	protected abstract List<? extends CELayer> internalImportLayers(CEModel model, IImportParams params, IProgressMonitor pm) throws Exception;

	/** @return the scene's extent in world coordinates with the imported extent (world coordinates, moved by offset) added */
	protected C3DBoundingBox computeNewModelBBox(CEModel model, Vector3D offset, C3DBoundingBox imported) {
		double[] o = new double[3];
		model.getOrigin().getOffset(o);
		C3DBoundingBox box = new C3DBoundingBox();
		C3DBoundingBox scene = model.getBoundingBox();
		if (scene.isValid())
			box.add(new double[] { scene.ext[0] + o[0], scene.ext[1] + o[1], scene.ext[2] + o[2], scene.ext[3] + o[0], scene.ext[4] + o[1], scene.ext[5] + o[2] });
		box.add(new double[] { imported.ext[0] + offset.x(), imported.ext[1] + offset.y(), imported.ext[2] + offset.z(), imported.ext[3] + offset.x(),
				imported.ext[4] + offset.y(), imported.ext[5] + offset.z() });
		return box;
	}

	/** Puts the origin of an empty scene at the centre of the box (at height 0), so render coordinates stay small. */
	protected void adjustOrigin(CEModel model, C3DBoundingBox box) {
		if (box != null && box.isValid() && !model.getBoundingBox().isValid())
			model.setOrigin(new C3DOrigin<>(Math.round((box.ext[0] + box.ext[3]) / 2), 0, Math.round((box.ext[2] + box.ext[5]) / 2)));
	}

	/** Gives a scene without coordinate system this one. */
	protected void setCS(CEModel model, CoordSys cs) throws CEModel.UserDoesntWantACoordinateSystemException {
		if (cs != null)
			model.getSceneCS(cs);
	}

	/**
	 * @param xy x, y pairs in src
	 * @param zs the heights of the points, null for 0
	 * @return the points in world coordinates of dst as x, y, z triples
	 */
	public static double[] toWorld(double[] xy, double[] zs, CoordSys src, CoordSys dst) throws ProjectionException {
		int n = xy.length / 2;
		double[] xs = new double[n], ys = new double[n], world = new double[3 * n];
		for (int i = 0; i < n; i++) {
			xs[i] = xy[2 * i];
			ys[i] = xy[2 * i + 1];
		}
		if (src != null && dst != null && !src.getCode().equals(dst.getCode()) && !src.getAuthority().isEmpty() && !dst.getAuthority().isEmpty())
			src.project2D(dst, xs, ys);
		for (int i = 0; i < n; i++) {
			world[3 * i] = xs[i];
			world[3 * i + 1] = zs == null ? 0 : zs[i];
			world[3 * i + 2] = -ys[i];
		}
		return world;
	}

	/**
	 * Runs the Cleanup Graph tool on the segments if the params ask for it ("Run Graph Cleanup Tool after Import" and
	 * "Cleanup Attributes"): of the tool, node merging only. Nodes closer than the merging distances become one; segments
	 * that then join a node to itself or repeat another are dropped.
	 * 
	 * @return the segments left
	 */
	public static Collection<CEStreetSegment> graphCleanup(List<CEStreetSegment> segments, CEStreetLayer layer, CEModel model, IProgressMonitor monitor,
			IImportParams params) {
		if (!LayerImportUtilities.getBoolean(params, "Run Graph Cleanup Tool after Import", false)
				|| !(params.get("Cleanup Attributes") instanceof GraphCleanupAttributes a) || !a.mergeNodes)
			return segments;
		List<CEStreetNode> kept = new ArrayList<>();
		Map<CEStreetNode, CEStreetNode> merged = new IdentityHashMap<>();
		for (CEStreetNode n : GraphUtilities.getNodes(segments))
			merged.put(n, kept.stream().filter(k -> k.isNear(n, a.mergingHDist, a.mergingVDist)).findFirst().orElseGet(() -> {
				kept.add(n);
				return n;
			}));
		List<CEStreetSegment> result = new ArrayList<>();
		Set<Set<CEStreetNode>> joined = new HashSet<>();
		for (CEStreetSegment s : segments) {
			CEStreetNode start = merged.get(s.getNode0()), end = merged.get(s.getNode1());
			if (start != end && joined.add(Set.of(start, end))) {
				s.setNodes(start, end);
				result.add(s);
			}
		}
		return result;
	}
}
