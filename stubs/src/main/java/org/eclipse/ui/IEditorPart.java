/* Stand-in for Eclipse's org.eclipse.ui.IEditorPart (the host platform): an open editor, here a scene editor
 * (com.procedural.ceui.editors.CEModelEditor). */
package org.eclipse.ui;

/**
 * Unlike Eclipse's IEditorPart, this declares no methods, such as getEditorInput.
 */
public interface IEditorPart {
}
