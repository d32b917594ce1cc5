/* Stand-in for Eclipse's org.eclipse.core.resources.IProject (the host platform): a top folder of the workspace. */
package org.eclipse.core.resources;

/**
 * Unlike Eclipse's IProject, this declares no methods, such as open.
 */
public interface IProject extends IContainer {
}
