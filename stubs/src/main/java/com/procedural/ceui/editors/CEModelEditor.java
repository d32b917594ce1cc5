/* Stand-in for CityEngine's com.procedural.ceui.editors.CEModelEditor (host API, not published): the editor of the
 * open scene. The host opens a scene with open(sceneFile, model); the last one opened is the current editor. */
package com.procedural.ceui.editors;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;

public class CEModelEditor implements IEditorPart {
	private static volatile CEModelEditor current;

	private final IFile sceneFile;

	private CEModelEditor(IFile sceneFile) {
		this.sceneFile = sceneFile;
	}

	/** Opens the scene stored in sceneFile (e.g. /project/scenes/MyScene.cej): its editor and model become current. */
	public static CEModelEditor open(IFile sceneFile, CEModel model) {
		current = new CEModelEditor(sceneFile);
		CEModelProvider.getDefault().setCurrentModel(model);
		return current;
	}

	/** @return the editor of the open scene, null if none is open */
	public static CEModelEditor getCurrentCEEditor() {
		return current;
	}

	/** @return the scene file */
	public IFile getFile() {
		return sceneFile;
	}

	/** @return the scene file's name, e.g. "MyScene.cej" */
	@Override
	public String toString() {
		return sceneFile.getName();
	}
}
