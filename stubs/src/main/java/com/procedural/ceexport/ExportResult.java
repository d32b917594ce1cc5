/* Stand-in for CityEngine's com.procedural.ceexport.ExportResult (host API, not published): how an export ended. */
package com.procedural.ceexport;

public class ExportResult {
	private final int status;

	/** @param status 0 if the export ran, else an error code */
	public ExportResult(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
