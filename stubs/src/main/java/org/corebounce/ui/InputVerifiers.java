/* Stand-in for CityEngine's org.corebounce.ui.InputVerifiers (host API, not published): verify listeners for texts. */
package org.corebounce.ui;

import java.util.regex.Pattern;

import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class InputVerifiers {
	/** Matches every float number and every beginning of one, e.g. "-", "1.", "2e". */
	private static final Pattern FLOAT_PREFIX = Pattern.compile("[-+]?\\d*\\.?\\d*([eE][-+]?\\d*)?");

	/** Refuses an edit of a text that would leave something that cannot become a float number. */
	public static final VerifyListener TEXT_FLOAT = e -> {
		String old = ((Text) e.widget).getText();
		e.doit = FLOAT_PREFIX.matcher(old.substring(0, e.start) + e.text + old.substring(e.end)).matches();
	};
}
