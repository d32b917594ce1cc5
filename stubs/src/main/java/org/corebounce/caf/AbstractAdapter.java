/* Stand-in for CityEngine's org.corebounce.caf.AbstractAdapter (host API, not published): binds a value to its input
 * controls; when the user changes the value, the registered updaters are told. */
package org.corebounce.caf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Control;

public abstract class AbstractAdapter<T> {
	private final List<IUpdater> updaters = new CopyOnWriteArrayList<>();
	private final Control[] controls;

	/** @param controls the controls showing the value, labels included */
	protected AbstractAdapter(Control... controls) {
		this.controls = controls;
	}

	public void register(IUpdater updater) {
		updaters.add(updater);
	}

	public void unregister(IUpdater updater) {
		updaters.remove(updater);
	}

	public void setEnabled(boolean enabled) {
		for (Control c : controls)
			if (!c.isDisposed())
				c.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		for (Control c : controls)
			if (!c.isDisposed())
				c.setVisible(visible);
	}

	/** Shows the current value in the controls. */
	public abstract void update();

	/** Subclasses call this after they stored a value the user entered. */
	protected void changed() {
		for (IUpdater u : updaters)
			u.redraw(this);
	}
}
