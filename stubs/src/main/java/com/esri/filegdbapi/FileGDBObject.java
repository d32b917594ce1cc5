/* Stand-in for the FileGDB API's com.esri.filegdbapi.FileGDBObject (Esri's API, not published): only its class is used, as the key of FileGDB data kept in a scene. */
package com.esri.filegdbapi;

public final class FileGDBObject {

	private FileGDBObject() {
	}
}
