/* Stand-in for CityEngine's com.procedural.lang.cga.CEProjectFolders (host API, not published): the standard folders
 * of the project of a scene editor. */
package com.procedural.lang.cga;

import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.cityengine.version.CEFolder;

import java.io.File;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;

public class CEProjectFolders {
	/** @return the folder of the editor's project (created on disk if asked to) */
	public static IContainer getContainer(CEFolder folder, IEditorPart editor, boolean create) {
		return folder.getFolder(((CEModelEditor) editor).getFile().getProject(), create);
	}

	/** @return the location on disk of the folder of the editor's project */
	public static File getFSFolder(CEFolder folder, IEditorPart editor, boolean create) {
		return WorkspaceResources.toFile(getContainer(folder, editor, create));
	}

	/** @return the subfolder name of the project's folder if it exists (or is created), else the folder itself */
	public static IContainer resolveContainer(CEFolder folder, IEditorPart editor, String name, boolean create) {
		IContainer container = getContainer(folder, editor, create);
		IFolder sub = container.getFolder(new Path(name));
		if (create)
			WorkspaceResources.toFile(sub).mkdirs();
		return sub.exists() ? sub : container;
	}
}
