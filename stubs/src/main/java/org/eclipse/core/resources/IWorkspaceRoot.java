/* Stand-in for Eclipse's org.eclipse.core.resources.IWorkspaceRoot (the host platform): the workspace folder. */
package org.eclipse.core.resources;

/**
 * Eclipse's IWorkspaceRoot also has getProjects; this stub does not.
 */
public interface IWorkspaceRoot extends IContainer {
	/** @return the project of the given name (it need not exist) */
	IProject getProject(String name);
}
