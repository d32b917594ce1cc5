/* Stand-in for CityEngine's com.esri.prt.clients.ce.IDerivable (procedural runtime client API, not published): a scene
 * object that models are generated on, such as a shape. */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DBoundingBox;

public interface IDerivable extends IAttributeObject {
	/** @return the scene object this derivable belongs to (a com.procedural.cemodel.AbstractDerivableSource) */
	Object getDerivableSource();

	/** @return the extent in render coordinates */
	C3DBoundingBox getBoundingBox();
}
