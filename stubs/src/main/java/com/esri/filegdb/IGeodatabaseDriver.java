/* Stand-in for the FileGDB API's com.esri.filegdb.IGeodatabaseDriver (Esri's API, not published): opens, creates and closes geodatabases. */
package com.esri.filegdb;

import java.io.File;

public interface IGeodatabaseDriver {

	/** Opens the .gdb folder; only a geodatabase opened for writing accepts new tables, fields and rows. */
	IGeodatabase openGeodatabase(File gdb, boolean forWriting) throws GeodatabaseException;

	/** Creates a new, empty .gdb folder and opens it for writing. */
	IGeodatabase createGeodatabase(File gdb) throws GeodatabaseException;

	/** Closes the geodatabase and all tables still open in it. */
	void closeGeodatabase(IGeodatabase database) throws GeodatabaseException;
}
