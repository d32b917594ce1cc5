/* Stand-in for the procedural runtime's com.esri.lang.cga.CGABackendInfo (CityEngine's CGA engine, not published):
 * the value types of CGA attributes. */
package com.esri.lang.cga;

public class CGABackendInfo {
	/** The types of CGA attribute values (and of the elements of array attributes). */
	public enum SimpleType {
		FLOAT, BOOL, STR
	}

	/** The types of CGA values. */
	public enum Type {
		FLOAT, BOOL, STR
	}
}
