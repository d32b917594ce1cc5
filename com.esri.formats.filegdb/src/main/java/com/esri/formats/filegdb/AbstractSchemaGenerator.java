/*
 * Builds ArcGIS-style XML schema text for a geodatabase dataset with the JDK DOM and transformer
 * APIs. A subclass fills a fresh document in createDocument, and toString serializes it. The
 * static helpers build the shared pieces (Field, Index and SpatialReference elements), which
 * subclasses attach where they need them. createFieldDefinition also has a public form that
 * returns one field as an XML fragment. Errors during building or serializing are swallowed and
 * yield an empty string, so callers cannot tell a failure from empty output.
 */
package com.esri.formats.filegdb;

import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdbapi.SpatialReferences;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.corebounce.rcp.Log;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class for Geodatabase schema generation.
 */
public abstract class AbstractSchemaGenerator {

	/**
	 * Set when the class is initialized, so the first use of this class may create the plugin
	 * Activator through getDefault.
	 */
	private static final Log LOG = Activator.getDefault().log;

	public static final String STRING_FIELD_SHORTENING_INDICATOR = "...";

	protected String path;

	protected String alias;

	protected FieldMetadata indexField;

	private String name;

	public AbstractSchemaGenerator(final String path, final String alias, final FieldMetadata indexField) {
		this.path = path;
		this.alias = alias;
		this.indexField = indexField;
	}

	protected abstract void createDocument(Document document) throws DOMException, SAXException,
			IOException, ParserConfigurationException;

