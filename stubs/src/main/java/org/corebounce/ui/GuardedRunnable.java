/* Stand-in for CityEngine's org.corebounce.ui.GuardedRunnable (host API, not published): a runnable that logs what
 * its work throws instead of letting it escape into the thread that runs it. */
package org.corebounce.ui;

import org.corebounce.rcp.Log;

public abstract class GuardedRunnable implements Runnable {
	protected abstract void runGuarded() throws Throwable;

	@Override
	public final void run() {
		try {
			runGuarded();
		} catch (Throwable t) {
			Log.get(this).severeNoDialog(t);
		}
	}
}
