/* Stand-in for CityEngine's com.procedural.ceui.wizards.LayerImportUtilities (host API, not published). */
package com.procedural.ceui.wizards;

import com.procedural.cemodel.IImportParams;

public final class LayerImportUtilities {
	private LayerImportUtilities() {
	}

	/** @return the boolean setting of that name, fallback if it is not a boolean */
	public static boolean getBoolean(IImportParams params, String key, boolean fallback) {
		return params.get(key) instanceof Boolean b ? b : fallback;
	}
}
