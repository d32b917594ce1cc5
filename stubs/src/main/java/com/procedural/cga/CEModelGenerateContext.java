/* Stand-in for CityEngine's com.procedural.cga.CEModelGenerateContext (host API, not published): what a generation
 * runs on: the scene and the derivables (shapes) whose models are generated. */
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEModel;

import java.util.List;

public class CEModelGenerateContext {
	private final CEModel model;
	private final List<IDerivable> derivables;

	public CEModelGenerateContext(CEModel model, List<IDerivable> derivables) {
		this.model = model;
		this.derivables = derivables;
	}

	public CEModel getModel() {
		return model;
	}

	public List<IDerivable> getDerivables() {
		return derivables;
	}
}
