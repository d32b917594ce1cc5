/* Stand-in for CityEngine's org.corebounce.threads.EXE (host API, not published). */
package org.corebounce.threads;

public class EXE {
	public static boolean isSWTThread() {
		return ExecDomain.SWT.isCurrentThread();
	}
}
