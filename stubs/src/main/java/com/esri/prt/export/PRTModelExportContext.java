/* Stand-in for CityEngine's com.esri.prt.export.PRTModelExportContext (procedural runtime export, not published):
 * exports the models of scene objects through an encoder of the procedural runtime; the subclass's GenerateJob says
 * where the encoder's output goes. */
package com.esri.prt.export;

import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.ceexport.ExportSelection;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.cga.CEModelGenerateContext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.WizardPage;

public abstract class PRTModelExportContext {
	/** The encoder the export runs. */
	protected AbstractEncoderExtension encExt;
	private EncoderOptions encOptions;

	/** Picks the encoder by its id, the encoder's class name (e.g. com.esri.prt.codecs.I3SEncoder). */
	public void patchExportID(String encoderId) throws ReflectiveOperationException {
		encExt = (AbstractEncoderExtension) Class.forName(encoderId).getDeclaredConstructor().newInstance();
	}

	/** Creates the encoder's options with their default values. */
	public void createFields() {
		encOptions = new EncoderOptions(encExt.getId(), encExt.getDefaultOptions());
	}

	public EncoderOptions getEncOptions() {
		return encOptions;
	}

	/** @return true if each option is one the encoder takes, with a value of its type; else the page shows why not */
	public boolean validate(WizardPage page) {
		Map<String, Object> defaults = encExt.getDefaultOptions();
		for (Map.Entry<String, Object> o : encOptions.entrySet()) {
			Object d = defaults.get(o.getKey());
			if (d == null || o.getValue() == null || d.getClass() != o.getValue().getClass()) {
				page.setErrorMessage("Invalid option " + o.getKey() + " = " + o.getValue());
				return false;
			}
		}
		page.setErrorMessage(null);
		return true;
	}

	/** @return the options of the encoders the export runs */
	protected EncoderOptionsList optionsForExport() {
		EncoderOptionsList list = new EncoderOptionsList();
		list.add(encOptions);
		return list;
	}

	protected abstract GenerateJob createGenerateJob(CEModelGenerateContext context) throws Exception;

	/** Generates and encodes the models of the derivables of the selection in the current scene. */
	public void doExport(IRunnableContext runnableContext, ExportSelection selection) throws Exception {
		List<IDerivable> derivables = new ArrayList<>();
		CEModelUtilities.filterObjects(selection, IDerivable.class, derivables);
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		GenerateJob job = createGenerateJob(new CEModelGenerateContext(model, derivables));
		try {
			runnableContext.run(false, true, monitor -> {
				try {
					job.run(monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof CEClientException c ? c
					: new CEClientException("Generation failed: " + e.getCause().getMessage(), e.getCause());
		}
	}
}
