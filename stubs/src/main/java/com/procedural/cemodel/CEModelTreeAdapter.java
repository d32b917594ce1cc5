/* Stand-in for CityEngine's com.procedural.cemodel.CEModelTreeAdapter (host API, not published): the layer tree of a
 * scene, as the scene's navigator shows it. */
package com.procedural.cemodel;

public class CEModelTreeAdapter {
	private final CELayerGroup root;

	CEModelTreeAdapter(CEModel model) {
		root = new CELayerGroup(model.getName(), model);
	}

	public CELayerGroup getRoot() {
		return root;
	}

	/** @return the group that holds the layer: the root for a layer that no other group holds */
	public CELayerGroup findParent(CELayer layer) {
		CELayerGroup holder = root.holder(layer);
		return holder == null ? root : holder;
	}
}
