/* Stand-in for the procedural runtime's com.esri.prt.clients.ce.RuleFileInfo (CityEngine's CGA engine, not published):
 * the attributes a rule file declares, by style. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;

import java.util.List;

public class RuleFileInfo extends AbstractRuleFileInfo {
	private final List<CGAEntry> defaultAttributes;

	RuleFileInfo(List<CGAEntry> defaultAttributes) {
		this.defaultAttributes = defaultAttributes;
	}

	/** @return the attributes of the style; only the style "Default" is known here */
	public List<CGAEntry> getAttributes(String style) {
		return "Default".equals(style) ? defaultAttributes : List.of();
	}
}
