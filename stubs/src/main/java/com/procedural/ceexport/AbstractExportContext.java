/* Stand-in for CityEngine's com.procedural.ceexport.AbstractExportContext (host API, not published): the settings and
 * the run of one export format. File > Export Models shows the context's public @AdaptableField fields on its page,
 * validates the context on every change and, on Finish, runs doExport on the selected objects. */
package com.procedural.ceexport;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.corebounce.caf.AdaptableField;
import org.corebounce.rcp.Log;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class AbstractExportContext implements ITerrainExportSupport {
	protected static final Log LOG = Log.get(AbstractExportContext.class);

	private List<Field> fields = List.of();

	/** Collects the fields the page shows, ordered by their prefix; contexts set their defaults here. */
	public void createFields() {
		fields = Arrays.stream(getClass().getFields()).filter(f -> f.isAnnotationPresent(AdaptableField.class))
				.sorted(Comparator.comparing(f -> f.getAnnotation(AdaptableField.class).prefix())).toList();
	}

	/** @return the fields collected by createFields */
	public List<Field> getFields() {
		return fields;
	}

	/** @return whether the settings allow an export; the reason why not is set as the page's error message */
	public abstract boolean validate(IWizardPage page);

	public abstract ExportResult doExport(IRunnableContext context, ExportSelection selection) throws Throwable;
}
