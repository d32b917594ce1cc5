/* Stand-in for CityEngine's org.corebounce.inspectors.Inspector (host API, not published): a panel that shows the
 * registered inspectors for its input object. The host also polls inspected files for changes; this one does not poll,
 * it only keeps the files that polling is prevented for. */
package org.corebounce.inspectors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class Inspector extends Composite {
	private static final Set<File> NOT_POLLED = new HashSet<>();

	private final List<AbstractInspector<?>> adapters = new ArrayList<>();

	/** @param owner the part the inspector belongs to, may be null */
	public Inspector(Composite parent, int style, Object owner) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
	}

	public static synchronized void preventPolling(File file) {
		NOT_POLLED.add(file);
	}

	public static synchronized void allowPolling(File file) {
		NOT_POLLED.remove(file);
	}

	public Object[] getCurrentAdapters() {
		return adapters.toArray();
	}

	/** Shows the inspectors for the object (a File, a workspace resource or an object of an inspector's type). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setInput(Object object) {
		for (AbstractInspector<?> a : adapters)
			a.disposeInspectorAdapter();
		adapters.clear();
		for (Control c : getChildren())
			c.dispose();
		if (object != null) {
			for (AbstractInspector inspector : InspectorRegistry.createInspectors(object)) {
				File file = InspectorRegistry.toFile(object, inspector);
				try {
					Object input = file != null ? inspector.loadFrom(file) : object;
					inspector.createPartControl(this, this, new InspectorInput(input));
					adapters.add(inspector);
				} catch (IOException e) {
					new Label(this, SWT.WRAP).setText(e.getMessage());
				}
			}
		}
		layout(true, true);
	}
}
