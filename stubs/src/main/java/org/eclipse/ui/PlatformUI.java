/* Stand-in for Eclipse's org.eclipse.ui.PlatformUI (the host platform): access to the one workbench. */
package org.eclipse.ui;

public final class PlatformUI {
	private static final IWorkbench WORKBENCH = new IWorkbench() {
	};

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
