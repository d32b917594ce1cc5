/* Stand-in for CityEngine's com.esri.prt.clients.ce.IPRTDelegate (procedural runtime client API, not published): the
 * client side that the runtime's encoders write through; here only how an output stream is opened. */
package com.esri.prt.clients.ce;

public interface IPRTDelegate {
	/** How an output stream is opened. */
	enum OpenMode {
		/** A new stream; one of the same name written before is replaced. */
		CREATE
	}
}
