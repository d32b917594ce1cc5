/* Stand-in for CityEngine's com.esri.prt.clients.ce.EncoderOptions (procedural runtime client API, not published): the
 * option values of one encoder, by option name. */
package com.esri.prt.clients.ce;

import java.util.LinkedHashMap;
import java.util.Map;

public class EncoderOptions extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private final String encoderId;

	/** @param values the initial values, e.g. the encoder's defaults */
	public EncoderOptions(String encoderId, Map<String, Object> values) {
		super(values);
		this.encoderId = encoderId;
	}

	/** @return the id of the encoder these options are for */
	public String getEncoderId() {
		return encoderId;
	}
}
