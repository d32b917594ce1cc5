/* Stand-in for the FileGDB API's com.esri.filegdb.IMultiPatchShapeBuffer (Esri's API, not published): the part types of multipatches. */
package com.esri.filegdb;

public interface IMultiPatchShapeBuffer {

	/** Multipatch part types; the ordinal is the code in the shape buffer. */
	enum PartType {
		triangleStrip, triangleFan, outerRing, innerRing, firstRing, ring, triangles
	}
}
