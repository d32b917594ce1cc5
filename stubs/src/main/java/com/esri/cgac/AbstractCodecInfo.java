/* Stand-in for the procedural runtime's com.esri.cgac.AbstractCodecInfo (CityEngine's engine, not published): what
 * is known about a codec; here only the kinds of content an encoder writes. */
package com.esri.cgac;

public abstract class AbstractCodecInfo {
	/** The kind of content of an encoder's output stream. */
	public enum ContentType {
		BINARY
	}
}
