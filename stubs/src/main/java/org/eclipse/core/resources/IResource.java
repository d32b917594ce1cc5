/* Stand-in for Eclipse's org.eclipse.core.resources.IResource (the host platform, only in CityEngine's OSGi runtime):
 * a file, folder, project or the root of the workspace folder on disk (see org.corebounce.io.WorkspaceResources). */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/**
 * Eclipse's IResource also has delete, refreshLocal and more flags than NONE; this stub declares
 * only these.
 */
public interface IResource {
	/** Update flag: none. */
	int NONE = 0;

	boolean exists();

	/** @return the absolute location on disk */
	IPath getLocation();

	/** @return the path in the workspace, e.g. /project/data/file.png */
	IPath getFullPath();

	/** @return the path below the project, e.g. data/file.png */
	IPath getProjectRelativePath();

	/** @return the last segment of the full path, "" for the root */
	String getName();

	/** @return the extension of the name without the dot, null if none */
	String getFileExtension();

	/** @return the container holding this resource, null for the root */
	IContainer getParent();

	/** @return the project holding this resource (itself for a project), null for the root */
	IProject getProject();
}
