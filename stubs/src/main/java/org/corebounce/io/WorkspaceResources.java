/* Stand-in for CityEngine's org.corebounce.io.WorkspaceResources (host API, not published), together with the
 * workspace of the host platform (org.eclipse.core.resources) behind it: the workspace is a folder on disk that the
 * host sets with setWorkspaceFolder; its subfolders are the projects. Resources are handles read from disk each time. */
package org.corebounce.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class WorkspaceResources {
	private static File workspaceFolder;

	/** Sets the folder on disk that is the workspace (the host does this once at start). */
	public static void setWorkspaceFolder(File folder) {
		workspaceFolder = folder.getAbsoluteFile();
	}

	public static IWorkspaceRoot getWorkspaceRoot() {
		if (workspaceFolder == null)
			throw new IllegalStateException("No workspace folder set");
		return new Root();
	}

	/** @return the location of the resource on disk */
	public static File toFile(IResource resource) {
		return resource.getLocation().toFile();
	}

	/** Makes changes made on disk known to the workspace: nothing to do, resources read the disk each time. */
	public static void refresh(IResource resource, Exec exec) {
	}

	/**
	 * @param path a workspace path, e.g. /project/data/file.png
	 * @return the root, project, an existing folder or else a file at that path; null if mustExist and it does not
	 */
	public static IResource toIResource(String path, boolean mustExist) {
		IPath p = workspacePath(path);
		IResource r = p.segmentCount() < 2 || new Root().getFolder(p).exists() ? container(p) : new WsFile(p);
		return mustExist && !r.exists() ? null : r;
	}

	/** @return the file at a workspace path; null if the path cannot hold a file or mustExist and it does not exist */
	public static IFile toIFile(String path, boolean mustExist) {
		IPath p = workspacePath(path);
		return p.segmentCount() < 2 || mustExist && !new WsFile(p).exists() ? null : new WsFile(p);
	}

	/** @return the folder at a workspace path; null if the path cannot hold a folder or mustExist and it does not exist */
	public static IFolder toIFolder(String path, boolean mustExist) {
		IPath p = workspacePath(path);
		return p.segmentCount() < 2 || mustExist && !new Folder(p).exists() ? null : new Folder(p);
	}

	/** @return the workspace files at a location on disk: none if it is outside of every project, else one */
	public static IFile[] toIFile(File file) {
		java.nio.file.Path root = workspaceFolder.toPath().normalize();
		java.nio.file.Path f = file.getAbsoluteFile().toPath().normalize();
		if (!f.startsWith(root) || root.relativize(f).getNameCount() < 2)
			return new IFile[0];
		return new IFile[] { new WsFile(Path.ROOT.append(root.relativize(f).toString())) };
	}

	private static IPath workspacePath(String path) {
		return new Path(path).makeAbsolute();
	}

	private static IContainer container(IPath path) {
		return switch (path.segmentCount()) {
			case 0 -> new Root();
			case 1 -> new Project(path);
			default -> new Folder(path);
		};
	}

	private abstract static class Resource implements IResource {
		final IPath path;

		Resource(IPath path) {
			this.path = path;
		}

		File file() {
			return new File(workspaceFolder, path.toOSString());
		}

		@Override
		public IPath getLocation() {
			return Path.fromOSString(file().getPath());
		}

		@Override
		public IPath getFullPath() {
			return path;
		}

		@Override
		public IPath getProjectRelativePath() {
			return path.removeFirstSegments(1);
		}

		@Override
		public String getName() {
			return path.segmentCount() == 0 ? "" : path.lastSegment();
		}

		@Override
		public String getFileExtension() {
			return path.getFileExtension();
		}

		@Override
		public IContainer getParent() {
			return path.segmentCount() == 0 ? null : container(path.removeLastSegments(1));
		}

		@Override
		public IProject getProject() {
			return path.segmentCount() == 0 ? null : new Project(path.uptoSegment(1));
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == getClass() && path.equals(((Resource) o).path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		@Override
		public String toString() {
			return path.toString();
		}
	}

	private static class WsFile extends Resource implements IFile {
		WsFile(IPath path) {
			super(path);
		}

		@Override
		public boolean exists() {
			return file().isFile();
		}
	}

	private static class Container extends Resource implements IContainer {
		Container(IPath path) {
			super(path);
		}

		@Override
		public boolean exists() {
			return file().isDirectory();
		}

		@Override
		public IFile getFile(IPath p) {
			return new WsFile(path.append(p));
		}

		@Override
		public IFolder getFolder(IPath p) {
			return new Folder(path.append(p));
		}

		@Override
		public IResource[] members() {
			File[] children = file().listFiles();
			List<IResource> members = new ArrayList<>();
			if (children != null) {
				Arrays.sort(children);
				for (File c : children)
					if (c.isDirectory())
						members.add(container(path.append(c.getName())));
					else if (path.segmentCount() > 0)
						members.add(new WsFile(path.append(c.getName())));
			}
			return members.toArray(new IResource[0]);
		}
	}

	private static class Folder extends Container implements IFolder {
		Folder(IPath path) {
			super(path);
		}

		@Override
		public void create(int updateFlags, boolean force, IProgressMonitor monitor) throws CoreException {
			if (!file().mkdir())
				throw new CoreException(Status.error("Cannot create the folder " + file()));
		}
	}

	private static class Project extends Container implements IProject {
		Project(IPath path) {
			super(path);
		}
	}

	private static class Root extends Container implements IWorkspaceRoot {
		Root() {
			super(Path.ROOT);
		}

		@Override
		public IProject getProject(String name) {
			return new Project(Path.ROOT.append(name));
		}
	}
}
