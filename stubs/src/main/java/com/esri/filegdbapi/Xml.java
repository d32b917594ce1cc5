/* Part of the stand-in for the FileGDB API (Esri's API, not published): reading and writing the definition XML; the
 * util package's readers navigate the XML with it too. */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Xml {

	private Xml() {
	}

	static Element parse(String xml) throws GeodatabaseException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new GeodatabaseException("Invalid definition XML: " + e.getMessage());
		}
	}

	/** Writes the node, declaring the xsi, xs and esri prefixes on it where it does not. */
	static String write(Node node) throws GeodatabaseException {
		declare(node);
		try {
			StringWriter writer = new StringWriter();
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new GeodatabaseException("Cannot write XML: " + e.getMessage());
		}
	}

	/** Declares the xsi, xs and esri prefixes on the (document) element where it does not; returns the element. */
	public static Element declare(Node node) {
		Element e = node instanceof Document d ? d.getDocumentElement() : (Element) node;
		if (!e.hasAttribute("xmlns:xsi")) {
			e.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			e.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
			e.setAttribute("xmlns:esri", "http://www.esri.com/schemas/ArcGIS/10.1");
		}
		return e;
	}

	/** The direct child elements with the tag (any tag if null). */
	public static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && (tag == null || e.getTagName().equals(tag)))
				result.add(e);
		return result;
	}

	public static Element child(Element parent, String tag) {
		List<Element> children = children(parent, tag);
		return children.isEmpty() ? null : children.get(0);
	}

	/** Trimmed text of the first direct child with the tag, or null. */
	public static String text(Element parent, String tag) {
		Element child = child(parent, tag);
		return child == null ? null : child.getTextContent().trim();
	}

	/** The xsi:type of the element without its prefix, e.g. DETableInfo. */
	static String type(Element element) {
		String type = element.getAttribute("xsi:type");
		return type.substring(type.indexOf(':') + 1);
	}
}
