/* Stand-in for CityEngine's com.esri.prt.export.ProgressMonitorRunnableContext (procedural runtime export, not
 * published): runs an export on the calling thread, reporting to a given progress monitor. */
package com.esri.prt.export;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ProgressMonitorRunnableContext implements IRunnableContext {
	private final IProgressMonitor monitor;

	public ProgressMonitorRunnableContext(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		runnable.run(monitor);
	}
}
