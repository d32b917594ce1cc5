/* Stand-in for the FileGDB API's com.esri.filegdb.IPointShapeBuffer (Esri's API, not published): a point shape. */
package com.esri.filegdb;

public interface IPointShapeBuffer extends IShapeBuffer {

	/** x and y. */
	double[] getPoint();

	double getZ();
}
