/* Stand-in for the procedural runtime's com.esri.prt.clients.ce.CEClient (CityEngine's CGA engine, not published):
 * reads what a rule file declares. Rules are not compiled here: the attributes are read from the CGA text, the lines
 * "attr name = ..." before the first style. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CEClient {
	private static final Pattern ATTR = Pattern.compile("^\\s*attr\\s+(\\w+)\\s*=", Pattern.MULTILINE);

	/** @return the declarations of the rule file at the location, null if it cannot be read */
	public static RuleFileInfo getRuleFileInfo(URI ruleFile) {
		try {
			String cga = Files.readString(Path.of(ruleFile)).split("(?m)^\\s*style\\s", 2)[0];
			List<CGAEntry> attributes = new ArrayList<>();
			for (Matcher m = ATTR.matcher(cga); m.find();)
				attributes.add(new CGAEntry(m.group(1)));
			return new RuleFileInfo(attributes);
		} catch (IOException e) {
			return null;
		}
	}
}
