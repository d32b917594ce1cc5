/* Stand-in for CityEngine's com.procedural.cestreet.CEStreetSegment (host API, not published): a street between two
 * nodes of a street graph. */
package com.procedural.cestreet;

import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;

public class CEStreetSegment implements ICELayerObject, IAttributeObject {
	private CEStreetNode start, end;

	public CEStreetSegment(CEModel model, CEStreetNode start, CEStreetNode end) {
		this.start = start;
		this.end = end;
	}

	public CEStreetNode getStart() {
		return start;
	}

	public CEStreetNode getEnd() {
		return end;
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
