/* Stand-in for CityEngine's org.corebounce.inspectors.IFileAdapter (host API, not published). */
package org.corebounce.inspectors;

import java.io.File;

/** Turns a selected object (e.g. a workspace folder) into the file an inspector can load, or null. */
public interface IFileAdapter {
	File adapt(Object object);
}
