/* Stand-in for CityEngine's org.corebounce.ui.WorkspaceFileDialog (host API, not published): picks a file of the
 * workspace with one of the given extensions, or names a new one. */
package org.corebounce.ui;

import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Shell;

public class WorkspaceFileDialog extends WorkspaceDialog {
	private final String[] extensions;

	/**
	 * @param style SWT.SAVE (the only use): the file name may be new
	 * @param initial the file shown first, may be null
	 * @param extensions the extensions (without dot) of the files shown
	 */
	public WorkspaceFileDialog(Shell shell, int style, String title, IWorkspaceRoot root, IResource initial,
			String[] extensions) {
		super(shell, root, initial, true, title);
		this.extensions = extensions;
	}

	/** @return the workspace path of the file, null if the dialog was cancelled */
	public IPath getResult() {
		return result();
	}

	@Override
	boolean shows(IResource resource) {
		return resource instanceof IContainer || Arrays.asList(extensions).contains(resource.getFileExtension());
	}

	@Override
	String pathFor(IResource picked) {
		if (!(picked instanceof IContainer))
			return picked.getFullPath().toString();
		String name = new Path(pathText.getText()).lastSegment();
		return picked.getFullPath().append(name == null ? "" : name).toString();
	}
}
