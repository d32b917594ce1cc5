/* Stand-in for CityEngine's org.corebounce.inspectors.AbstractInspector (host API, not published): shows one kind of
 * object inside an Inspector. Plug-ins register theirs in META-INF/services/org.corebounce.inspectors.AbstractInspector. */
package org.corebounce.inspectors;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractInspector<T> {
	public abstract void createPartControl(Inspector frame, Composite parent, InspectorInput<T> input);

	public abstract void disposeInspectorAdapter();

	public abstract boolean isDisposed();

	public abstract void setFocus();

	/** @return the object to inspect, read from a file of one of the supported content types. */
	public abstract T loadFrom(File source) throws IOException;

	/** @return the MIME content types of the files this inspector loads. */
	public abstract String[] getSupportedContentTypes();
}
