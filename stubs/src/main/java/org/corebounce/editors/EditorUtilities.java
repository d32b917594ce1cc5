/* Stand-in for CityEngine's org.corebounce.editors.EditorUtilities (host API, not published). */
package org.corebounce.editors;

import com.procedural.ceui.editors.CEModelEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;

public class EditorUtilities {
	/** @return the file the editor edits */
	public static IFile getResource(IEditorPart editor) {
		return ((CEModelEditor) editor).getFile();
	}
}
