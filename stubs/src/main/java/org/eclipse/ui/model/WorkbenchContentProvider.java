/* Stand-in for Eclipse's org.eclipse.ui.model.WorkbenchContentProvider (the host platform): a tree content provider
 * over the workspace; subclasses override getChildren for their own elements. */
package org.eclipse.ui.model;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeContentProvider;

public class WorkbenchContentProvider implements ITreeContentProvider {
	@Override
	public Object[] getElements(Object input) {
		return getChildren(input);
	}

	@Override
	public Object[] getChildren(Object element) {
		return element instanceof IContainer c ? c.members() : new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof IResource r ? r.getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
