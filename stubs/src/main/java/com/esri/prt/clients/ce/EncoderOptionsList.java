/* Stand-in for CityEngine's com.esri.prt.clients.ce.EncoderOptionsList (procedural runtime client API, not published):
 * the options of the encoders a generation runs. */
package com.esri.prt.clients.ce;

import java.util.ArrayList;

public class EncoderOptionsList extends ArrayList<EncoderOptions> {
	private static final long serialVersionUID = 1L;
}
