/* Stand-in for the FileGDB API's com.esri.filegdb.FileGDB (Esri's API, not published): lists the data access drivers. */
package com.esri.filegdb;

import com.esri.filegdbapi.Driver;

import java.util.List;

public final class FileGDB {

	private static final List<IGeodatabaseDriver> DRIVERS = List.of(new Driver());

	private FileGDB() {
	}

	/** The available drivers; the only one is the text format driver {@link Driver}. */
	public static List<IGeodatabaseDriver> getDrivers() {
		return DRIVERS;
	}
}
