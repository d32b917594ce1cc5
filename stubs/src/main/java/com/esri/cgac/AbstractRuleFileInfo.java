/* Stand-in for the procedural runtime's com.esri.cgac.AbstractRuleFileInfo (CityEngine's CGA compiler, not
 * published): what a compiled rule file declares. */
package com.esri.cgac;

public abstract class AbstractRuleFileInfo {
	/** A declaration of a rule file, e.g. an attribute. */
	public static class CGAEntry {
		private final String name;

		public CGAEntry(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
