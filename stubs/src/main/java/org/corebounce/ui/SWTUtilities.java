/* Stand-in for CityEngine's org.corebounce.ui.SWTUtilities (host API, not published): SWT helpers. */
package org.corebounce.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

public class SWTUtilities {
	/** Reports work to the monitor; on the UI thread it also paints what is pending so the progress shows. */
	public static void workedAndRedraw(IProgressMonitor monitor, int work) {
		monitor.worked(work);
		Display display = Display.getCurrent();
		if (display != null)
			display.update();
	}
}
