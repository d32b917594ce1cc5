/*
 * Builds a small geodatabase with TestGdb, reads two rows of its Things table through
 * FieldImporter and checks the attributes that end up in the session's attribute map. The first
 * row has a value in every field, and the second row has only nulls, written as \N. Each
 * relationship of Things is then given to tryImportRelatedFields with the rows of its destination
 * table, so related values join the same attribute objects. DatabaseReader.create opens the reader
 * and DatabaseReader.destroy releases it in the finally block.
 */
package com.esri.formats.filegdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.ITable;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.prt.clients.ce.IAttributeObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FieldImporterTest {
	@TempDir
	File tmp;

	@Test
	void fieldsBecomeTypedAttributesAndRelatedRowsAttributesOfTheirOrigin() throws Exception {
		// Notes rows 1 and 2 point at I = 40000 of Things row 1, and Notes row 3 points at 7,
		// which no Things row has; Extra has one row for 40000. Both relationships join on
		// Things.I, one one-to-many and one one-to-one.
		new TestGdb(new File(tmp, "t.gdb")).table("Things", null, "OBJECTID OID, S SmallInteger, I Integer, F Single, D Double, T String, W Date, G GUID, Shape_Length Double, "
				+ "ruleFile String, startRule String", //
				"1\t3\t40000\t1.5\t2.25\thello\t2020-01-02T03:04:05Z\t{0A0B}\t12\trules/a.cga\tLot", //
				"2\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N\t\\N")
				.table("Notes", null, "OBJECTID OID, THING Integer, NOTE String", "1\t40000\ta", "2\t40000\tb", "3\t7\torphan")
				.table("Extra", null, "OBJECTID OID, THING Integer, LEVEL Double", "1\t40000\t9.5")
				.relationship("ThingNotes", "OneToMany", "Things", "I", "Notes", "THING")
				.relationship("ThingExtra", "OneToOne", "Things", "I", "Extra", "THING");
		DatabaseReader db = DatabaseReader.create(XFile.get(new File(tmp, "t.gdb")));
		try {
			IDatasetReader things = db.getDatasetReader("\\Things");
			// The cursor yields the full row first and the all-null row second, and the two
			// importFields calls below rely on that order.
			IEnumRows rows = things.openDataset().search("*", "", true);
			FileGDBImportSession session = new FileGDBImportSession();
			FieldImporter importer = new FieldImporter(session, things, rows.getFields());
			// Two empty anonymous implementations serve only as distinct keys in the session's
			// attribute map.
			IAttributeObject full = new IAttributeObject() {
			}, empty = new IAttributeObject() {
			};
			importer.importFields(full, rows.next());
			importer.importFields(empty, rows.next());
			for (RelationshipClassInfo relationship : things.getRelationships()) {
				assertTrue(importer.hasRelationship(relationship.getPrimaryKey()));
				ITable related = db.getDatasetReader(relationship.getDestinationDatasetPath()).openDataset();
				importer.tryImportRelatedFields(related.search("*", "", true), relationship);
			}

			Map<String, Object> a = session.attributeMap.getAttributes(full);
			// Numeric fields of every width come back as doubles, so SmallInteger 3 becomes 3.0.
			// The date comes back as an ISO-8601 string with milliseconds.
			Map.of("OBJECTID", 1.0, "S", 3.0, "I", 40000.0, "F", 1.5, "D", 2.25, "T", "hello", "W", "2020-01-02T03:04:05.000Z")
					.forEach((field, value) -> assertEquals(value, a.get(field), field));
			// Fields named ruleFile and startRule are stored under the /ce/rule/ prefix, not under
			// their own names.
			assertEquals("rules/a.cga", a.get("/ce/rule/ruleFile"));
			assertEquals("Lot", a.get("/ce/rule/startRule"));
			assertFalse(a.containsKey("G") || a.containsKey("Shape_Length"), "unsupported and computed fields are left out");
			// Notes row 3 (THING 7) matches nothing, so the one-to-many list holds only a and b,
			// in row order. The attribute name is the destination table, an underscore and the
			// field.
			assertEquals(List.of("a", "b"), a.get("Notes_NOTE"), "1:n: an array");
			assertEquals(9.5, a.get("Extra_LEVEL"), "1:1: a value");
			assertFalse(a.containsKey("Notes_THING") || a.containsKey("Notes_OBJECTID"), "the related keys are left out");

			// For the second row, null numbers read as NaN, and null strings and dates read as the
			// same marker string. Empty rule fields and a key with no related rows add nothing.
			Map<String, Object> e = session.attributeMap.getAttributes(empty);
			assertEquals(Double.NaN, e.get("S"));
			assertEquals("\ue000", e.get("T"));
			assertEquals("\ue000", e.get("W"));
			assertFalse(e.containsKey("/ce/rule/ruleFile") || e.containsKey("Notes_NOTE"), "no empty rule, no related rows");
			// The object also keeps the ID of the dataset it came from, and that ID maps back to
			// the path \Things.
			assertEquals(FileGDBImportSession.getDatasetPath(FileGDBImportSession.getDatasetID(session.attributeMap, empty)), "\\Things");
		} finally {
			DatabaseReader.destroy(db);
		}
	}
}
