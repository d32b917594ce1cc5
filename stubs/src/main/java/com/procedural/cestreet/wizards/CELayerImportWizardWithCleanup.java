/* Stand-in for CityEngine's com.procedural.cestreet.wizards.CELayerImportWizardWithCleanup (host API, not published): a
 * wizard importing a file into the open scene: the import page, then pages for the street graph tools to run after the
 * import (Generate Bridges, Simplify Graph, Cleanup Graph), each shown if its show*Page says so. Finish runs the
 * importer registered for the extension with the settings. */
package com.procedural.cestreet.wizards;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cestreet.algos.CurveStraightGraphAttributes;
import com.procedural.cestreet.algos.GraphCleanupAttributes;
import com.procedural.cestreet.algos.StreetHeightFixerAttributes;
import com.procedural.ceui.wizards.CEImportParams;
import com.procedural.ceui.wizards.CELayerImportWizardPage;
import com.procedural.ceui.wizards.ErrorPage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public abstract class CELayerImportWizardWithCleanup<P extends CEImportParams> extends Wizard {
	private static final Log LOG = com.procedural.cestreet.Activator.getDefault().log;

	/** The extension of the imported files, without dot. */
	protected final String extensions;
	protected final CEAbstractLayerImporterWithCleanup importer;
	protected final StreetHeightFixerAttributes heightAttr = new StreetHeightFixerAttributes();
	protected final CurveStraightGraphAttributes curvesAttr = new CurveStraightGraphAttributes();
	protected final GraphCleanupAttributes cleanupAttrs;
	protected final GraphToolPage heightPage = new GraphToolPage("Generate Bridges", heightAttr);
	protected final GraphToolPage curvePage = new GraphToolPage("Simplify Graph", curvesAttr);
	protected final GraphToolPage cleanupPage;
	protected CELayerImportWizardPage<P> importPage;
	private P params;

	protected CELayerImportWizardWithCleanup(String extension, GraphCleanupAttributes cleanupAttrs, Class<P> paramsType, String title) {
		this.extensions = extension;
		this.cleanupAttrs = cleanupAttrs;
		this.cleanupPage = new GraphToolPage("Cleanup Graph", cleanupAttrs);
		this.importer = ServiceLoader.load(CEAbstractLayerImporterWithCleanup.class).stream().map(ServiceLoader.Provider::get)
				.filter(i -> Arrays.asList(i.getExtensions()).contains(extension)).findFirst()
				.orElseThrow(() -> new IllegalStateException("No importer for ." + extension));
		try {
			this.params = paramsType.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		setWindowTitle(title);
		setNeedsProgressMonitor(true);
	}

	public P getParams() {
		return params;
	}

	/** The host's script import (ce.importFile with settings) hands the script's settings over before the pages are made. */
	public void setParams(P params) {
		this.params = params;
	}

	protected abstract CELayerImportWizardPage<P> newImportPage() throws Exception, CEModel.UserDoesntWantACoordinateSystemException;

	protected abstract boolean showHeightPage();

	protected abstract boolean showCurvePage();

	protected abstract boolean showCleanupPage();

	/** A selected file (or workspace resource) with the wizard's extension becomes the file to import. */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		Object first = selection == null ? null : selection.getFirstElement();
		File file = first instanceof IResource r ? WorkspaceResources.toFile(r) : first instanceof File f ? f : null;
		if (file != null && file.getName().toLowerCase(Locale.ROOT).endsWith("." + extensions))
			params.put("File", file.getAbsolutePath());
	}

	@Override
	public void addPages() {
		try {
			importPage = newImportPage();
		} catch (Exception e) {
			LOG.severe("Cannot import", e);
			addPage(new ErrorPage(String.valueOf(e.getMessage())));
			return;
		}
		addPage(importPage);
		addPage(heightPage);
		addPage(curvePage);
		addPage(cleanupPage);
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage next = super.getNextPage(page);
		while (next != null && !shows(next))
			next = super.getNextPage(next);
		return next;
	}

	private boolean shows(IWizardPage page) {
		return page == heightPage ? showHeightPage() : page == curvePage ? showCurvePage() : page != cleanupPage || showCleanupPage();
	}

	/** Runs the import with the settings in the wizard's progress area. */
	@Override
	public boolean performFinish() {
		if (!importPage.performFinish())
			return false;
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		try {
			getContainer().run(false, false, monitor -> {
				try {
					importer.importLayers(model, params, monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InvocationTargetException e) {
			LOG.severe("The import failed", e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/** A page with the settings of a street graph tool: a check box per boolean, a text per number of its attributes. */
	public static class GraphToolPage extends WizardPage {
		private final Object attributes;
		private final Map<Field, Control> inputs = new LinkedHashMap<>();

		GraphToolPage(String tool, Object attributes) {
			super(tool, tool, null);
			this.attributes = attributes;
			setDescription("Settings of the " + tool + " tool, which runs after the import");
		}

		@Override
		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(2, false));
			for (Field f : attributes.getClass().getFields())
				if (!Modifier.isStatic(f.getModifiers())) {
					new Label(c, SWT.NONE).setText(f.getName());
					Control input = f.getType() == boolean.class ? new Button(c, SWT.CHECK) : new Text(c, SWT.BORDER);
					try {
						if (input instanceof Button b)
							b.setSelection(f.getBoolean(attributes));
						else
							((Text) input).setText(String.valueOf(f.get(attributes)));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
					inputs.put(f, input);
				}
			if (inputs.isEmpty())
				new Label(c, SWT.WRAP).setText("This stand-in does not rebuild the tool; it has no settings.");
			setControl(c);
		}

		/** Puts the input into the attributes; a text that is no number leaves its value. */
		public void performFinish() {
			inputs.forEach((f, input) -> {
				try {
					f.set(attributes, input instanceof Button b ? (Object) b.getSelection() : (Object) Float.parseFloat(((Text) input).getText().trim()));
				} catch (NumberFormatException | IllegalAccessException e) {
					// the value stays
				}
			});
		}
	}
}
