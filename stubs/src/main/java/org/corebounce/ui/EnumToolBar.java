/* Stand-in for CityEngine's org.corebounce.ui.EnumToolBar (host API, not published): a tool bar with one radio item
 * per constant of an enum, labelled and enabled as its provider says; items are addressed by ordinal. */
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class EnumToolBar<T extends Enum<?>> extends Composite {
	/** Says what the tool bar shows for each constant; the tool bar disposes the images it gets. */
	public interface EnumProvider<T> {
		T[] getValues();

		Image getImage(T value);

		String getLabel(T value);

		boolean isEnabled(T value);
	}

	private final ToolBar toolBar;

	public EnumToolBar(Composite parent, EnumProvider<T> provider) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		toolBar = new ToolBar(this, SWT.FLAT);
		for (T value : provider.getValues()) {
			ToolItem item = new ToolItem(toolBar, SWT.RADIO);
			Image image = provider.getImage(value);
			item.setImage(image);
			item.setText(provider.getLabel(value));
			item.setEnabled(provider.isEnabled(value));
			item.addDisposeListener(e -> image.dispose());
		}
	}

	/** Adds a listener told when the user picks an item. */
	public void addSelectionListener(SelectionListener listener) {
		for (ToolItem item : toolBar.getItems())
			item.addSelectionListener(listener);
	}

	/** @return the ordinal of the selected item, -1 if none is selected */
	public int getSelected() {
		ToolItem[] items = toolBar.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].getSelection())
				return i;
		return -1;
	}

	public void setSelected(int ordinal) {
		ToolItem[] items = toolBar.getItems();
		for (int i = 0; i < items.length; i++)
			items[i].setSelection(i == ordinal);
	}

	public void setEnabled(int ordinal, boolean enabled) {
		toolBar.getItem(ordinal).setEnabled(enabled);
	}
}
