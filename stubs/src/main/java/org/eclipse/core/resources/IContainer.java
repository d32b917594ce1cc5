/* Stand-in for Eclipse's org.eclipse.core.resources.IContainer (the host platform): a resource holding others. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IContainer extends IResource {
	/** @return the file at the given path below this container (it need not exist) */
	IFile getFile(IPath path);

	/** @return the folder at the given path below this container (it need not exist) */
	IFolder getFolder(IPath path);

	/** @return the existing files and folders directly in this container, sorted by name */
	IResource[] members();
}
