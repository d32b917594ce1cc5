/* Stand-in for the FileGDB API's com.esri.filegdb.ISpatialReferenceInfo (Esri's API, not published): a spatial reference as ESRI WKT and WKID. */
package com.esri.filegdb;

public interface ISpatialReferenceInfo {

	/** ESRI WKT, empty if unknown. */
	String getSRText();

	/** WKID (EPSG code), 0 if unknown. */
	int getAuthSRID();
}
