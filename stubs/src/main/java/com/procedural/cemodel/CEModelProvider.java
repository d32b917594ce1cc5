/* Stand-in for CityEngine's com.procedural.cemodel.CEModelProvider (host API, not published): knows the open scene. */
package com.procedural.cemodel;

public class CEModelProvider {
	private static final CEModelProvider DEFAULT = new CEModelProvider();

	private CEModel currentModel;

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	/** @return the scene of the active editor, or null when no scene is open. */
	public CEModel getCurrentModel() {
		return currentModel;
	}

	/** Called by the host when a scene is opened (null when it is closed). */
	public void setCurrentModel(CEModel model) {
		currentModel = model;
	}
}
