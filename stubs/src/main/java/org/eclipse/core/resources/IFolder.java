/* Stand-in for Eclipse's org.eclipse.core.resources.IFolder (the host platform): a folder inside a project. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Eclipse's IFolder also has delete; this stub declares only create.
 */
public interface IFolder extends IContainer {
	/** Creates this folder on disk; its parent must exist and it must not. */
	void create(int updateFlags, boolean force, IProgressMonitor monitor) throws CoreException;
}
