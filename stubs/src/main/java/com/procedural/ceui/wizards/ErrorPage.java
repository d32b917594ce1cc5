/* Stand-in for CityEngine's com.procedural.ceui.wizards.ErrorPage (host API, not published): the only page of a
 * wizard that cannot run; it shows why and is never complete, so the wizard cannot finish. */
package com.procedural.ceui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ErrorPage extends WizardPage {
	private final String message;

	public ErrorPage(String message) {
		super("error", "Error", null);
		this.message = message;
		setErrorMessage(message);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(message);
		setControl(label);
	}
}
