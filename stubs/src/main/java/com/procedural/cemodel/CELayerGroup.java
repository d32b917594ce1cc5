/* Stand-in for CityEngine's com.procedural.cemodel.CELayerGroup (host API, not published): a group of the scene's
 * layer tree holding layers and groups. The root group of a scene also holds the scene's layers that no group holds. */
package com.procedural.cemodel;

import java.util.ArrayList;
import java.util.List;

public class CELayerGroup {
	private final String label;
	private final CEModel model;
	private CELayerGroup parent;
	private final List<Object> children = new ArrayList<>();

	public CELayerGroup(String label) {
		this(label, null);
	}

	/** @param model the scene whose root group this is, else null */
	CELayerGroup(String label, CEModel model) {
		this.label = label;
		this.model = model;
	}

	/** Adds a layer or a group (one that is in no group yet) as the last child. */
	public void add(Object child) {
		children.add(child);
		if (child instanceof CELayerGroup g)
			g.parent = this;
	}

	public String getLabel() {
		return label;
	}

	/** @return the group holding this group, null for the root */
	public CELayerGroup getParent() {
		return parent;
	}

	/** @param o the group asked about (this), as Eclipse's workbench adapters are asked @return its layers and groups */
	public Object[] getChildren(Object o) {
		List<Object> result = new ArrayList<>(children);
		if (model != null)
			for (CELayer l : model.getLayers())
				if (holder(l) == null)
					result.add(l);
		return result.toArray();
	}

	/** Adds the layers of this group and of its groups to result (a new list if null). @return result */
	public List<CELayer> getChildrenLayers(List<CELayer> result) {
		List<CELayer> layers = result == null ? new ArrayList<>() : result;
		for (Object c : getChildren(this))
			if (c instanceof CELayerGroup g)
				g.getChildrenLayers(layers);
			else
				layers.add((CELayer) c);
		return layers;
	}

	/** @return the group below this one (or this) that was given the child, null if none was */
	CELayerGroup holder(Object child) {
		for (Object c : children) {
			CELayerGroup h = c == child ? this : c instanceof CELayerGroup g ? g.holder(child) : null;
			if (h != null)
				return h;
		}
		return null;
	}
}
