/* Stand-in for Eclipse's org.eclipse.ui.IWorkbench (the host platform, only in CityEngine's OSGi runtime):
 * the workbench handed to wizards; the callers ask nothing of it. */
package org.eclipse.ui;

/**
 * Unlike Eclipse's IWorkbench, this declares no methods, such as getDisplay.
 */
public interface IWorkbench {
}
