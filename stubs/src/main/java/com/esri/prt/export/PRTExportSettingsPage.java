/* Stand-in for CityEngine's com.esri.prt.export.PRTExportSettingsPage (procedural runtime export, not published): the
 * export wizard's page of the encoder options; it shows what validation of the options finds. */
package com.esri.prt.export;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PRTExportSettingsPage extends WizardPage {
	public PRTExportSettingsPage() {
		super("prtExportSettings");
	}

	@Override
	public void createControl(Composite parent) {
		setControl(new Composite(parent, SWT.NONE));
	}
}
