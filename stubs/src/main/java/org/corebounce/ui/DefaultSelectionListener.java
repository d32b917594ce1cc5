/* Stand-in for CityEngine's org.corebounce.ui.DefaultSelectionListener (host API, not published): a selection
 * listener whose default selection (e.g. Enter) does the same as a selection. */
package org.corebounce.ui;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public abstract class DefaultSelectionListener implements SelectionListener {
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
