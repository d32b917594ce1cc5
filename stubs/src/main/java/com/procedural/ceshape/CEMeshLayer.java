/* Stand-in for CityEngine's com.procedural.ceshape.CEMeshLayer (host API, not published): a layer of shapes. A new layer
 * belongs to the open scene. */
package com.procedural.ceshape;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cga.CESingleDerivableSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;

public class CEMeshLayer extends CELayer {
	public static final String LOT_STANDARD_NAME = "Shapes";

	private final List<CESingleDerivableSource> shapes = new ArrayList<>();

	public CEMeshLayer(String label) {
		super(CEModelProvider.getDefault().getCurrentModel(), label);
	}

	/** Adds the shapes of added and removes those of removed. */
	@Override
	public void modify(List<? extends ICELayerObject> added, List<? extends ICELayerObject> removed, boolean update) {
		if (removed != null)
			shapes.removeAll(removed);
		for (ICELayerObject o : added)
			if (o instanceof CESingleDerivableSource s)
				shapes.add(s);
	}

	@Override
	public List<CESingleDerivableSource> getLayerObjects(boolean includeHidden) {
		return Collections.unmodifiableList(shapes);
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		for (CESingleDerivableSource s : shapes)
			box.add(s.getBoundingBox());
		return box;
	}
}
