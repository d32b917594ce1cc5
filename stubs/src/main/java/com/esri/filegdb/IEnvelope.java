/* Stand-in for the FileGDB API's com.esri.filegdb.IEnvelope (Esri's API, not published): an axis-aligned box. */
package com.esri.filegdb;

public interface IEnvelope {

	void set(double xMin, double yMin, double xMax, double yMax, double zMin, double zMax);

	double xMin();

	double yMin();

	double xMax();

	double yMax();

	double zMin();

	double zMax();
}
