/* Stand-in for CityEngine's com.procedural.cemodel.CELayer (host API, not published): a layer of a scene. */
package com.procedural.cemodel;

import org.corebounce.lib3d2.C3DBoundingBox;

public abstract class CELayer {
	private final CEModel model;
	private String label;

	protected CELayer(CEModel model, String label) {
		this.model = model;
		this.label = label;
	}

	public CEModel getModel() {
		return model;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** @return the layer's extent in render coordinates. */
	public abstract C3DBoundingBox getBoundingBox();

	@Override
	public String toString() {
		return label;
	}
}
