/* Stand-in for CityEngine's com.procedural.cityengine.version.CEFolder (host API, not published): the standard
 * folders of a CityEngine project. */
package com.procedural.cityengine.version;

import com.procedural.ceui.editors.CEModelEditor;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public enum CEFolder {
	DATA("data"), MODELS("models");

	private final String folderName;

	CEFolder(String folderName) {
		this.folderName = folderName;
	}

	/** @return this folder of the project (created on disk if asked to), null if there is no project */
	public IFolder getFolder(IProject project, boolean create) {
		if (project == null)
			return null;
		IFolder folder = project.getFolder(new Path(folderName));
		if (create)
			WorkspaceResources.toFile(folder).mkdirs();
		return folder;
	}

	/** @return the project of the open scene, null if no scene is open */
	public static IProject getCurrentProject() {
		CEModelEditor editor = CEModelEditor.getCurrentCEEditor();
		return editor == null ? null : editor.getFile().getProject();
	}
}
