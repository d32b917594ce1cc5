/* Part of the stand-in for the FileGDB API's util package (Esri's API, not published): reading and writing definition XML,
 * navigating it with com.esri.filegdbapi.Xml. */
package com.esri.filegdb.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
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
		return com.esri.filegdbapi.Xml.declare(e);
	}

	static List<Element> children(Element parent, String tag) {
		return com.esri.filegdbapi.Xml.children(parent, tag);
	}

	static Element child(Element parent, String tag) {
		return com.esri.filegdbapi.Xml.child(parent, tag);
	}

	static String text(Element parent, String tag) {
		return com.esri.filegdbapi.Xml.text(parent, tag);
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
