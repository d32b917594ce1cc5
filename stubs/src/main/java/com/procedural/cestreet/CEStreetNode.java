/* Stand-in for CityEngine's com.procedural.cestreet.CEStreetNode (host API, not published): a node of a street graph at
 * a position in render coordinates. */
package com.procedural.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;

public class CEStreetNode implements ICELayerObject, IAttributeObject {
	final float x, y, z;
	private String label;

	public CEStreetNode(CEModel model, float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** @return x, y, z in render coordinates */
	public double[] getPosition() {
		return new double[] { x, y, z };
	}

	/** @return whether the node lies within the horizontal and vertical distances of this one */
	public boolean isNear(CEStreetNode n, double horizontal, double vertical) {
		return Math.hypot(n.x - x, n.z - z) <= horizontal && Math.abs(n.y - y) <= vertical;
	}

	@Override
	public String toString() {
		return label + " (" + x + ", " + y + ", " + z + ")";
	}
}
