/* Stand-in for CityEngine's com.procedural.cemodel.CESelectionProvider (host API, not published): the selection of
 * scene objects (layers, shapes, ...) in a scene. */
package com.procedural.cemodel;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class CESelectionProvider {
	private IStructuredSelection selection = StructuredSelection.EMPTY;

	public IStructuredSelection getSelection() {
		return selection;
	}

	/** Called by the host when the user selects. */
	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}
}
