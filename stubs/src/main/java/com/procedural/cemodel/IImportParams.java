/* Stand-in for CityEngine's com.procedural.cemodel.IImportParams (host API, not published): the settings of an import,
 * by name (see com.procedural.ceui.wizards.CEImportParams). */
package com.procedural.cemodel;

public interface IImportParams {
	/** @return the setting of that name, null if there is none */
	Object get(Object key);
}
