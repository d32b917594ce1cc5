/* Stand-in for CityEngine's org.corebounce.inspectors.InspectorInput (host API, not published): what is inspected. */
package org.corebounce.inspectors;

public class InspectorInput<T> {
	private final T object;

	public InspectorInput(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}
}