	@Override
	public String toString() {
		// Each call builds and serializes a new document, so the subclass's createDocument runs
		// again every time. The ENCODING property only affects the XML declaration, since the
		// StringWriter holds characters, not bytes. Any exception, including one thrown by
		// createDocument, is printed and turns into an empty string.
		try {
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			document.setXmlStandalone(true);
			createDocument(document);
			final StringWriter writer = new StringWriter();
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.getBuffer().toString();
		} catch (final Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	protected String getName() {
		// Resolved from path on the first call and cached, so a later change to path is not
		// reflected.
		if (this.name == null) {
			this.name = DatasetReader.getName(this.path);
		}
		return this.name;
	}

	/**
	 * Declares the xsi, xs and esri prefixes that the xsi:type attributes written by the helpers
	 * below depend on; it belongs on the root of whichever element tree uses them.
	 */
	protected static void addNamespaceAttributes(final Element element) {
		element.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		element.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
		element.setAttribute("xmlns:esri", "http://www.esri.com/schemas/ArcGIS/10.1");
	}

	public static String createFieldDefinition(final FieldMetadata field, final Object value,
			final boolean nullable, final boolean required) {
		try {
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			document.setXmlStandalone(false);
			// The field element becomes the document root, using the esri: prefix, no child
			// element, and the field's own name, alias, type, domain and length. Only the root tag
			// carries the prefix; its children are unprefixed.
			final Element root = (Element) document.appendChild(createFieldDefinition(document,
					"esri:", field.getName(), field.getAlias(), field.getType(), nullable, field
							.getDomain(), field.getLength(), null, value, required));
			addNamespaceAttributes(root);
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Leaving out the XML declaration lets the result be embedded as a fragment.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			final DOMSource source = new DOMSource(document);
			final StringWriter writer = new StringWriter();
			transformer.transform(source, new StreamResult(writer));
			return writer.getBuffer().toString();
		} catch (final Exception e) {
			// Failures are logged without a dialog and reach the caller only as an empty string.
			LOG.severeNoDialog(e);
			return "";
		}
	}

	/**
	 * Appends children in a fixed order: Name, Type, IsNullable, Length, Precision and Scale, then
	 * the optional Required and childElement, AliasName, ModelName, the domain and the default
	 * value. Precision and Scale are always written as 0, whatever the type. The prefix is applied
	 * only to the Field tag itself.
	 */
	protected static Element createFieldDefinition(final Document document, final String prefix,
			final String fName, final String fAlias, final IFieldInfo.FieldType fType,
			final boolean nullable, final Domain fDomain, final int length,
			final Element childElement, final Object defaultValue, final boolean required)
			throws SAXException, IOException, ParserConfigurationException {
		final Element field = document.createElement(prefix + "Field");
		field.setAttribute("xsi:type", "esri:Field");
		addTextNode(document, field, "Name", fName);
		addTextNode(document, field, "Type", fType.toString());
		addTextNode(document, field, "IsNullable", nullable ? "true" : "false");
		addTextNode(document, field, "Length", String.valueOf(length));
		addTextNode(document, field, "Precision", "0");
		addTextNode(document, field, "Scale", "0");
		if (required) {
			addTextNode(document, field, "Required", "true");
		}
		if (childElement != null) {
			field.appendChild(childElement);
		}
		// A null alias falls back to the field name.
		addTextNode(document, field, "AliasName", fAlias != null ? fAlias : fName);
		addTextNode(document, field, "ModelName", fName);
		if (fDomain != null) {
			// The domain writes its own content into the field element.
			fDomain.toDOM(field);
		}
		if (defaultValue != null) {
			final Element defaultElement = (Element) field
					.appendChild(document.createElement("DefaultValue"));
			defaultElement.setTextContent(defaultValue.toString());
			// The xsi:type of the default comes from fType.toXML(), while its text is just
			// defaultValue.toString().
			defaultElement.setAttribute("xsi:type", fType.toXML());
		}
		return field;
	}

	/**
	 * Builds a unique, ascending index named FDO_ plus the field name (field ROAD_ID gives
	 * FDO_ROAD_ID). It wraps a single field definition, which is not nullable and has no alias,
	 * domain or default, inside Fields and FieldArray.
	 */
	protected static Element createIndexDefinition(final Document document, final String fName,
			final IFieldInfo.FieldType fType, final int length, final boolean required)
			throws DOMException, SAXException, IOException, ParserConfigurationException {
		final Element index = document.createElement("Index");
		index.setAttribute("xsi:type", "esri:Index");
		addTextNode(document, index, "Name", "FDO_" + fName);
		addTextNode(document, index, "IsUnique", "true");
		addTextNode(document, index, "IsAscending", "true");
		final Element indexFields = (Element) index.appendChild(document.createElement("Fields"));
		indexFields.setAttribute("xsi:type", "esri:Fields");
		final Element indexFieldArray = (Element) indexFields.appendChild(document
				.createElement("FieldArray"));
		indexFieldArray.setAttribute("xsi:type", "esri:ArrayOfField");
		indexFieldArray.appendChild(createFieldDefinition(document, "", fName, null, fType,
				false, null, length, null, null, required));
		return index;
	}

	/**
	 * Limits a string to 100 chars, replacing the characters after the limit
	 * with '...' if the string is too long.
	 * 
	 * @param text
	 *            input string
	 * @return a string with a max of 100 chars
	 */
	public static String ensureStringAttributeLength(final String text) {
		// Example: a 150-character string keeps its first 97 characters and gains the
		// three-character indicator, giving exactly 100. A string of exactly 100 characters is
		// returned unchanged. Because this branch needs more than 100 characters, Math.min always
		// picks 97. A null text throws NullPointerException.
		if (text.length() > 100) {
			return text.substring(0, Math.min(100 - STRING_FIELD_SHORTENING_INDICATOR.length(),
					text.length()))
					+ STRING_FIELD_SHORTENING_INDICATOR;
		} else {
			return text;
		}
	}

	/**
	 * Systems with authority USER are exported directly from the CoordSys; any other system is
	 * converted by SpatialReferences.coordSys2XML, which fills the three builders. Using builders
	 * lets both paths deliver three values, and an empty builder means its element is left out.
	 */
	protected static Element createSpatialReference(final Document document, final CoordSys projection) {
		final StringBuilder wkt = new StringBuilder();
		final StringBuilder wkid = new StringBuilder();
		final StringBuilder spatialReferenceType = new StringBuilder();
		if ("USER".equals(projection.getAuthority())) {
			try {
				wkt.append(projection.getEsriWKT());
				wkid.append(projection.getCode());
				spatialReferenceType.append(SpatialReferences
						.getSpatialReferenceTypeXML(projection));
			} catch (final ProjectionException e) {
				// Fall back to the null projection if we cannot export the current
				// projection.
				final CoordSys nullProjection = CoordSysFactory.getNullProjection();
				// If the export fails, all three builders are filled from the null projection, and
				// WKT and WKID both receive its code.
				wkt.append(nullProjection.getCode());
				wkid.append(nullProjection.getCode());
				spatialReferenceType.append(SpatialReferences.getSpatialReferenceTypeXML(nullProjection));
				LOG.severeNoDialog("Failed to export custom coordinate system, falling back to null projection.", e);
			}
		} else {
			SpatialReferences.coordSys2XML(projection, wkt, wkid, spatialReferenceType);
		}
		final Element element = document.createElement("SpatialReference");
		element.setAttribute("xsi:type", spatialReferenceType.toString());
		// WKT is written only when some text was produced.
		if (wkt.length() > 0) {
			addTextNode(document, element, "WKT", wkt.toString());
		}
		// The origins, scales and tolerances are fixed constants, the same for every projection.
		addTextNode(document, element, "XOrigin", "-10000000");
		addTextNode(document, element, "YOrigin", "-10000000");
		addTextNode(document, element, "XYScale", "100000.0");
		addTextNode(document, element, "ZOrigin", "-100000");
		addTextNode(document, element, "ZScale", "100000.0");
		addTextNode(document, element, "MOrigin", "0");
		addTextNode(document, element, "MScale", "100000.0");
		addTextNode(document, element, "XYTolerance", "0.001");
		addTextNode(document, element, "ZTolerance", "0.001");
		addTextNode(document, element, "MTolerance", "0.001");
		addTextNode(document, element, "HighPrecision", "true");
		// WKID comes after HighPrecision and is left out when empty.
		if (wkid.length() > 0) {
			addTextNode(document, element, "WKID", wkid.toString());
		}
		return element;
	}

	// Appends a child element with the given name and text content.
	private static void addTextNode(final Document document, final Element parent, final String tagName,
			final String text) {
		parent.appendChild(document.createElement(tagName)).setTextContent(text);
	}
}
