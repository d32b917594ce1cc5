/*
 * Copies the supported fields of one geodatabase dataset's rows onto CGA attribute objects, then
 * attaches the fields of related rows to those same objects. The constructor filters and caches
 * the field definitions and creates one empty lookup map per relationship primary key.
 * importFields must run on the primary rows first, because it fills those maps with each row's key
 * value mapped to its object. tryImportRelatedFields then walks the related rows and finds the
 * receiving object through the foreign key value in that cache. It writes each related field as a
 * single value or as an appended array element, depending on cardinality. All writes go through
 * the session's shared attribute map.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IRow;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEObjectAttributeMap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.rcp.Log;

public class FieldImporter extends FieldHandler {

    private static final Log LOG = Activator.getDefault().log;

    protected IDatasetReader primaryDataset;
    protected CEObjectAttributeMap objectAttributeMap;
    /**
     * Only the fields that pass shouldIgnoreField without a relationship, stored as CachedFieldDef
     * copies so that name and type are read from the backend once.
     */
    protected List<IFieldDef> fields;
    /**
     * Computed once by the session from the dataset and stamped on every object that importFields
     * handles.
     */
    protected String primaryDatasetID;
    /**
     * A cache for relationships is used in order to support bidirectional
     * relationships. The cache maps primary key -> (Map:)(primary key value ->
     * instance object).
     */
    protected Map<String, Map<Object, IAttributeObject>> relationshipReferenceCache;

    /**
     * shouldIgnoreField skips any field whose type is not in this set, for both primary and
     * related rows; tryGetTargetAttribute accepts the same types as keys, except Date.
     */
    protected static final EnumSet<FieldType> SUPPORTED_FIELD_TYPES = EnumSet
            .of(FieldType.esriFieldTypeOID, FieldType.esriFieldTypeSmallInteger,
                    FieldType.esriFieldTypeInteger, FieldType.esriFieldTypeSingle,
                    FieldType.esriFieldTypeDouble, FieldType.esriFieldTypeString,
                    FieldType.esriFieldTypeDate);

    /**
     * @throws GeodatabaseException 
     */
    public FieldImporter(FileGDBImportSession session, IDatasetReader dataset, List<IFieldDef> fields) throws GeodatabaseException {
        this.primaryDataset = dataset;
        this.objectAttributeMap = session.attributeMap;

        // The capacity is the unfiltered count; ignored fields are dropped, so the list may end up
        // shorter.
        this.fields = new ArrayList<IFieldDef>(fields.size());
        for (IFieldDef fieldDef : fields) {
            // Passing null means the relationship exclusions (foreign key, OBJECTID) are not
            // applied to the primary dataset's own fields.
            if (shouldIgnoreField(fieldDef, null))
                continue;
            this.fields.add(new CachedFieldDef(fieldDef));
        }
        
        this.primaryDatasetID = session.composeDatasetID(dataset);

        this.relationshipReferenceCache = new HashMap<String, Map<Object, IAttributeObject>>();
        // Relationships that share a primary key name share one map; the null check creates only
        // one map per distinct key name. The keys created here are what hasRelationship reports.
        for (RelationshipClassInfo info : dataset.getRelationships()) {
            String primaryKey = info.getPrimaryKey();
            Map<Object, IAttributeObject> attrMap = this.relationshipReferenceCache.get(primaryKey);
            if (attrMap == null) {
                attrMap = new HashMap<Object, IAttributeObject>();
                this.relationshipReferenceCache.put(primaryKey, attrMap);
            }
        }
    }

    public void importFields(IAttributeObject cgaObject, IRow row) throws GeodatabaseException {
        // The dataset ID is written before any field, so it is set even when no field is
        // importable.
        FileGDBImportSession.putDatasetID(objectAttributeMap, cgaObject, primaryDatasetID);

        for (IFieldDef fieldDef : fields) {
            String fieldName = fieldDef.getName();
            FieldType fieldType = fieldDef.getType();
            // The raw value, not the converted one, later becomes the cache key, so it has to
            // equal the key object that tryGetTargetAttribute builds from the foreign key field.
            Object gdbValue = getGDBValue(row, fieldName, fieldType);
            Object cgaValue = gdbToCGA(fieldType, gdbValue);
            assert cgaValue != null;

            String cgaAttributeName = fieldName;
            boolean putValue = true;

            // Field names equal to ruleFile or startRule in any letter case are renamed to the CE
            // rule attributes; every other field keeps its geodatabase name as the attribute name.
            if ("ruleFile".equalsIgnoreCase(fieldName)) {
                // map ruleFile to CE attribute
                cgaAttributeName = "/ce/rule/ruleFile";

                // don't store empty values
                if (cgaValue == "\ue000") {
                    putValue = false;
                }
            } else if ("startRule".equalsIgnoreCase(fieldName)) {
                // map startRule to CE attribute
                cgaAttributeName = "/ce/rule/startRule";

                // don't store empty values
                if (cgaValue == "\ue000") {
                    putValue = false;
                }
            }

            if (putValue)
                putAttribute(cgaObject, cgaAttributeName, cgaValue);

            // update the relationship cache (for allowing bi-directional lookup)
            Map<Object, IAttributeObject> attrMap = this.relationshipReferenceCache.get(cgaAttributeName);
            // The cache is looked up by attribute name, which is the field name except for the two
            // renamed rule fields; a field that is not the primary key of any relationship finds
            // no map and is skipped.
            if (attrMap == null)
                continue;
            // Null raw values are not cached, so rows with a null key never become relationship
            // targets; a repeated key value replaces the earlier object, so the last imported row
            // wins.
            if (gdbValue != null)
                attrMap.put(gdbValue, cgaObject);
        }
    }

    /**
     * True only for primary keys named by the dataset's relationships at construction, whether or
     * not any rows were imported since.
     */
    public boolean hasRelationship(String primaryKey) {
        return this.relationshipReferenceCache.containsKey(primaryKey);
    }

    /**
     * The foreign key field is matched by exact, case-sensitive name; if it is absent, no row is
     * read and the method returns. Otherwise every row is read to the end, and rows whose foreign
     * key finds no cached object are skipped.
     */
    public void tryImportRelatedFields(IEnumRows rows, RelationshipClassInfo info) throws GeodatabaseException {
        IFieldDef foreignKeyFieldDef = null;
        for (IFieldDef fieldDef : rows.getFields()) {
            if (fieldDef.getName().equals(info.getForeignKey())) {
                foreignKeyFieldDef = fieldDef;
                break;
            }
        }

        if (foreignKeyFieldDef == null)
            return;

        IRow row;
        while ((row = rows.next()) != null) {
            // get target attribute using foreign key
            IAttributeObject cgaObject = tryGetTargetAttribute(info.getPrimaryKey(), foreignKeyFieldDef, row);
            if (cgaObject == null)
                continue;
            addRelatedAttribute(cgaObject, row, info);
        }
    }

    /**
     * Each related field that survives shouldIgnoreField (so not the foreign key, OBJECTID or
     * shape length and area) becomes an attribute named by relatedFieldToAttributeName. With
     * ONE_TO_ONE a later matching row overwrites the value; with ONE_TO_MANY each matching row
     * appends one element, so three related rows give a three-element array. Other cardinalities
     * still read every value but write nothing.
     */
    protected void addRelatedAttribute(IAttributeObject receiver, IRow row, RelationshipClassInfo ri) throws GeodatabaseException {
        for (IFieldDef fieldDef : row.getFields()) {
            if (shouldIgnoreField(fieldDef, ri))
                continue;

            String fieldName = fieldDef.getName();
            FieldType fieldType = fieldDef.getType();
            String cgaAttributeName = relatedFieldToAttributeName(ri, fieldName);
            Object gdbValue = getGDBValue(row, fieldName, fieldType);
            Object cgaValue = gdbToCGA(fieldType, gdbValue);

            // only 1:1 and 1:n cardinalities are handled
            switch (ri.getCardinality()) {
            case ONE_TO_ONE:
                putAttribute(receiver, cgaAttributeName, cgaValue);
                break;
            case ONE_TO_MANY:
                putArrayAttribute(receiver, cgaAttributeName, cgaValue);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns null when the primary key has no cache map, the foreign key is null, or its type is
     * Date or unsupported. The key is boxed from the typed getter, e.g. a SmallInteger 7 becomes
     * Short 7, which matches only a cached Short 7 because boxed values of different classes are
     * never equal.
     */
    protected IAttributeObject tryGetTargetAttribute(String primaryKey, IFieldDef foreignKeyFieldDef, IRow row) throws GeodatabaseException {
        Map<Object, IAttributeObject> attrMap = this.relationshipReferenceCache.get(primaryKey);
        if (attrMap == null)
            return null;

        String fieldName = foreignKeyFieldDef.getName();
        if (row.isNull(fieldName))
            return null;

        Object id;
        switch (foreignKeyFieldDef.getType()) {
        case esriFieldTypeSmallInteger:
            id = row.getShort(fieldName);
            break;
        case esriFieldTypeInteger:
            id = row.getInteger(fieldName);
            break;
        case esriFieldTypeSingle:
            id = row.getFloat(fieldName);
            break;
        case esriFieldTypeDouble:
            id = row.getDouble(fieldName);
            break;
        case esriFieldTypeString:
            id = row.getString(fieldName);
            break;
        // For an OID foreign key the row's own object ID is used instead of reading the field by
        // name.
        case esriFieldTypeOID:
            id = row.getOID();
            break;
        case esriFieldTypeDate:
        default:
            return null;
        }

        return attrMap.get(id);
    }

    /**
     * With ri null only the type and the computed shape fields are checked; with a relationship
     * the foreign key and OBJECTID are skipped too, all compared case-insensitively.
     */
    protected boolean shouldIgnoreField(IFieldDef fieldDef, RelationshipClassInfo ri) throws GeodatabaseException {
        String name = fieldDef.getName();
        FieldType ft = fieldDef.getType();

        if (!SUPPORTED_FIELD_TYPES.contains(ft))
            return true;

        // do not import Shape_Length, Shape_Area (computed fields)
        if (name.equalsIgnoreCase("Shape_Length"))
            return true;
        if (name.equalsIgnoreCase("Shape_Area"))
            return true;

        if (ri != null) {
            // do not import foreign key and object id for relationship
            if (name.equalsIgnoreCase(ri.getForeignKey()))
                return true;
            if (name.equalsIgnoreCase("OBJECTID"))
                return true;
        }

        return false;
    }

    protected void putAttribute(IAttributeObject ao, String name, Object value) {
        put(objectAttributeMap, ao, name, value);
    }

    /**
     * Appends the value when the existing attribute's type matches the value's type, and logs and
     * drops the value on a mismatch. A missing attribute is started at index 0. A value that is
     * not Double, Boolean or String leaves mapType null, so it collides with any existing
     * attribute, and put ignores it otherwise.
     */
    protected void putArrayAttribute(IAttributeObject ao, String name, Object value) {
        // determine type
        SimpleType mapType = null;
        if (value instanceof Double)
            mapType = SimpleType.FLOAT;
        else if (value instanceof Boolean)
            mapType = SimpleType.BOOL;
        else if (value instanceof String)
            mapType = SimpleType.STR;

        // query existing attribute
        SimpleType type = objectAttributeMap.getType(ao, name);
        if (type != null) {
            if (type == mapType) {
                // type and value match - put to array
                int index = objectAttributeMap.getArraySize(ao, name);
                put(objectAttributeMap, ao, name, index, value);
            } else {
                // type not matching - ignore
                LOG.severe("attribute array type collision - ignoring value");
            }
        } else {
            // type unknown as attribute does not yet exist, assume array-based
            // assignment
            put(objectAttributeMap, ao, name, 0, value);
        }
    }

    /**
     * Only Double, Boolean and String values are written; any other value, null included, is
     * dropped without notice.
     */
    static protected void put(CEObjectAttributeMap attrMap, IAttributeObject ao, String name, Object value) {
        if (value instanceof Double)
            attrMap.putNoUpdate(ao, name, ((Double) value).doubleValue());
        else if (value instanceof Boolean)
            attrMap.putNoUpdate(ao, name, ((Boolean) value).booleanValue());
        else if (value instanceof String)
            attrMap.putNoUpdate(ao, name, (String) value);
    }

    /**
     * Uses the same type dispatch as the unindexed put, writing one array element at the given
     * index.
     */
    static protected void put(CEObjectAttributeMap attrMap, IAttributeObject ao, String name, int index, Object value) {
        if (value instanceof Double)
            attrMap.putNoUpdate(ao, name, index, ((Double) value).doubleValue());
        else if (value instanceof Boolean)
            attrMap.putNoUpdate(ao, name, index, ((Boolean) value).booleanValue());
        else if (value instanceof String)
            attrMap.putNoUpdate(ao, name, index, (String) value);
    }

    /**
     * A buffered IFieldDef implementation so we don't have to fetch from the
     * backend repeatedly.
     */
    static private class CachedFieldDef implements IFieldDef {
        private String name;
        private FieldType type;

        /**
         * Name and type are read only here, which is where the checked exception can arise. Every
         * other getter returns a stored or fixed value, so alias, length, nullability and handle
         * are not carried over.
         */
        public CachedFieldDef(IFieldDef fieldDef) throws GeodatabaseException {
            this.name = fieldDef.getName();
            this.type = fieldDef.getType();
        }

        /**
         * The copy holds no backend handle: setting one is ignored and getHandle returns 0.
         */
        public void setHandle(long handle) {
            // no-op
        }

        public long getHandle() {
            return 0;
        }

        @Override
        public String getName() throws GeodatabaseException {
            return this.name;
        }

        @Override
        public String getAlias() throws GeodatabaseException {
            return null;
        }

        @Override
        public FieldType getType() throws GeodatabaseException {
            return this.type;
        }

        public int getLength() throws GeodatabaseException {
            return 0;
        }

        public boolean getIsNullable() throws GeodatabaseException {
            return false;
        }
    }
}
