/* Stand-in for CityEngine's com.procedural.ceattribute.scripting.IFunctionAttributeScriptInterfaceExport (host API,
 * not published): an export that CityEngine's Python runs with the objects to export. */
package com.procedural.ceattribute.scripting;

import org.eclipse.core.commands.ExecutionException;

public interface IFunctionAttributeScriptInterfaceExport {
	/** Exports the objects; with popupSettings the export's wizard is opened instead. */
	void export(Object objects, boolean popupSettings) throws ExecutionException;
}
