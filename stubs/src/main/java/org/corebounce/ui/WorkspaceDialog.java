/* Part of the stand-ins for CityEngine's WorkspaceContainerDialog and WorkspaceFileDialog (host API, not published):
 * a tree of the workspace and the workspace path picked in it, which may be typed in when new names are allowed. */
package org.corebounce.ui;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;

abstract class WorkspaceDialog extends Dialog {
	private final IWorkspaceRoot root;
	private final IResource initial;
	private final boolean allowNewNames;
	private final String message;
	protected Text pathText;
	private IPath result;

	WorkspaceDialog(Shell shell, IWorkspaceRoot root, IResource initial, boolean allowNewNames, String message) {
		super(shell);
		this.root = root;
		this.initial = initial;
		this.allowNewNames = allowNewNames;
		this.message = message;
	}

	/** @return true if the tree shows the element */
	abstract boolean shows(IResource resource);

	/** @return the path the text shows when the resource is picked in the tree */
	abstract String pathFor(IResource picked);

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(message);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.WRAP).setText(message);
		TreeViewer tree = new TreeViewer(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 400;
		data.heightHint = 300;
		tree.getTree().setLayoutData(data);
		tree.setContentProvider(new WorkbenchContentProvider());
		tree.setLabelProvider(LabelProvider.createTextProvider(e -> ((IResource) e).getName()));
		tree.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return shows((IResource) element);
			}
		});
		tree.setInput(root);
		pathText = new Text(area, SWT.BORDER | SWT.SINGLE);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		pathText.setEditable(allowNewNames);
		tree.addSelectionChangedListener(e -> {
			Object picked = e.getStructuredSelection().getFirstElement();
			if (picked != null)
				pathText.setText(pathFor((IResource) picked));
		});
		if (initial != null) {
			pathText.setText(initial.getFullPath().toString());
			tree.setSelection(new StructuredSelection(initial.exists() ? initial : initial.getParent()), true);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		result = new Path(pathText.getText()).makeAbsolute();
		super.okPressed();
	}

	/** @return the workspace path picked, null if the dialog was cancelled */
	IPath result() {
		return result;
	}
}
