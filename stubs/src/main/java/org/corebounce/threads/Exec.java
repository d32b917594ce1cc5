/* Stand-in for CityEngine's org.corebounce.threads.Exec (host API, not published): how a task is scheduled. */
package org.corebounce.threads;

public enum Exec {
	/** The caller waits until the task has run. */
	SYNC
}
