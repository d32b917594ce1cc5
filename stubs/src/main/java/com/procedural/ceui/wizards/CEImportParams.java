/* Stand-in for CityEngine's com.procedural.ceui.wizards.CEImportParams (host API, not published): the settings of an
 * import by name, in the order they were put; "File" names what is imported. CityEngine's Python sees them as the
 * import's settings. A setting has a field info, whose adapter is the input field an import page shows for it (a
 * check box for a boolean; none for other values or before the page is made). */
package com.procedural.ceui.wizards;

import com.procedural.cemodel.IImportParams;
import com.procedural.coords.CoordSys;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;

public abstract class CEImportParams extends LinkedHashMap<String, Object> implements IImportParams {
	private static final long serialVersionUID = 1L;

	/** The input field of a setting. */
	public static class FieldInfo {
		private AbstractAdapter<?> adapter;

		public AbstractAdapter<?> getAdapter() {
			return adapter;
		}
	}

	private final Flags.Flag fileFlag;
	private final transient Map<String, FieldInfo> fieldInfos = new HashMap<>();

	/**
	 * @param fileFlag how "File" is chosen, e.g. FS_DIRECTORY for a folder
	 * @param valueTypes the types of the settings' values besides booleans, numbers and strings (the host stores them
	 *            with the scene's import settings; this stand-in does not store settings)
	 */
	protected CEImportParams(Flags.Flag fileFlag, Class<?>... valueTypes) {
		this.fileFlag = fileFlag;
	}

	public FieldInfo getFieldInfo(String key) {
		return fieldInfos.computeIfAbsent(key, k -> new FieldInfo());
	}

	void setAdapter(String key, AbstractAdapter<?> adapter) {
		getFieldInfo(key).adapter = adapter;
	}

	/** Whether "File" names a folder. */
	boolean isDirectory() {
		return fileFlag == Flags.Flag.FS_DIRECTORY;
	}

	/** @return the extent in world coordinates of the scene's coordinate system, and that system; null if unknown */
	public Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception {
		return compBoundingBoxAndCoordSys();
	}

	protected abstract Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() throws Exception;
}
