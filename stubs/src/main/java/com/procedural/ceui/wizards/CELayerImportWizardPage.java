/* Stand-in for CityEngine's com.procedural.ceui.wizards.CELayerImportWizardPage (host API, not published): the first
 * page of an import wizard. It shows the "File" setting with a browse button, then the import's boolean settings as
 * check boxes (in inspectorUI), then what the subclass adds, all scrolling if taller than the page (packing their
 * container fits it to them); it calls dialogChanged whenever the file changes. */
package com.procedural.ceui.wizards;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Managed;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class CELayerImportWizardPage<P extends CEImportParams> extends WizardPage {
	private static final Log LOG = com.procedural.ceui.Activator.getDefault().log;

	/** A problem with the input; the import can go on. */
	public static class ValidationIssue {
		final String message;
		final Throwable cause;

		public ValidationIssue(String message) {
			this(message, null);
		}

		public ValidationIssue(String message, Throwable cause) {
			this.message = message;
			this.cause = cause;
		}
	}

	/** A problem with the input that stops the import. */
	public static class FatalValidationIssue extends ValidationIssue {
		public FatalValidationIssue(String message) {
			super(message);
		}

		public FatalValidationIssue(String message, Throwable cause) {
			super(message, cause);
		}
	}

	protected final P params;
	/** The panel of the settings' input fields. */
	protected final Managed<Composite> inspectorUI = new Managed<>();
	private Text fileUI;

	protected CELayerImportWizardPage(String pageName, String title, ImageDescriptor image, P params) {
		super(pageName, title, image);
		this.params = params;
	}

	@Override
	public void createControl(Composite parent) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		Composite container = new Composite(scrolled, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		scrolled.setContent(container);
		scrolled.setExpandHorizontal(true);
		new Label(container, SWT.NONE).setText("File");
		fileUI = new Text(container, SWT.BORDER);
		fileUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fileUI.setText(String.valueOf(params.getOrDefault("File", "")));
		Button browse = new Button(container, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			String path = params.isDirectory() ? new DirectoryDialog(getShell()).open() : new FileDialog(getShell()).open();
			if (path != null)
				fileUI.setText(path);
		});
		inspectorUI.set(new Composite(container, SWT.NONE));
		inspectorUI.get().setLayout(new GridLayout(1, false));
		inspectorUI.get().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		for (Map.Entry<String, Object> e : params.entrySet())
			if (e.getValue() instanceof Boolean)
				params.setAdapter(e.getKey(), checkBox(e.getKey()));
		createControlInternal(container);
		container.pack();
		setControl(scrolled);
		fileUI.addModifyListener(e -> {
			params.put("File", fileUI.getText());
			dialogChanged();
		});
		dialogChanged();
	}

	private AbstractAdapter<Boolean> checkBox(String key) {
		Button box = new Button(inspectorUI.get(), SWT.CHECK);
		box.setText(key);
		return new AbstractAdapter<>(box) {
			{
				update();
				box.addListener(SWT.Selection, e -> {
					params.put(key, box.getSelection());
					changed();
				});
			}

			@Override
			public void update() {
				if (!box.isDisposed())
					box.setSelection(LayerImportUtilities.getBoolean(params, key, false));
			}
		};
	}

	/** Adds the subclass's controls to the container (of three columns). */
	protected abstract void createControlInternal(Composite container);

	/** Checks the input whenever it changes and shows what is wrong. */
	protected abstract void dialogChanged();

	/** @return whether the input can be imported */
	protected abstract boolean validate();

	/** Puts what the page found out into the settings before the import; @return false to stop the import */
	protected abstract boolean putAttr();

	/** Called when the wizard finishes, before the import. @return false to stop the import */
	public boolean performFinish() {
		return putAttr();
	}

	/** @return the file the user chose */
	protected XFile getFile() {
		return XFile.get(new File(fileUI.getText().trim()));
	}

	/** Shows the issue: a fatal one as the page's error, others as a warning. */
	protected void reportInputValidationError(ValidationIssue issue) {
		if (issue.cause != null)
			LOG.warning(issue.message, issue.cause);
		if (issue instanceof FatalValidationIssue)
			setErrorMessage(issue.message);
		else
			setMessage(issue.message, IMessageProvider.WARNING);
	}

	/** Runs the work in a progress dialog, in a thread of its own if fork, until it is done. */
	protected void runBlocking(boolean fork, boolean cancelable, IRunnableWithProgress work) throws InvocationTargetException, InterruptedException {
		new ProgressMonitorDialog(getShell()).run(fork, cancelable, work);
	}
}
