/* Stand-in for CityEngine's org.corebounce.adapters.AdaptableHelper (host API, not published): an object with
 * @AdaptableField values that knows the adapters ObjectAdapterFactory made for its input fields. */
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.AbstractAdapter;

public abstract class AdaptableHelper {
	final List<AbstractAdapter<?>> adapters = new ArrayList<>();

	/** Shows the current values in the input fields. */
	public void updateAll() {
		adapters.forEach(AbstractAdapter::update);
	}

	public void setEnabledAll(boolean enabled) {
		adapters.forEach(a -> a.setEnabled(enabled));
	}

	public void setVisibleAll(boolean visible) {
		adapters.forEach(a -> a.setVisible(visible));
	}
}
