/* Stand-in for CityEngine's com.procedural.cemodel.CELayer (host API, not published): a layer of a scene. */
package com.procedural.cemodel;

import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;

public abstract class CELayer {
	private final CEModel model;
	private String label;
	private boolean visible = true;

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

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** @param includeHidden whether hidden objects are included */
	public List<?> getLayerObjects(boolean includeHidden) {
		return List.of();
	}

	/**
	 * Adds objects to the layer and removes others (either may be null); layers without objects do not take any.
	 * 
	 * @param update whether the scene is told (this stand-in never tells it)
	 */
	public void modify(List<? extends ICELayerObject> added, List<? extends ICELayerObject> removed, boolean update) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " holds no objects");
	}

	/** @return the layer's extent in render coordinates. */
	public abstract C3DBoundingBox getBoundingBox();

	@Override
	public String toString() {
		return label;
	}
}
