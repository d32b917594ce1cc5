/* Stand-in for CityEngine's org.corebounce.ui.FileSaveDialogs (host API, not published): questions before saving. */
package org.corebounce.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class FileSaveDialogs {
	/** Asks whether the given existing files may be replaced. @return true if the user agrees */
	public static boolean replaceDialog(Shell shell, String... files) {
		String which = files.length == 1 ? "The file '" + files[0] + "' already exists."
				: "These files already exist:\n" + String.join("\n", files);
		return MessageDialog.openQuestion(shell, "Replace", which + "\nDo you want to replace " + (files.length == 1 ? "it?" : "them?"));
	}
}
