/* Stand-in for the FileGDB API's com.esri.filegdb.GeodatabaseException (Esri's API, not published): any failure of the geodatabase. */
package com.esri.filegdb;

public class GeodatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeodatabaseException(String message) {
		super(message);
	}
}
