/* Stand-in for CityEngine's org.corebounce.ui.WorkspaceContainerDialog (host API, not published): picks a folder of
 * the workspace, or names a new one when allowed. */
package org.corebounce.ui;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.swt.widgets.Shell;

public class WorkspaceContainerDialog extends WorkspaceDialog {
	/**
	 * @param initial the container selected first, may be null
	 * @param allowNewContainerName true to let the user type the path of a container that does not exist yet
	 */
	public WorkspaceContainerDialog(Shell shell, IWorkspaceRoot root, IContainer initial, boolean allowNewContainerName,
			String message) {
		super(shell, root, initial, allowNewContainerName, message);
	}

	/** @return the workspace path (an IPath) of the container picked, null if the dialog was cancelled */
	public Object getSingleResult() {
		return result();
	}

	@Override
	boolean shows(IResource resource) {
		return resource instanceof IContainer;
	}

	@Override
	String pathFor(IResource picked) {
		return picked.getFullPath().toString();
	}
}
