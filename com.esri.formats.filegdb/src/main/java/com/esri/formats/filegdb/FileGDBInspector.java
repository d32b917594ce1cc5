/*
 * Shows the datasets of a file geodatabase as rows of a tree table inside an inspector frame, with
 * one column per Column constant. loadFrom builds the UIDatabaseReader. createPartControl builds
 * the viewer and makes the reader its input. The viewer then asks FileGDBContentProvider for rows
 * and the label providers for cells. When the reader is selectable, the tree is a
 * CheckboxTreeViewer whose check marks follow the reader's selection state. A static initializer
 * registers a file adapter that resolves workspace folders of the fgdb content type to a File.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.IDatasetReader;
import com.procedural.coords.CoordSysFactory;

import java.io.File;
import java.io.IOException;

import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.IFileAdapter;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.InspectorRegistry;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.Managed;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * Inspector over one UIDatabaseReader. getDatabaseReader, selectAll and the checkbox callbacks all
 * read that reader back from the input of the viewer held in entitiesUI.
 */
public class FileGDBInspector extends AbstractInspector<UIDatabaseReader> {

	// resources
	private static final String[] CONTENT_TYPES = { "application/fgdb" };
	/**
	 * Shown in the TYPE column for a feature class whose geometry type is esriGeometryNull.
	 */
	private static final String UNKNOWN_GEOMETRY_TYPE = "(Unknown)";
	/**
	 * Shown in the CS_AUTH column when the dataset's coordinate system is the factory's null
	 * projection.
	 */
	private static final String NULL_AUTHORITY = "None or Unsupported";
	/**
	 * YES and NO fill the READABLE column according to isEnabled.
	 */
	private static final String YES = "Yes";
	private static final String NO = "No";

	/**
	 * Multi-select, both scrollbars and whole-row selection, shared by both viewer kinds.
	 */
	private static final int TREE_VIEWER_STYLE = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;

	// adapts workspace containers holding a file geodatabase to their file
	static {
		InspectorRegistry.addFileAdapter(new IFileAdapter() {
			@Override
			public File adapt(Object object) {
				File file = null;
				// Anything that is not an IContainer yields null, and so does a container for
				// which toFile returns null.
				if (object instanceof IContainer) {
					file = WorkspaceResources.toFile((IContainer) object);
				}
				if (file != null) {
					// A folder whose detected content types do not match application/fgdb is
					// rejected by returning null.
					if (!MIME.match(MIME.getContentTypesFor(file), CONTENT_TYPES))
						file = null;
				}
				return file;
			}
		});
	}

	/**
	 * Each image getter queries the ImageRegistry on every call, keyed by a plugin ID and an icon
	 * path. APPLY and WARNING mark enabled and not enabled datasets in the READABLE column.
	 */
	private static final Image IMG_APPLY() {
		return ImageRegistry.getPluginImage(com.procedural.ceui.Activator.ID, "/icons/apply.png");
	}

	private static final Image IMG_WARNING() {
		return ImageRegistry.getPluginImage(com.esri.formats.filegdb.Activator.ID, IImageKeys.WARNING);
	}

	/**
	 * The graph layer icon marks polyline datasets in the TYPE column, and the shape layer icon
	 * marks point, multipoint, polygon and multipatch datasets.
	 */
	private static final Image IMG_GRAPH_LAYER() {
		return ImageRegistry.getPluginImage(com.procedural.cestreet.Activator.ID, "/icons/layers/Graphlayer_16x16.png");
	}

	private static final Image IMG_SHAPE_LAYER() {
		return ImageRegistry.getPluginImage(com.procedural.cemodel.Activator.ID, "/icons/layers/Shape_16x16.png");
	}

	/**
	 * Shown next to every path in the PATH column.
	 */
	private static final Image IMG_LAYERS() {
		return ImageRegistry.getPluginImage(com.esri.formats.filegdb.Activator.ID, IImageKeys.LAYERS);
	}

	// ************************************************************
	// FIELDS
	// ************************************************************

	private Managed<TreeViewer> entitiesUI = new Managed<TreeViewer>();

