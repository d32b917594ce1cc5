/* Stand-in for CityEngine's com.procedural.cga.CGAUtilities (host API, not published). */
package com.procedural.cga;

import com.procedural.ceui.editors.CEModelEditor;

import org.eclipse.ui.IEditorPart;

public class CGAUtilities {
	/** @return the editor of the open scene, null if none is open (this host has no other editors to look through) */
	public static IEditorPart getActiveCEEditor(boolean lastActive) {
		return CEModelEditor.getCurrentCEEditor();
	}
}
