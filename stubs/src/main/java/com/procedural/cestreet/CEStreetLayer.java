/* Stand-in for CityEngine's com.procedural.cestreet.CEStreetLayer (host API, not published): a layer holding a street
 * graph. A new layer belongs to the open scene. The host makes street and block shapes from the graph; this stand-in
 * makes none. */
package com.procedural.cestreet;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.GraphUtilities;
import com.procedural.cemodel.ICELayerObject;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;

public class CEStreetLayer extends CELayer {
	/** Whether block shapes are made from the graph's blocks as segments are added. */
	public enum ShapeCreationMode {
		FORCE_ON, FORCE_OFF, UNSPECIFIED
	}

	private final List<CEStreetSegment> segments = new ArrayList<>();

	public CEStreetLayer() {
		super(CEModelProvider.getDefault().getCurrentModel(), "Streets");
	}

	/** Sets whether block shapes are made as segments are added; no shapes are made here, so it changes nothing. */
	public void setForceBlockShapeCreationMode(ShapeCreationMode mode) {
	}

	/** Adds the segments (with their nodes) of added and removes those of removed. */
	@Override
	public void modify(List<? extends ICELayerObject> added, List<? extends ICELayerObject> removed, boolean update) {
		if (removed != null)
			segments.removeAll(removed);
		for (ICELayerObject o : added)
			if (o instanceof CEStreetSegment s) {
				segments.add(s);
				s.layer = this;
			}
	}

	/** @return the segments, then their nodes */
	@Override
	public List<ICELayerObject> getLayerObjects(boolean includeHidden) {
		List<ICELayerObject> objects = new ArrayList<>(segments);
		objects.addAll(GraphUtilities.getNodes(segments));
		return objects;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		for (CEStreetNode n : GraphUtilities.getNodes(segments))
			box.add(n.x, n.y, n.z);
		return box;
	}
}
