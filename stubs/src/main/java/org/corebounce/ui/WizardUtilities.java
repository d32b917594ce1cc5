/* Stand-in for CityEngine's org.corebounce.ui.WizardUtilities (host API, not published): the rows of a wizard page
 * in a 3-column grid (label, field spanning the rest or field and button) and the page status. */
package org.corebounce.ui;

import org.corebounce.ui.EnumToolBar.EnumProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WizardUtilities {
	/** A combo that offers the constants of an enum. */
	public interface EnumCombo<T extends Enum<?>> {
		void setSelected(T value);

		T getSelected();
	}

	/** A row of a label and a text field. */
	public static void setupWizardRow(Composite parent, String label, Managed<Text> text, ModifyListener listener) {
		text.set(newText(parent, label, 2, listener));
	}

	/** A row of a label, a text field and a push button (e.g. "Browse..."). */
	public static void setupWizardRow(Composite parent, String label, Managed<Text> text, ModifyListener listener,
			Managed<Button> button, String buttonText, SelectionListener buttonListener) {
		text.set(newText(parent, label, 1, listener));
		Button b = new Button(parent, SWT.PUSH);
		b.setText(buttonText);
		b.addSelectionListener(buttonListener);
		button.set(b);
	}

	/** A row of a label and a read-only combo with the given items. */
	public static void setupWizardComboRow(Composite parent, String label, Managed<Combo> combo, ModifyListener listener,
			String[] items) {
		new Label(parent, SWT.NONE).setText(label);
		Combo c = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		c.setItems(items);
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		c.addModifyListener(listener);
		combo.set(c);
	}

	/** A row of a label and a tool bar with one radio item per enum constant. */
	public static <T extends Enum<?>> void setupEnumToolbarRow(String label, Composite parent,
			Managed<EnumToolBar<T>> toolBar, EnumProvider<T> provider, SelectionListener listener) {
		new Label(parent, SWT.NONE).setText(label);
		EnumToolBar<T> t = new EnumToolBar<>(parent, provider);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		t.addSelectionListener(listener);
		toolBar.set(t);
	}

	/** Shows the error message (null for none); the page is complete when there is none. */
	public static void updateStatus(WizardPage page, String errorMessage) {
		page.setErrorMessage(errorMessage);
		page.setPageComplete(errorMessage == null);
	}

	private static Text newText(Composite parent, String label, int span, ModifyListener listener) {
		new Label(parent, SWT.NONE).setText(label);
		Text t = new Text(parent, SWT.BORDER | SWT.SINGLE);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		t.addModifyListener(listener);
		return t;
	}
}
