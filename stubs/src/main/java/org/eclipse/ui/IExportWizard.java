/* Stand-in for Eclipse's org.eclipse.ui.IExportWizard (the host platform): a wizard the export menu starts. */
package org.eclipse.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;

public interface IExportWizard extends IWizard {
	/** Called before the wizard's pages are added, with the objects selected in the scene. */
	void init(IWorkbench workbench, IStructuredSelection selection);
}
