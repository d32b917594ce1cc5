/* Stand-in for CityEngine's com.procedural.cemodel.CEModel (host API, not published): a scene with its coordinate
 * system, layers and per-scene preference stores. World coordinates are x = easting, y = up, z = -northing. */
package com.procedural.cemodel;

import com.procedural.coords.CoordSys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class CEModel {
	/** Thrown when a coordinate system is needed and the scene has none. */
	public static class UserDoesntWantACoordinateSystemException extends Exception {
		private static final long serialVersionUID = 1L;

		public UserDoesntWantACoordinateSystemException(String message) {
			super(message);
		}
	}

	private final String name;
	private CoordSys sceneCS;
	private C3DOrigin<?> origin = new C3DOrigin<>(0, 0, 0);
	private final List<CELayer> layers = new ArrayList<>();
	private final Map<String, IPreferenceStore> stores = new HashMap<>();
	private final CESelectionProvider selectionProvider = new CESelectionProvider();
	private CEModelTreeAdapter treeAdapter;
	private final CEObjectAttributeMap attributeMap = new CEObjectAttributeMap();
	private final Map<String, Object> data = new HashMap<>();

	/** @param name the scene's name, e.g. its file name without extension */
	public CEModel(String name, CoordSys sceneCS) {
		this.name = name;
		this.sceneCS = sceneCS;
	}

	public String getName() {
		return name;
	}

	/** @return the scene coordinate system, null if none is set */
	public CoordSys getSceneCS() {
		return sceneCS;
	}

	public boolean hasSceneCS() {
		return sceneCS != null;
	}

	/**
	 * @return the scene coordinate system; a scene without one takes the proposal (where the host would ask the user).
	 * @throws UserDoesntWantACoordinateSystemException if there is neither.
	 */
	public CoordSys getSceneCS(CoordSys proposal) throws UserDoesntWantACoordinateSystemException {
		if (sceneCS == null) {
			if (proposal == null)
				throw new UserDoesntWantACoordinateSystemException("The scene has no coordinate system.");
			sceneCS = proposal;
		}
		return sceneCS;
	}

	/** The host asks the user for the scene's coordinate system, proposing one; here the proposal is taken. */
	public static CoordSys getSceneCoordSysFromDialog(CoordSys proposal) {
		return proposal;
	}

	/** @return the world position of the render origin */
	public C3DOrigin<?> getOrigin() {
		return origin;
	}

	public void setOrigin(C3DOrigin<?> origin) {
		this.origin = origin;
	}

	public List<CELayer> getLayers() {
		return layers;
	}

	public void addLayer(CELayer layer) {
		layers.add(layer);
	}

	/** @return the extent of all layers in render coordinates. */
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		for (CELayer l : layers)
			box.add(l.getBoundingBox());
		return box;
	}

	/** @return the scene's 3D objects: the scene itself stands in for them (see {@link #getBoundingBox()}) */
	public CEModel getC3DObjectSet() {
		return this;
	}

	/** @return the object attributes of the scene's objects */
	public CEObjectAttributeMap getAttributeMap() {
		return attributeMap;
	}

	/** @return the data a plug-in (named by one of its classes) stored in the scene under the key, null if none */
	@SuppressWarnings("unchecked")
	public <T> T getData(Class<?> owner, String key) {
		return (T) data.get(owner.getName() + '/' + key);
	}

	/** Stores data of a plug-in (named by one of its classes) in the scene under the key. */
	public void putData(Class<?> owner, String key, Object value) {
		data.put(owner.getName() + '/' + key, value);
	}

	/** @return the scene's preference store of the given name (kept while the scene is open). */
	public IPreferenceStore getStore(String storeName) {
		return stores.computeIfAbsent(storeName, n -> new PreferenceStore());
	}

	public CESelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	/** @return the layer tree (groups) of the scene */
	public static synchronized CEModelTreeAdapter getCEModelTreeAdapter(CEModel model) {
		if (model.treeAdapter == null)
			model.treeAdapter = new CEModelTreeAdapter(model);
		return model.treeAdapter;
	}

	@Override
	public String toString() {
		return name;
	}
}
