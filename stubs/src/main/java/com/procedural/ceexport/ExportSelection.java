/* Stand-in for CityEngine's com.procedural.ceexport.ExportSelection (host API, not published): the scene objects an
 * export runs on. */
package com.procedural.ceexport;

import java.util.ArrayList;
import java.util.Collection;

public class ExportSelection extends ArrayList<IExportable> {
	private static final long serialVersionUID = 1L;

	public ExportSelection(Collection<IExportable> objects) {
		super(objects);
	}
}
