/* Stand-in for the FileGDB API's com.esri.filegdb.IEnumRows (Esri's API, not published): the rows a search found. */
package com.esri.filegdb;

import java.util.List;

public interface IEnumRows {

	/** The next row, or null after the last. */
	IRow next() throws GeodatabaseException;

	List<IFieldDef> getFields() throws GeodatabaseException;

	void close();
}
