/* Stand-in for CityEngine's org.corebounce.caf.IUpdater (host API, not published): told when an adapter's value changed. */
package org.corebounce.caf;

public interface IUpdater {
	void redraw(AbstractAdapter<?> adapter);
}
