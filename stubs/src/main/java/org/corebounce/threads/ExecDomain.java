/* Stand-in for CityEngine's org.corebounce.threads.ExecDomain (host API, not published): a thread that tasks are
 * scheduled on, such as the SWT user interface thread. */
package org.corebounce.threads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;

public class ExecDomain {
	/** The SWT user interface thread of the default display. */
	public static final ExecDomain SWT = new ExecDomain();

	private final ExecutorService executor;
	private volatile Thread thread;

	private ExecDomain() {
		executor = null;
	}

	/** A domain with a thread of its own. */
	public ExecDomain(String name) {
		this.executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			thread = t;
			return t;
		});
	}

	public boolean isCurrentThread() {
		return this == SWT ? Display.getCurrent() != null : Thread.currentThread() == thread;
	}

	/** Runs the task on the domain's thread and waits for it (the only mode, Exec.SYNC). */
	public void schedule(Runnable task, Exec mode) {
		if (this == SWT) {
			Display.getDefault().syncExec(task);
		} else if (isCurrentThread()) {
			task.run();
		} else {
			try {
				executor.submit(task).get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				throw new IllegalStateException(e.getCause());
			}
		}
	}
}
