package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.IDatasetReader;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.io.XFile;

public class UIDatabaseReader extends DatabaseReader {

    /**
     * Per-dataset UI flags; a dataset counts as active only when it is both enabled and selected.
     */
    private static class State {
        boolean enabled = false;
        boolean selected = false;
        String statusMessage;

        State(boolean enabled, boolean selected, String statusMessage) {
            this.enabled = enabled;
            this.selected = selected;
            this.statusMessage = statusMessage;
        }

        boolean isEnabledAndSelected() {
            return enabled && selected;
        }

        @Override
        public String toString() {
            return "enabled: " + enabled + ", selected: " + selected;
        }
    }

    private boolean isSelectable = false;
    /**
     * Holds one entry per dataset, rebuilt by resetState.
     */
    private Map<IDatasetReader, State> states = new HashMap<IDatasetReader, State>();

    @Override
    protected void open(XFile gdb) throws GeodatabaseException {
        super.open(gdb);
        // Runs after super.open so that datasets is filled; every dataset then gets a fresh State,
        // and the state accessors below depend on that entry existing.
        resetState();
    }

    /**
     * Rebuilds all states from scratch, so any enabled, selected or status message changes made
     * earlier are discarded.
     */
    public void resetState() {
        states.clear();
        for (IDatasetReader dataset : datasets.values()) {
            final boolean readable = isReadable(dataset);
            String statusMessage = null;
            if (!readable) {
                // The feature class check comes first, so the row count is only asked of feature
                // classes that were not readable.
                if (!(dataset instanceof FeatureClassReader)) {
                    statusMessage = I18N.UNABLE_TO_IMPORT_NOT_A_FEATURE_CLASS.value();
                } else if (dataset.getRowCount() == 0) {
                    statusMessage = I18N.UNABLE_TO_IMPORT_NO_CONTENT.value();
                } else {
                    statusMessage = I18N.UNABLE_TO_IMPORT_UNKNOWN_ERROR.value();
                }
            }
            // Enabled and selected both start as the readable flag, so every readable dataset is
            // active by default and no unreadable one ever is.
            states.put(dataset, new State(readable, readable, statusMessage));
        }
    }

    /**
     * The "selectable" flag defines whether this database reader can be
     * selected to be part of any actions to be performed on the FileGDB, that
     * is importing data or fields.
     *
     * @param value
     *            <code>true</code> if selectable, <code>false</code> otherwise
     */
    public void setSelectable(boolean value) {
        isSelectable = value;
    }

    /**
     * @return a flag that defines whether this database reader can be selected
     *         to be part of any actions to be performed on the FileGDB, that is
     *         importing data or fields.
     */
    public boolean isSelectable() {
        return isSelectable;
    }

    @Override
    public boolean isReadable(IDatasetReader datasetReader) {
        // Only feature classes can be readable here, and only when the base reader also accepts
        // them.
        if (datasetReader instanceof FeatureClassReader && super.isReadable(datasetReader))
            return true;
        return false;
    }

    /**
     * Gets the "enabled" state of the given dataset reader. The enabled state
     * defines whether the given dataset is "valid" for any action currently
     * being applied to the parent database, e.g. when choosing the target
     * classes for importing data from FGDB, only dataset readers with type
     * "FeatureClassReader" are enabled.
     *
     * @return <code>true</code> if the dataset is enabled, {@code false}
     *         otherwise
     */
    public boolean isEnabled(IDatasetReader datasetReader) {
        // The reader must be one of this database's datasets after open; otherwise the map returns
        // null and this throws a NullPointerException.
        return states.get(datasetReader).enabled;
    }

    /**
     * @param datasetReader
     * @param value
     * @see #isEnabled(IDatasetReader)
     */
    public void setEnabled(IDatasetReader datasetReader, boolean value) {
        // Enabling only takes effect for readable datasets; passing true for an unreadable one
        // still leaves it disabled.
        states.get(datasetReader).enabled = value && isReadable(datasetReader);
    }

    /**
     * Gets the "selected" state of the given dataset reader. The selected state
     * defines whether the given dataset has been "chosen" for any action
     * currently being applied to the parent database, e.g. when choosing the
     * target classes for importing data from FGDB, any dataset readers selected
     * by a user (and for which isEnabled() is {@code true}) are treated as
     * isActive().
     *
     * @return <code>true</code> if the dataset is selected, {@code false}
     *         otherwise
     */
    public boolean isSelected(IDatasetReader datasetReader) {
        return states.get(datasetReader).selected;
    }

    /**
     * @param datasetReader
     * @param value
     * @see #isSelected(IDatasetReader)
     */
    public void setSelected(IDatasetReader datasetReader, boolean value) {
        // Selection is stored as given, even for a disabled dataset; isActive stays false until it
        // is also enabled.
        states.get(datasetReader).selected = value;
    }

    /**
     * The "active" state of a given dataset reader is "true" if and only if the
     * {@link #isEnabled(IDatasetReader) enabled} flag and the
     * {@link #isSelected(IDatasetReader) selected} flag are "true".
     *
     * @return <code>true</code> if the dataset is both enabled and selected,
     *         {@code false} otherwise
     * @see #isEnabled(IDatasetReader)
     * @see #isSelected(IDatasetReader)
     */
    @Override
    public boolean isActive(IDatasetReader datasetReader) {
        return states.get(datasetReader).isEnabledAndSelected();
    }

    /**
     * Status messages can be used to customize how a UI displays the given
     * dataset reader. For example, a dataset reader might not be "ready" or
     * "active" because the underlying data is invalid in some way. In such
     * cases, the status message can be used to present a proper warning to the
     * user.
     *
     * @param datasetReader
     * @param statusMessage
     */
    public void setStatusMessage(IDatasetReader datasetReader, String statusMessage) {
        states.get(datasetReader).statusMessage = statusMessage;
        assert states.get(datasetReader).statusMessage.equals(statusMessage);
    }

    /**
     * @param datasetReader
     * @see #setStatusMessage(IDatasetReader, String)
     */
    public String getStatusMessage(IDatasetReader datasetReader) {
        return states.get(datasetReader).statusMessage;
    }

    /**
     * @param gdb
     *            the location of the geodatabase
     * @return a new instance of the UIDatabaseReader class
     * @throws GeodatabaseException
     */
    public static UIDatabaseReader create(XFile gdb) throws GeodatabaseException {
        return (UIDatabaseReader) DatabaseFactory.get().create(gdb, UIDatabaseReader.class);
    }

    /**
     * Destroys the given database reader through the DatabaseFactory.
     *
     * @param db
     * @throws GeodatabaseException
     */
    public static void destroy(UIDatabaseReader db) throws GeodatabaseException {
        DatabaseFactory.get().destroy(db);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("UIDatabaseReader: ").append(name);

        for (IDatasetReader info : datasets.values()) {
            // Each dataset is listed with its enabled and selected flags from State.toString.
            result.append("\n  ").append(info.getPath()).append(" (").append(states.get(info)).append(")");
        }

        return result.toString();
    }
}
