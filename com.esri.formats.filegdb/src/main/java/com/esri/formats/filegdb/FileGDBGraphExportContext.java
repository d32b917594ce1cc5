/*
 * Holds the settings for exporting a model to a file geodatabase and runs that export from a
 * wizard. The output path starts as ce_export.gdb in the data folder. createFields replaces it
 * with a name built from the active editor's model file. validate checks the path and reports the
 * first problem on the wizard page, and doExport runs a FileGDBGraphExporter through the given
 * runnable context. The export uses no terrain, always asks for terrain simplification, and
 * matches scripts of its own extension id only.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdbapi.Driver;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportResult;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.ceui.editors.CEModelEditor;
import com.procedural.cga.CGAUtilities;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.IEditorPart;

public class FileGDBGraphExportContext extends AbstractExportContext {

	/**
	 * Absolute path of the target .gdb directory; validate accepts it only if cleaning its last
	 * segment leaves it unchanged.
	 */
	@AdaptableField(name = "Filename", flags = Flags.Flag.FS_DIRECTORY, prefix = "a00", tooltip = "Path to the export location")
	public String filename;

	/**
	 * Default constructor.
	 */
	public FileGDBGraphExportContext() {
		filename = new File(CEProjectFolders.getFSFolder(CEFolder.DATA, CEModelEditor.getCurrentCEEditor(), false),
				"ce_export.gdb").getAbsolutePath();
	}

	@Override
	public void createFields() {
		super.createFields();

		// Without an active editor the constructor's default path is kept. With one, the path
		// becomes the models folder plus the cleaned model file name without its extension; for a
		// model file city.cej that is the cleaned form of city.
		IEditorPart activeEditor = CGAUtilities.getActiveCEEditor(true);
		if (null != activeEditor) {
			// use active editor name to construct the export db name
			File modelsFolder = CEProjectFolders.getFSFolder(CEFolder.MODELS, activeEditor, false);
			String modelFileName = TextUtilities.stripFileExtension(EditorUtilities.getResource(activeEditor).getName());
			filename = new File(modelsFolder, DatabaseFactory.getCleanDatabaseName(modelFileName)).getAbsolutePath();
		}
	}

	/**
	 * Checks run in order and stop at the first failure, which sets one error message when the
	 * page is a WizardPage; any other page gets only the false result.
	 */
	public boolean validate(IWizardPage page) {
		WizardPage wpage = page instanceof WizardPage
				? (WizardPage) page : null;

		if (filename.isEmpty()) {
			if (wpage != null)
				wpage.setErrorMessage(I18N.PATH_MUST_NOT_BE_EMPTY.value());
			return false;
		}

		// UI/file name filtering
		File fname = new File(filename);
		String prefix = TextUtilities.getFileNameWithoutExtension(fname);
		// Rejects names whose part before the extension begins with a dot.
		if (prefix.startsWith(".")) {
			if (wpage != null)
				wpage.setErrorMessage(I18N.INVALID_FILENAME.value());
			return false;
		}
		if (!TextUtilities.hasFileExtension(fname, new String[] { ".gdb" })) {
			if (wpage != null)
				wpage.setErrorMessage(I18N.INVALID_FILENAME_EXTENSION_MUST_BE_GDB.value());
			return false;
		}

		// check if parent folder is valid and writable
		File parent = fname.getParentFile();
		if (parent == null) {
			if (wpage != null)
				wpage.setErrorMessage(I18N.PARENT_PATH_IS_NOT_VALID.value());
			return false;
		}
		if (!parent.canWrite()) {
			if (wpage != null)
				wpage.setErrorMessage(I18N.PARENT_PATH_IS_NOT_WRITABLE.value());
			return false;
		}
		String cleanPath = new File(parent, DatabaseFactory.getCleanDatabaseName(fname.getName())).getAbsolutePath();
		// The path must equal itself with its last segment cleaned. Any name the cleaner would
		// alter fails, and so does a relative path, since it is compared with an absolute one.
		if (!cleanPath.equals(filename)) {
			if (wpage != null)
				wpage.setErrorMessage(I18N.INVALID_FILENAME.value());
			return false;
		}

		// check geodatabase if it already exists:
		// check if it is locked, exists.. and if so: check the geodatabase
		// content
		File dbPath = new File(cleanPath);
		// An existing database must be unlocked and readable; it is opened and released at once
		// only to prove it can be read, and the exception text is appended to the message.
		if (dbPath.exists()) {
			if (Driver.hasLockFiles(dbPath)) {
				if (wpage != null)
					wpage.setErrorMessage(I18N.THE_TARGET_GEODATABASE_EXISTS_BUT_IT_IS_LOCKED_PLEASE_UNLOCK.value());
				return false;
			}

			try {
				// may throw GeodatabaseException
				DatabaseReader.destroy(DatabaseReader.create(XFile.get(dbPath)));
			} catch (GeodatabaseException e) {
				if (wpage != null)
					wpage.setErrorMessage(I18N.ERROR_WHILE_TRYING_TO_READ_EXISTING_GEODATABASE.value() + e.getMessage());
				return false;
			}
		}

		// if all checks pass: clear error message
		if (wpage != null)
			wpage.setErrorMessage(null);

		return true;
	}

	/**
	 * The exporter runs forked and cancelable in the context. IOExceptions are wrapped so they fit
	 * the IRunnableWithProgress signature. Cancellation and failure both yield result 1, success
	 * yields 0.
	 */
	public ExportResult doExport(IRunnableContext runnableContext, ExportSelection selection) throws Throwable {
		final FileGDBGraphExporter exporter = new FileGDBGraphExporter(this, selection);

		IRunnableWithProgress op = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					exporter.run(monitor);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				}
			}
		};

		try {
			runnableContext.run(true, true, op);
		} catch (InterruptedException e) {
			return new ExportResult(1);
		} catch (InvocationTargetException e) {
			LOG.severe("Export: could not start the export process.", e.getTargetException());
			return new ExportResult(1);
		}
		return new ExportResult(0);
	}

	public ITerrainExportSupport.ETerrainMode getTerrainMode() {
		return ITerrainExportSupport.ETerrainMode.TERRAIN_NONE;
	}

	public boolean doSimplifyTerrain() {
		return true;
	}

	/**
	 * Only the extension id decides the match; scriptId is not consulted.
	 */
	public boolean matchesScript(String extId, String scriptId) {
		return extId.equals("com.esri.formats.filegdb");
	}

}
