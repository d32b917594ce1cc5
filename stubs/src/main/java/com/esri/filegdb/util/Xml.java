/* Part of the stand-in for the FileGDB API's util package (Esri's API, not published): reading and writing definition XML. */
package com.esri.filegdb.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class Xml {

	private Xml() {
	}

	static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Element parse(String xml) throws SAXException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** Writes the element, declaring the xsi, xs and esri prefixes on it where it does not. */
	static String write(Element node, boolean indent) throws TransformerException {
		declare(node);
		StringWriter writer = new StringWriter();
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	static Element declare(Element e) {
		if (!e.hasAttribute("xmlns:xsi")) {
			e.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			e.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
			e.setAttribute("xmlns:esri", "http://www.esri.com/schemas/ArcGIS/10.1");
		}
		return e;
	}

	/** The direct child elements with the tag. */
	static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && e.getTagName().equals(tag))
				result.add(e);
		return result;
	}

	static Element child(Element parent, String tag) {
		List<Element> children = children(parent, tag);
		return children.isEmpty() ? null : children.get(0);
	}

	/** Trimmed text of the first direct child with the tag, or null. */
	static String text(Element parent, String tag) {
		Element child = child(parent, tag);
		return child == null ? null : child.getTextContent().trim();
	}

	/** Appends a child element with the text. */
	static Element add(Element parent, String tag, String text) {
		Element child = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
		if (text != null)
			child.setTextContent(text);
		return child;
	}

	/** Appends a child element with an xsi:type. */
	static Element addTyped(Element parent, String tag, String xsiType) {
		Element child = add(parent, tag, null);
		child.setAttribute("xsi:type", xsiType);
		return child;
	}
}
