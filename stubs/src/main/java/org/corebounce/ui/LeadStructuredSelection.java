/* Stand-in for CityEngine's org.corebounce.ui.LeadStructuredSelection (host API, not published): a structured
 * selection over a collection of scene objects; the first one is the lead. */
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.StructuredSelection;

public class LeadStructuredSelection extends StructuredSelection {
	public LeadStructuredSelection(Collection<?> objects) {
		super(new ArrayList<>(objects));
	}
}
