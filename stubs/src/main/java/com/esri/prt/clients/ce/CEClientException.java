/* Stand-in for CityEngine's com.esri.prt.clients.ce.CEClientException (procedural runtime client API, not published):
 * the runtime failed to generate or encode. */
package com.esri.prt.clients.ce;

public class CEClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public CEClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
