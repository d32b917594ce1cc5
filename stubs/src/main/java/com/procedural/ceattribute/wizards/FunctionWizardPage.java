/* Stand-in for CityEngine's com.procedural.ceattribute.wizards.FunctionWizardPage (host API, not published): only the
 * function codes it edits are used. A function code maps object attributes to parameters, e.g.
 * attr streetWidth = getObjectAttr("streetWidth"); the codes are the stand-in's resources next to this class. */
package com.procedural.ceattribute.wizards;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FunctionWizardPage {
	/** @return the function code of that name (e.g. shp.ceattr), null if there is none */
	public static String getFunctionCode(String name) {
		try (InputStream in = FunctionWizardPage.class.getResourceAsStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
