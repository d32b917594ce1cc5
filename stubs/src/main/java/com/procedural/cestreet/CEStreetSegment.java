/* Stand-in for CityEngine's com.procedural.cestreet.CEStreetSegment (host API, not published): a street between two
 * nodes of a street graph. */
package com.procedural.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.ceexport.IExportable;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;

public class CEStreetSegment implements ICELayerObject, IAttributeObject, IExportable {
	private CEStreetNode start, end;
	CEStreetLayer layer;

	public CEStreetSegment(CEModel model, CEStreetNode start, CEStreetNode end) {
		this.start = start;
		this.end = end;
	}

	public CEStreetNode getNode0() {
		return start;
	}

	public CEStreetNode getNode1() {
		return end;
	}

	/** @return the street layer holding the segment, null if none does */
	public CEStreetLayer getLayer() {
		return layer;
	}

	/** Connects the segment to other nodes. */
	public void setNodes(CEStreetNode start, CEStreetNode end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return start + " - " + end;
	}
}
