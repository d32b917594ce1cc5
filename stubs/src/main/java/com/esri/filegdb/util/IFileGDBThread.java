/* Stand-in for the FileGDB API's com.esri.filegdb.util.IFileGDBThread (Esri's API, not published): the thread all FileGDB work runs on. */
package com.esri.filegdb.util;

import java.io.IOException;

import org.corebounce.threads.ExecDomain;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFileGDBThread {

	/** One thread of its own for all FileGDB work. */
	ExecDomain FILE_GDB_DOMAIN = new ExecDomain("FileGDB");

	/** The work of a FileGDB job that reports progress; jobs override it. */
	default void run(IProgressMonitor monitor) throws IOException {
		// no work by default
	}
}
