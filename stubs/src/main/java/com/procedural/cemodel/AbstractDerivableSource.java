/* Stand-in for CityEngine's com.procedural.cemodel.AbstractDerivableSource (host API, not published): a scene object of
 * a layer from which derivables (e.g. shapes) come. */
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IDerivable;

public abstract class AbstractDerivableSource {
	/** @return the layer holding this object */
	public abstract CELayer getLayer();

	/** @param create whether derivables not made yet are made first */
	public abstract IDerivable[] getDerivables(boolean create);
}
