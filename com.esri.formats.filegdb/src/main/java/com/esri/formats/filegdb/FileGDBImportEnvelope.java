package com.esri.formats.filegdb;

import com.esri.filegdb.util.IDatasetReader;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.ui.WidgetFactory;

/**
 * Utility supplying fields for query string and envelope calculated from database contents.
 * <p>
 * The envelope is delivered as a double array with members as follows:
 * <ul>
 * <li>0: minX
 * <li>1: minY
 * <li>2: extentX
 * <li>3: extentY
 * <li>4: location ordinal
 * </ul>
 */
public class FileGDBImportEnvelope extends AdaptableHelper {
    
    public static final String AF_QUERY = "SELECT * WHERE"; //$NON-NLS-1$
    
    public static final String AF_ENV = "Selection Envelope"; //$NON-NLS-1$
    
    public static final String DEFAULT_SQL_QUERY = "OBJECTID > 0"; //$NON-NLS-1$
    
    public static final WidgetFactory.Location DEFAULT_LOCATION = WidgetFactory.Location.SOUTH_WEST;
    
    private String sqlQuery = DEFAULT_SQL_QUERY;

    private double[] env = {0, 0, 0, 0, DEFAULT_LOCATION.ordinal()};

    /** Guard flag -- if true, do not replace app-specific env values */
    private boolean envGuard = false;

    @AdaptableField(name=AF_QUERY, prefix="10") //$NON-NLS-1$
    public String getSqlQuery() {
        return sqlQuery;
    }

    
    @AdaptableField(name=AF_QUERY)
    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    @AdaptableField(name=AF_ENV, prefix="15", flags=Flags.Flag.RECTANGLE) //$NON-NLS-1$
    public double[] getEnv() {
        return this.env;
    }

    @AdaptableField(name=AF_ENV)
    public void setEnv(double[] env) {
        if (!envGuard) {
            // The caller's array is kept, not copied, so later reset calls write into it. While
            // the guard is set, incoming values are ignored.
            this.env = env;
        }
    }
    
    public void setEnvGuard(boolean envGuard) {
        this.envGuard = envGuard;
    }

    public boolean getEnvGuard() {
        return this.envGuard;
    }

    public void reset(DatabaseReader source) {

        if (!envGuard) {

            if (source == null) {

                // Only the four geometry slots are cleared. Slot 4 holds the location and is set
                // below.
                for (int i = 0; i < 4; ++i) {
                    env[i] = 0;
                }

            } else {

                C3DBoundingBox box = new C3DBoundingBox();

                // Layers that the source reports as inactive add nothing to the envelope.
                for (IDatasetReader reader : source.getDatasetReaders()) {
                    // only take active layers into account
                    if(source.isActive(reader))
                        box.add(reader.getBoundingBox());
                }
                env[0] = box.getMinX();
                env[1] = box.getMinY();
                env[2] = box.getExtentX();
                env[3] = box.getExtentY();
            }

            // The location slot is restored to the default on every unguarded reset, whether or
            // not a source is given.
            env[4] = DEFAULT_LOCATION.ordinal();
        }

        // Listeners are notified even when the guard left the envelope unchanged.
        updateAll();
    }

    public double[] getEnvelope() {
        return env;
    }
    
    public WidgetFactory.Location getLocation() {
        // Slot 4 stores the location ordinal as a double.
        return WidgetFactory.Location.getLocation(env[4]);
    }

    public double[] getMinMax() {
        return WidgetFactory.Location.toMinMax(env);
    }

}
