/* Stand-in for Eclipse's org.eclipse.core.resources.IFile (the host platform): a file of the workspace. */
package org.eclipse.core.resources;

/**
 * Unlike Eclipse's IFile, this declares no methods, such as getContents.
 */
public interface IFile extends IResource {
}
