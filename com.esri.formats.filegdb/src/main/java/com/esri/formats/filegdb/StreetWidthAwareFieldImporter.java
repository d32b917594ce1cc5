/*
 * Imports the rows of a related table onto target attribute objects. When the table has usable
 * segment index, connected type and distance fields, the rows become street widths; otherwise they
 * become plain related attributes. A segment count must be stored through recordSegments for each
 * attribute object before rows are imported, because addStreetWidthAttribute ignores objects that
 * have no count. tryImportRelatedFields scans the field definitions, chooses the mode once for the
 * whole table and then walks the rows. Each valid street-width row is passed to StreetWidthUtils
 * together with the inherited objectAttributeMap.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IRow;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.StreetWidthUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreetWidthAwareFieldImporter extends FieldImporter {

    /**
     * Segment count for each attribute object. It is written only by recordSegments and read by
     * addStreetWidthAttribute.
     */
    protected Map<IAttributeObject, Integer> segmentCounts = new HashMap<IAttributeObject, Integer>();

    public StreetWidthAwareFieldImporter(FileGDBImportSession session,
            IDatasetReader datasetReader, List<IFieldDef> allFields) throws GeodatabaseException
    {
        super(session, datasetReader, allFields);
    }

    /**
     * Tries to import fields from the rows of a related table. Each row is
     * matched to a target attribute object via the relationship's keys. If the
     * related table provides "Segment Index", "Connected to Type" and
     * "Distance" fields of suitable types, street widths are added to the
     * matching attribute objects; otherwise the rows are imported as related
     * attributes.
     *
     * @param rows
     *            the rows of the related table
     * @param relInfo
     *            the relationship class linking the related table to the
     *            target attribute objects
     *
     * @throws GeodatabaseException
     */
    @Override
    public void tryImportRelatedFields(IEnumRows rows, RelationshipClassInfo relInfo) throws GeodatabaseException {
        IFieldDef foreignKeyDef = null;

        IFieldDef segmentIndexDef = null;
        IFieldDef connectedTypeDef = null;
        IFieldDef distanceDef = null;

        // The three street-width fields are matched by alias and the foreign key by name. If two
        // fields share an alias, the later one wins.
        for (IFieldDef field : rows.getFields()) {
            if (field.getAlias().equals("Segment Index")) {
                segmentIndexDef = field;
            }
            if (field.getAlias().equals("Connected to Type")) {
                connectedTypeDef = field;
            }
            if (field.getAlias().equals("Distance")) {
                distanceDef = field;
            }
            if (field.getName().equals(relInfo.getForeignKey())) {
                foreignKeyDef = field;
            }
        }

        // All three fields must exist and have numeric or string types as listed. If any check
        // fails, every row goes through addRelatedAttribute instead.
        boolean useStreetWidth = (segmentIndexDef != null && connectedTypeDef != null && distanceDef != null &&
                (segmentIndexDef.getType() == IFieldInfo.FieldType.esriFieldTypeSmallInteger || segmentIndexDef.getType() == IFieldInfo.FieldType.esriFieldTypeInteger) &&
                connectedTypeDef.getType() == IFieldInfo.FieldType.esriFieldTypeString &&
                (distanceDef.getType() == IFieldInfo.FieldType.esriFieldTypeSingle || distanceDef.getType() == IFieldInfo.FieldType.esriFieldTypeDouble));

        // Without the foreign key no row can be matched to a target, so nothing is imported, not
        // even related attributes.
        if (foreignKeyDef == null)
            return;

        IRow row = rows.next();
        while (row != null) {
            IAttributeObject attributes = tryGetTargetAttribute(relInfo.getPrimaryKey(), foreignKeyDef, row);
            // A row whose key matches no target object is skipped.
            if (attributes != null) {
                if(useStreetWidth)
                    addStreetWidthAttribute(attributes, row, segmentIndexDef, connectedTypeDef, distanceDef);
                else
                    addRelatedAttribute(attributes, row, relInfo);
            }

            row = rows.next();
        }
    }

    void addStreetWidthAttribute(IAttributeObject attributeObject, IRow row, IFieldDef segmentIndexField, IFieldDef connectedTypeField, IFieldDef distanceField) throws GeodatabaseException {

        // If no segment count was recorded for this object, the row is dropped silently.
        Integer numSeg = segmentCounts.get(attributeObject);
        if (numSeg == null)
            return;

        int numSegments = numSeg.intValue();

        int segmentIndex = -1;
        if (row.isNull(segmentIndexField.getName()))
            return;

        // Any other type leaves the index at -1, which the range check below rejects.
        if (segmentIndexField.getType() == IFieldInfo.FieldType.esriFieldTypeSmallInteger) {
            segmentIndex = row.getShort(segmentIndexField.getName());
        } else if (segmentIndexField.getType() == IFieldInfo.FieldType.esriFieldTypeInteger) {
            segmentIndex = row.getInteger(segmentIndexField.getName());
        }

        // Keeps the index within 0 to numSegments minus 1. If the count is zero or negative, this
        // check also returns early, so the modulo below never divides by zero.
        if (segmentIndex < 0 || segmentIndex >= numSegments)
            return;


        String connectedType = null;
        if (row.isNull(connectedTypeField.getName()))
            return;
        if (connectedTypeField.getType() == IFieldInfo.FieldType.esriFieldTypeString) {
            connectedType = row.getString(connectedTypeField.getName());
        }

        // Only rows connected to roads count. The comparison ignores case.
        if (connectedType == null || !connectedType.equalsIgnoreCase("TransportNetwork/Road"))
            return;

        double distance = 0;
        if (row.isNull(distanceField.getName()))
            return;
        if (distanceField.getType() == IFieldInfo.FieldType.esriFieldTypeSingle) {
            distance = row.getFloat(distanceField.getName());
        } else if (distanceField.getType() == IFieldInfo.FieldType.esriFieldTypeDouble) {
            // A distance of any other type causes the row to be skipped.
            distance = row.getDouble(distanceField.getName());
        } else
            return;

        // Reverses the segment order while keeping segment 0 in place. For example, with 4
        // segments, index 0 stays 0, index 1 becomes 3 and index 3 becomes 1.
        StreetWidthUtils.addStreetWidthNoUpdate(attributeObject, (numSegments - segmentIndex) % numSegments, distance, objectAttributeMap);
    }

    /**
     * Recording the same object again replaces its earlier count. Call this before importing that
     * object's related rows.
     */
    public void recordSegments(IAttributeObject attributeObject, Integer segments) {
        segmentCounts.put(attributeObject, segments);
    }

}