	@Override
	public void createPartControl(Inspector frame, Composite parent, InspectorInput<UIDatabaseReader> input) {
		// Checkboxes appear only when the reader reports its datasets as selectable. Later code
		// tests the viewer type rather than asking the reader again.
		if (input.getObject().isSelectable())
			entitiesUI.set(new CheckboxTreeViewer(parent, TREE_VIEWER_STYLE));
		else
			entitiesUI.set(new TreeViewer(parent, TREE_VIEWER_STYLE));
		// Fills the parent in both directions and spans three grid columns.
		entitiesUI.get().getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// Both providers must be set before setInput at the end of this method, because setInput
		// triggers the first query for rows and cells.
		entitiesUI.get().setContentProvider(new FileGDBContentProvider(input.getObject()));
		entitiesUI.get().setLabelProvider(new FileGDBLabelProvider(input.getObject()));
		// Without this, the getToolTipText overrides on the PATH and READABLE column providers
		// would never be shown.
		ColumnViewerToolTipSupport.enableFor(entitiesUI.get());

		// Columns are created in enum order, so a tree column index equals the Column ordinal that
		// Column.getText and getImage look up.
		Column.createColumns(input.getObject(), entitiesUI.get());
		entitiesUI.get().getTree().setHeaderVisible(true);
		entitiesUI.get().getTree().setLinesVisible(true);
		entitiesUI.get().getTree().redraw();
		entitiesUI.get().getTree().update();

		if (entitiesUI.get() instanceof CheckboxTreeViewer) {
			// Only a DatasetReader that the reader reports as readable changes its selection;
			// checks on other elements leave the model untouched.
			entitiesUI.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					if (event.getElement() instanceof DatasetReader) {
						DatasetReader dataset = (DatasetReader) event.getElement();
						if (getDatabaseReader().isReadable(dataset))
							getDatabaseReader().setSelected(dataset, event.getChecked());
					}
				}
			});
			((CheckboxTreeViewer) entitiesUI.get()).setCheckStateProvider(new ICheckStateProvider() {
				// Checkbox state is drawn from the reader: a dataset is checked when it is
				// selected, and grey when it is not enabled.
				@Override
				public boolean isGrayed(Object element) {
					return !getDatabaseReader().isEnabled((DatasetReader) element);
				}

				@Override
				public boolean isChecked(Object element) {
					return getDatabaseReader().isSelected((DatasetReader) element);
				}
			});
		}

		// Set last; getDatabaseReader returns this object, so it works only after this call.
		entitiesUI.get().setInput(input.getObject());
	}

	@Override
	public void disposeInspectorAdapter() {
		entitiesUI.disposeManaged();
	}

	@Override
	public boolean isDisposed() {
		return entitiesUI.isDisposed();
	}

	@Override
	public void setFocus() {
		// Avoids focusing a tree that has already been disposed.
		if (!isDisposed())
			entitiesUI.get().getTree().setFocus();
	}

	/**
	 * Adds a further listener alongside the one that updates the reader's selection.
	 */
	public void addStateChangedListener(ICheckStateListener listener) {
		entitiesUI.addCheckStateListener(listener);
	}

	@Override
	public UIDatabaseReader loadFrom(File source) throws IOException {
		UIDatabaseReader database;
		// A GeodatabaseException from these steps is rethrown as an IOException with the original
		// exception as its cause, to fit the method's signature.
		try {
			database = UIDatabaseReader.create(XFile.get(source));
			database.resetState();
			UIDatabaseReader.destroy(database);
		} catch (GeodatabaseException ex) {
			throw new IOException(ex);
		}
		return database;
	}

	@Override
	public String[] getSupportedContentTypes() {
		return CONTENT_TYPES;
	}

	public UIDatabaseReader getDatabaseReader() {
		// Casts the viewer input back, which is the same object createPartControl received.
		return (UIDatabaseReader) entitiesUI.get().getInput();
	}

	/**
	 * Does nothing on a plain TreeViewer. For each readable dataset it sets both the visible check
	 * mark and the reader's selection, so the two stay in step. Unreadable datasets keep their
	 * state.
	 */
	public void selectAll(boolean check) {
		if (entitiesUI.get() instanceof CheckboxTreeViewer) {
			CheckboxTreeViewer checkboxTreeViewer = (CheckboxTreeViewer) entitiesUI.get();
			for (IDatasetReader reader : getDatabaseReader().getDatasetReaders()) {
				if (getDatabaseReader().isReadable(reader)) {
					checkboxTreeViewer.setChecked(reader, check);
					getDatabaseReader().setSelected(reader, check);
				}
			}
		}
	}

	public void refresh() {
		// Makes the viewer query rows and labels again, so changes in the reader's state show up.
		entitiesUI.get().refresh();
	}

	// ************************************************************

	private enum Column {
		/**
		 * Each constant gives the header text, the initial width in pixels and the alignment. The
		 * declaration order is the on-screen column order.
		 */
		PATH(I18N.DATASET_PATH.value(), 300, SWT.LEFT), //
		ALIAS(I18N.ALIAS.value(), 200, SWT.LEFT), //
		TYPE(I18N.TYPE.value(), 90, SWT.LEFT), //
		COUNT(I18N.COUNT.value(), 50, SWT.RIGHT), //
		READABLE(I18N.READABLE.value(), 70, SWT.LEFT), //
		CS_AUTH(I18N.CS_AUTHORITY.value(), 90, SWT.LEFT), //
		CS_DESC(I18N.CS_DESCRIPTION.value(), 60, SWT.LEFT); //

		String label;
		int width;
		int style;

		Column(String label, int width, int style) {
			this.label = label;
			this.width = width;
			this.style = style;
		}

		/**
		 * Creates one TreeColumn per constant. PATH and READABLE also get their own
		 * ColumnLabelProvider, which supplies their text, image and tooltip. The other columns
		 * fall back to FileGDBLabelProvider, which calls getText and getImage below.
		 */
		static void createColumns(final UIDatabaseReader uiReader, final TreeViewer viewer) {
			for (Column column : Column.values()) {
				TreeColumn tc = new TreeColumn(viewer.getTree(), column.style);
				tc.setText(column.label);
				tc.setWidth(column.width);
				switch (column) {
				case PATH:
					new TreeViewerColumn(viewer, tc).setLabelProvider(new ColumnLabelProvider() {
						@Override
						public String getText(Object element) {
							return ((IDatasetReader) element).getPath();
						}

						@Override
						public String getToolTipText(Object element) {
							IDatasetReader ds = (IDatasetReader) element;
							if (ds.getFields() != null) {
								// The first field starts the builder and each later field is
								// appended after a newline. Three fields therefore give three
								// lines with no trailing newline.
								StringBuilder buffer = null;
								for (FieldMetadata f : ds.getFields().values()) {
									if (buffer == null)
										buffer = new StringBuilder(f.toString());
									else
										buffer.append("\n").append(f);
								}
								return buffer.toString();
							}
							return null;
						}

						@Override
						public Image getImage(Object element) {
							return FileGDBInspector.IMG_LAYERS();
						}
					});
					break;
				case READABLE:
					new TreeViewerColumn(viewer, tc).setLabelProvider(new ColumnLabelProvider() {
						@Override
						public String getText(Object element) {
							IDatasetReader ds = (IDatasetReader) element;
							// isEnabled drives both the text and the icon of this column, while
							// the tooltip carries the reader's status message for the dataset.
							return uiReader.isEnabled(ds) ? YES : NO;
						}

						@Override
						public String getToolTipText(Object element) {
							IDatasetReader ds = (IDatasetReader) element;
							return uiReader.getStatusMessage(ds);
						}

						@Override
						public Image getImage(Object element) {
							IDatasetReader ds = (IDatasetReader) element;
							return uiReader.isEnabled(ds) ? FileGDBInspector.IMG_APPLY() : FileGDBInspector.IMG_WARNING();
						}
					});
					break;

				}
			}
		}

		// Cell Label Provider

		static String getText(DatasetReader dataset, int columnIndex) {
			// Relies on columnIndex equalling the ordinal, because columns were created in
			// values() order; for example, index 2 gives TYPE.
			Column column = Column.values()[columnIndex];
			switch (column) {
			case ALIAS:
				return dataset.getAlias();
			case TYPE:
				// Feature classes report their geometry type, with esriGeometryNull shown as
				// (Unknown). Other datasets show their dataset type.
				if (dataset instanceof FeatureClassReader) {
					if (dataset.getGeometryType() != IShapeBuffer.GeometryType.esriGeometryNull)
						return dataset.getGeometryType().toString();
					return UNKNOWN_GEOMETRY_TYPE;
				}
				return dataset.getType().toString();
			case COUNT:
				return Integer.toString(dataset.getRowCount());
			case CS_AUTH:
				// Compared by identity with the factory's null projection object, not with equals.
				if (dataset.getCoordSys() == CoordSysFactory.getNullProjection())
					return NULL_AUTHORITY;
				return dataset.getCoordSysAuthority();
			case CS_DESC:
				return dataset.getCoordSysDescription();
			// These columns take their text from the column label providers set in createColumns.
			case PATH:
			case READABLE:
			default:
				return "";
			}
		}

		static Image getImage(DatasetReader dataset, int columnIndex) {
			Column column = Column.values()[columnIndex];
			switch (column) {
			case TYPE:
				// Geometry types not listed here get no icon.
				switch (dataset.getGeometryType()) {
				case esriGeometryPoint:
				case esriGeometryMultipoint:
				case esriGeometryPolygon:
				case esriGeometryMultiPatch:
					return FileGDBInspector.IMG_SHAPE_LAYER();
				case esriGeometryPolyline:
					return FileGDBInspector.IMG_GRAPH_LAYER();
				}
				return null;
			default:
				return null;
			}
		}
	}

	// ************************************************************

	static class FileGDBContentProvider extends WorkbenchContentProvider {

		FileGDBContentProvider(UIDatabaseReader uiReader) {
		}

		@Override
		public Object[] getChildren(Object element) {
			// A DatabaseReader has its dataset readers as children. Any other element gets an
			// empty array, so datasets have no children.
			if (element instanceof DatabaseReader)
				return ((DatabaseReader) element).getDatasetReaders().toArray();
			return ClassUtilities.EMPTY_ObjectA;
		}
	}

	/**
	 * Supplies cell text and images by column index through Column, and registers no listeners.
	 */
	static class FileGDBLabelProvider implements ITableLabelProvider {

		UIDatabaseReader reader;

		public FileGDBLabelProvider(UIDatabaseReader reader) {
			this.reader = reader;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			// Tells the viewer that a change to any property may affect the labels.
			return true;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// The element is cast to DatasetReader, as in getColumnText.
			return Column.getImage((DatasetReader) element, columnIndex);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return Column.getText((DatasetReader) element, columnIndex);
		}
	}
}
