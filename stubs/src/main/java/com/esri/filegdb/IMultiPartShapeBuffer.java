/* Stand-in for the FileGDB API's com.esri.filegdb.IMultiPartShapeBuffer (Esri's API, not published): a shape of parts (polyline, polygon, multipatch). */
package com.esri.filegdb;

public interface IMultiPartShapeBuffer extends IShapeBuffer {

	/** x and y of all points. */
	double[] getPoints();

	/** Index of the first point of each part. */
	int[] getParts();

	/** Z of all points, null without Zs. */
	double[] getZs();

	void setPoints(double[] xy);

	void setParts(int[] parts);

	void setZs(double[] zs);

	/** Writes the bounding box (and Z range) of the points into the buffer. */
	void calculateExtent();
}
