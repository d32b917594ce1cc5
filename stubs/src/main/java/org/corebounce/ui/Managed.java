/* Stand-in for CityEngine's org.corebounce.ui.Managed (host API, not published): holds a page's widget or viewer,
 * which exists only once the page's controls are created, and passes listeners on to it. */
package org.corebounce.ui;

import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class Managed<T> {
	private T value;

	public void set(T value) {
		this.value = value;
	}

	/** @return the widget or viewer, null before it is set or after disposeManaged */
	public T get() {
		return value;
	}

	/** For a managed button. */
	public void addSelectionListener(SelectionListener listener) {
		((Button) value).addSelectionListener(listener);
	}

	/** For a managed text. */
	public void addVerifyListener(VerifyListener listener) {
		((Text) value).addVerifyListener(listener);
	}

	/** For a managed checkbox viewer. */
	public void addCheckStateListener(ICheckStateListener listener) {
		((ICheckable) value).addCheckStateListener(listener);
	}

	/** Disposes the widget (a viewer's control) and forgets it. */
	public void disposeManaged() {
		if (!isDisposed())
			widget().dispose();
		value = null;
	}

	/** @return true if there is no widget or it is disposed */
	public boolean isDisposed() {
		return value == null || widget().isDisposed();
	}

	private Widget widget() {
		return value instanceof Viewer v ? v.getControl() : (Widget) value;
	}
}
