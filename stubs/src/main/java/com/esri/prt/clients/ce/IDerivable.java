/* Stand-in for CityEngine's com.esri.prt.clients.ce.IDerivable (procedural runtime client API, not published): a scene
 * object that models are generated on, such as a shape. */
package com.esri.prt.clients.ce;

import com.procedural.ceexport.IExportable;

import org.corebounce.lib3d2.C3DBoundingBox;

public interface IDerivable extends IAttributeObject, IExportable {
	/** @return the scene object this derivable belongs to (a com.procedural.cemodel.AbstractDerivableSource) */
	Object getDerivableSource();

	/** @return the extent in render coordinates */
	C3DBoundingBox getBoundingBox();

	/** @return the initial shape's vertices, x, y, z in render coordinates */
	double[] getVertices();

	/** @return the number of vertices of each face of the initial shape */
	int[] getFaceCounts();

	/** @return the vertex indices of the faces, one face after the other */
	int[] getFaceIndices();
}
