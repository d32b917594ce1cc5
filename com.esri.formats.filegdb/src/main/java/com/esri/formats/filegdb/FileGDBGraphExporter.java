/*
 * Writes selected street segments into a file geodatabase, with one polyline Z table per street
 * layer. run groups the export selection into a map from layer to its segments. It then hands that
 * map, the scene coordinate system and the model origin to a FileGDBRunnable scheduled on
 * FILE_GDB_DOMAIN. The runnable's constructor picks a table path for each layer that avoids paths
 * already in the target database. runGuarded then opens or creates the database, creates each
 * table, adds attribute columns through setupFields, and inserts one two-point row per segment,
 * whose values setFieldValues fills through the key-to-column map that setupFields returned.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.ISpatialReferenceInfo;
import com.esri.filegdb.ITable;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.IFileGDBThread;
import com.esri.filegdb.util.TableDefinition;
import com.esri.filegdbapi.SpatialReferences;
import com.esri.lang.cga.CGABackendInfo;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.attributes.AttributeUtilities;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.CoordSysUtilities;
import com.procedural.coords.ProjectionException;
import com.procedural.coords.ToFromWorldDouble3D;
import com.procedural.coords.ToFromWorldOffsetScale;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ICoordsFormatter;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.util.NamePreparator;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Exports the selected street segments to a file geodatabase, writing one
 * polyline table per street layer.
 */
        public class FileGDBGraphExporter implements IFileGDBThread,
        IGeodatabaseDriverProvider {


    private static final Log LOG = com.esri.filegdb.Activator.getDefault().log;
    
    public static final double RESOLUTION = 0.0001d;
    
    /**
     * Written in place of a string attribute whose value equals the single character tested in
     * setFieldValues.
     */
    public static final String EMPTY_STRING = "";
    
    private ExportSelection selection;
    
    /**
     * Supplies the target geodatabase filename, which is passed unchanged to the runnable.
     */
    private FileGDBGraphExportContext context;

    public FileGDBGraphExporter(FileGDBGraphExportContext context, ExportSelection selection) throws ProjectionException {
        this.selection = selection;
        this.context = context;
    
    }

    @Override
    public void run(IProgressMonitor monitor) throws IOException {
        
        // The coordinate system and origin are read here and handed to the runnable, which uses
        // them to turn render positions back into scene coordinates. Without a scene coordinate
        // system, the null projection is used.
        final CEModel model = CEModelProvider.getDefault().getCurrentModel();
        
        CoordSys coordSys = model.hasSceneCS() ? 
                model.getSceneCS() : CoordSysFactory.getNullProjection();
        
        C3DOrigin<?> origin = model.getOrigin();
        
        // First of two progress tasks, sized by the number of items in the selection.
        monitor.beginTask(I18N.FILTERING_SELECTION.value(), selection.size());
        
        Map<CEStreetLayer, List<CEStreetSegment>> segments = filterSelection(selection);
        
        monitor.done();
        
        try {
        
            // The second task has unknown length. done sits in finally, so the monitor is closed
            // even if scheduling throws.
            monitor.beginTask(I18N.EXPORTING_STREET_SEGMENTS_TO_FILEGDB.value(), IProgressMonitor.UNKNOWN);
        
            // All database work happens inside the scheduled runnable, which receives the grouped
            // segments, coordinate system and origin prepared above.
            FILE_GDB_DOMAIN.schedule(new FileGDBRunnable(context, segments, coordSys, origin), Exec.SYNC);
            
        } finally {
            monitor.done();
        }
        
    }

    /**
     * Filter out non-segment rows of the selection and group all of them together
     * in a layer-mapped list.
     * 
     * @param selection The selection to be filtered
     * 
     * @return Map of layer-specific lists of segments filtered out from selection
     */
    private static Map<CEStreetLayer, List<CEStreetSegment>> filterSelection(ExportSelection selection) {

        // Layers are HashMap keys, so tables are later created in hash order, not in selection
        // order.
        Map<CEStreetLayer, List<CEStreetSegment>> segments = new HashMap<>();

        for (IExportable selected : selection) {

            if (selected instanceof CEStreetSegment) {

                CEStreetSegment segment = (CEStreetSegment)selected;

                // Segments whose layer is not a CEStreetLayer leave slist null and are skipped by
                // the continue below. Items that are not segments are ignored altogether.
                Object parent = segment.getLayer();

                List<CEStreetSegment> slist = null;

                if (parent instanceof CEStreetLayer) {
                    CEStreetLayer layer = (CEStreetLayer)parent;
                    // A list is created the first time a layer is seen. Later segments of the same
                    // layer append to it, so selection order is kept within a layer.
                    if ((slist = segments.get(layer)) == null) {
                        segments.put(layer, slist = new ArrayList<>());
                    }
                }

                if (null == slist) {
                    continue;
                }

                slist.add(segment);
            }
        }

        return segments;
    }
        
    private static class FileGDBRunnable extends GuardedRunnable {
        
        final FileGDBGraphExportContext context;

        final Map<CEStreetLayer, List<CEStreetSegment>> segments;
        
        final CoordSys coordSys;
        
        final C3DOrigin<?> origin;
        
        /**
         * Maps each layer to the catalog path of its table, chosen in the constructor to differ
         * from existing datasets and from each other.
         */
        final Map<CEStreetLayer, String> datasetPaths;
        
        /**
         * Create new runnable to run file geodatabase export.
         * 
         * @param context Context to be used
         */
        public FileGDBRunnable(FileGDBGraphExportContext context, Map<CEStreetLayer, List<CEStreetSegment>> segments,
                CoordSys coordSys, C3DOrigin<?> origin) {
            
            this.context = context;
            
            this.segments = segments;
            
            this.coordSys = coordSys;
            
            this.origin = origin;
            
            // Collects the dataset paths already in the target file so new tables do not reuse
            // them. It stays empty for a new file or when reading fails.
            Set<String> paths = new HashSet<>();

            final File file = new File(context.filename);

            if (file.exists()) {

                try {
                    
                    DatabaseReader existingDatabase = DatabaseReader.create(XFile.get(context.filename));

                    try {

                        for (IDatasetReader reader : existingDatabase.getDatasetReaders()) {
                            paths.add(reader.getPath());
                        }

                    } finally {
                        // The reader is destroyed in finally even if iterating its datasets
                        // throws.
                        DatabaseReader.destroy(existingDatabase);
                    }

                } catch (GeodatabaseException e) {
                    e.printStackTrace();
                }
            }
            
            this.datasetPaths = new HashMap<>();
            try {
                
                for (CEStreetLayer layer : this.segments.keySet()) {
                    
                    // The path is a backslash plus the layer label. Trailing digits seed the
                    // counter: label Roads2 gives basepath \Roads, path \Roads2 and number 3 for
                    // the next candidate. A label without trailing digits keeps basepath equal to
                    // path and number 1, so a clash yields \Roads1, then \Roads2.
                    int number = 1;
                    
                    String path = new StringBuilder().append('\\').append(layer.getLabel()).toString();
                    
                    int ndx = path.length() - 1;
                    
                    // The scan stops at index 0, the backslash, so an all-digit label still leaves
                    // basepath as the backslash alone.
                    while (ndx > 0 && Character.isDigit(path.charAt(ndx))) {
                        --ndx;
                    }
                    
                    String basepath = path;
                    
                    if (ndx < path.length() - 1) {
                        
                        number = Integer.parseInt(path.substring(ndx + 1));
                        basepath = path.substring(0, ndx + 1);
                        path = new StringBuilder().append(basepath).append(TextUtilities.toString(Integer.valueOf(number++))).toString();
                    }


                    // The first candidate is cleaned by getCleanCatalogPath. On a clash, the loop
                    // builds basepath plus the next number until the result is not in paths.
                    String clean = DatabaseFactory.getCleanCatalogPath(path);

                    while (paths.contains(clean)) {
                        clean = new StringBuilder().append(basepath).append(TextUtilities.toString(Integer.valueOf(number++))).toString();
                    }

                    // Recording the chosen path means two layers with the same label get different
                    // tables.
                    paths.add(clean);

                    datasetPaths.put(layer, clean);
                }
            } catch (Throwable t) {
                LOG.severeNoDialog(t);
            }
            
        }
        
        
        
        protected void runGuarded() throws Throwable {
            
            // Uses zero offsets and the coordinate system's getToMeter value as scale. fromRender
            // applies this together with origin to turn render node positions into scene
            // coordinates.
            ToFromWorldOffsetScale scale = new ToFromWorldOffsetScale(new ToFromWorldDouble3D(
                    ICoordsFormatter.Orientation.RIGHT_HAND_ZUP), 0d, 0d, 0d, coordSys.getToMeter());
            
            CEModel model = CEModelProvider.getDefault().getCurrentModel();
                
            IGeodatabase database = null;
            
            try {
                
                File file = new File(context.filename);
    
                try {
                    // An existing file is opened with the second argument true and keeps its
                    // datasets, which is why the constructor avoided their paths. Otherwise a new
                    // geodatabase is created.
                    if(!file.exists()) {
                        database = DRIVER.createGeodatabase(file);
                    } else {
                        database = DRIVER.openGeodatabase(file, true);
                    }
                } catch (GeodatabaseException e) {
                    LOG.severe("Unable to open or create geodatabase " + file + ", aborting export.", e);
                    return;
                }
                
                // Both failure paths return before any table work. The finally below still runs
                // but closes only a non-null database.
                if(database == null) {
                    LOG.severe("Unable to open or create geodatabase " + file + ", aborting export.");
                    return;
                }
                    
                // One spatial reference, derived from the scene coordinate system, is shared by
                // every table created in this loop.
                ISpatialReferenceInfo info = SpatialReferences.getSpatialReferenceInfo(coordSys);
                
                for (Map.Entry<CEStreetLayer, List<CEStreetSegment>> entry : segments.entrySet()) {
                    
                    // Each layer's table is created at the root with polyline geometry and the
                    // path picked in the constructor.
                    ITable table = database.createTable(new TableDefinition(datasetPaths.get(entry.getKey()),
                            IShapeBuffer.GeometryType.esriGeometryPolyline, info).toString(), IGeodatabase.ROOT);
                    
                    // Load-only mode and the write lock bracket the inserts. They are released
                    // after the try/catch, so an error inside the loop still reaches the unlock
                    // and closeTable.
                    table.loadOnlyMode(true);
                    table.setWriteLock();
                    
                    try {
    
                        // A new NamePreparator per table, so column names are made unique within
                        // that table only.
                        NamePreparator np = new NamePreparator(true, '_', 64);
    
                        // Columns must exist before any row is inserted. fields maps each
                        // attribute key to the column name actually created for it.
                        Map<String, String> fields = setupFields(table, entry.getValue(), model, np);
    
                        for (CEStreetSegment segment : entry.getValue()) {
                            
                            double[] p0r = segment.getNode0().getPosition();
                            double[] p1r = segment.getNode1().getPosition();
                            
                            double[] p0 =
                                    CoordSysUtilities.fromRender(scale, origin, p0r);
                            
                            double[] p1 = 
                                    CoordSysUtilities.fromRender(scale, origin, p1r);
    
                            // Shape buffer layout: x and y interleaved for the two nodes, Z values
                            // kept separate, and parts holding the start index 0 of the single
                            // part.
                            double[] points = {p0[0], p0[1], p1[0], p1[1]};
                            double[] zs = {p0[2], p1[2]};
                            int[] parts = {0};
                            
                            IRow row = table.createRowObject();
    
                            // Sized for the one part and two points set just below.
                            IMultiPartShapeBuffer geometry = row.newMultiPartShapeBuffer(IShapeBuffer.ShapeType.shapePolylineZ, 1, 2, 0);
    
                            geometry.setPoints(points);
                            geometry.setParts(parts);
                            geometry.setZs(zs);
    
                            // The extent is computed after points and Zs are set and before the
                            // geometry is attached to the row.
                            geometry.calculateExtent();
                            row.setGeometry(geometry);
                            setFieldValues(row, fields, segment);
                            table.insert(row);

                            // Each segment gets its own row object, closed once it has been
                            // inserted.
                            row.close();
                        }
                        
                    } catch (Throwable t) {
                        LOG.severeNoDialog("Graph exporter encountered an error, aborting.", t);
                    }
                    
                    table.loadOnlyMode(false);
                    table.freeWriteLock();
                    
                    database.closeTable(table);
                }
                

            } finally {
                if (database != null) {
                    try {
                        // Closing errors are logged, not thrown, so they do not replace an
                        // exception already leaving the try.
                        DRIVER.closeGeodatabase(database);
                    } catch (GeodatabaseException e) {
                        LOG.severeNoDialog(e);
                    }
                }   
            }
    
        }
        
        /**
         * Builds the columns of one layer's table from the attribute keys of all its segments.
         * String keys become 100-wide string columns, float keys become doubles, and keys of the
         * third set become small integers, which setFieldValues fills with 0 or 1 from boolean
         * values. Returns a map from attribute key to the column name created for it.
         */
        private static Map<String, String> setupFields(ITable table, List<CEStreetSegment> segments,
                CEModel model, NamePreparator np) throws GeodatabaseException {

            Set<String> sNames = new HashSet<>();
            Set<String> fNames = new HashSet<>();
            Set<String> iNames = new HashSet<>();

            AttributeUtilities.addKeys(segments, model.getAttributeMap(),
                    false, true, sNames, fNames, iNames);

            // Collects field metadata from each segment's stored import dataset. Entries are
            // merged in order, so a later segment replaces an earlier one for the same key; the
            // result is used only for aliases.
            Map<String, FieldMetadata> metadata = new LinkedHashMap<>();

            for (CEStreetSegment segment : segments) {

                try {

                    // Segments without a stored reader, or whose lookup throws, contribute no
                    // metadata.
                    DatasetReader reader = FileGDBImportSession.getStoredDatasetReader(model, segment);

                    if (reader != null) {
                        metadata.putAll(reader.getFields());
                    }

                } catch (Throwable t) {
                    // swallow exception
                }
            }

            Map<String, String> lookup = new HashMap<>();
            
            for (String sName : sNames) {

                String tdName = cleanAndUniquify(sName, np);
                // The alias comes from imported metadata when present; otherwise it is the key
                // without CGA prefixes.
                String alias = getAlias(sName, metadata.get(sName));

                lookup.put(sName, tdName);
                table.addField(TableDefinition.createFieldDefinition(tdName, alias, 
                        IFieldInfo.FieldType.esriFieldTypeString,
                        100, null, false));
            }

            for (String fName : fNames) {

                // OBJECTID is skipped here and in setFieldValues, so it never gets a lookup entry
                // or a column from this method.
                if (TableDefinition.OBJECTID.equals(fName)) {
                    continue;
                }

                String tdName = cleanAndUniquify(fName, np);
                String alias = getAlias(fName, metadata.get(fName));

                lookup.put(fName, tdName);
                table.addField(TableDefinition.createFieldDefinition(tdName, alias, 
                        IFieldInfo.FieldType.esriFieldTypeDouble,
                        8, null, false));
            }

            for (String iName : iNames) {

                String tdName = cleanAndUniquify(iName, np);
                String alias = getAlias(iName, metadata.get(iName));

                lookup.put(iName, tdName);
                table.addField(TableDefinition.createFieldDefinition(tdName, alias, 
                        IFieldInfo.FieldType.esriFieldTypeSmallInteger,
                        2, null, false));
            }
            return lookup;
        }
        
        /**
         * This method first returns a clean field key by calling
         * {@link #getCleanFieldKey(String)}, followed by a call to
         * {@link NamePreparator#makeUniqueByNumber(String)}. This ensures that the name
         * to be used as an ESRI field name is unique and unambiguos.
         * 
         * @param key Key for which name is to be retrieved
         * @param np Processor used to make name unique
         * 
         * @return Cleaned and made unique name
         */
        private static String cleanAndUniquify(String key, NamePreparator np) {
            // Two keys that clean to the same name still get distinct columns, because np
            // remembers names it has already returned for this table.
            return np.makeUniqueByNumber(getCleanFieldKey(key));
        }

        /**
         * Clean name from all CGA artifacts.
         * 
         * @param key Key for which name is to be retrieved
         * 
         * @return The cleaned name
         */
        private static String getCleanFieldKey(String key) {
            String name = AttributeUtilities.stripCGAPrefixes(key);
            return DatabaseFactory.getCleanFieldName(name);
        }

        /**
         * Get name to be used as an alias for a field.
         * 
         * @param key Key for which name is to be retrieved
         * @param metadata Metadata from which name may be inferred, if non-null
         * 
         * @return The name to be used
         */
        private static String getAlias(String key, FieldMetadata metadata) {
            
            String alias = null;

            if (metadata != null && metadata.getAlias() != null) {
                alias = metadata.getAlias();
            }

            // A key with no metadata, or with metadata lacking an alias, falls back to the key
            // stripped of CGA prefixes.
            if (alias == null) {
                alias = AttributeUtilities.stripCGAPrefixes(key);
            }
            
            return alias;
        }
        
        private void setFieldValues(IRow row, Map<String, String> lookup, CEStreetSegment segment)
                throws GeodatabaseException {
            
            // Keys are gathered again for this one segment, so only the attributes it has are
            // written, each under the column name found in lookup.
            CEModel model = CEModelProvider.getDefault().getCurrentModel();
            
            Set<String> sNames = new HashSet<>();
            Set<String> fNames = new HashSet<>();
            Set<String> iNames = new HashSet<>();

            AttributeUtilities.addKeys(Collections.singleton(segment),
                    model.getAttributeMap(), false, true, sNames, fNames,
                    iNames);
            
            String sVal;
            for (String sName : sNames) {

                sVal = ((String) AttributeUtilities.getValue(segment,
                        sName, CGABackendInfo.Type.STR, model));

                // A value equal to this single character is stored as an empty string.
                if (sVal.equals("\ue000")) {
                    sVal = EMPTY_STRING;
                }

                // Cut to at most 100 characters to fit the 100-wide string columns; for example, a
                // 130-character value keeps its first 100.
                sVal = sVal.substring(0, Math.min(100, sVal.length()));
                row.setString(lookup.get(sName), sVal);
            }
            
            Double fVal;
            for (String fName : fNames) {

                if (TableDefinition.OBJECTID.equals(fName)) {
                    continue;
                }

                fVal = ((Double) AttributeUtilities.getValue(segment,
                        fName, CGABackendInfo.Type.FLOAT, model));

                row.setDouble(lookup.get(fName), fVal);
            }
            
            Boolean bVal;
            for (String iName : iNames) {

                // The boolean attribute is read as a string. Boolean.valueOf yields true only for
                // "true" in any letter case, so anything else, including null, is written as 0.
                bVal = Boolean.valueOf((String) AttributeUtilities
                        .getValue(segment, iName, CGABackendInfo.Type.BOOL, model));

                row.setShort(lookup.get(iName), (short) (bVal ? 1 : 0));
            }
        }

    }

}
