/* Stand-in for the FileGDB API's com.esri.filegdb.util.Domain (Esri's API, not published): an attribute domain and its definition XML. */
package com.esri.filegdb.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A coded value or range domain: DomainName, FieldType, Description and CodedValues/CodedValue (Name, Code) or
 * MinValue/MaxValue, under a root with xsi:type esri:CodedValueDomain or esri:RangeDomain.
 */
public class Domain {

	private final Element root;

	/** Reads a domain definition. */
	public Domain(String definition) throws SAXException, IOException {
		this(Xml.parse(definition));
		if (Xml.text(root, "DomainName") == null)
			throw new SAXException("Not a domain definition: no DomainName");
	}

	Domain(Element element) {
		Document document = Xml.newDocument();
		root = (Element) document.appendChild(document.importNode(element, true));
	}

	/** The definition XML. */
	public String toXML(boolean indent) throws ParserConfigurationException, TransformerException {
		return Xml.write(root, indent);
	}

	/** Appends the definition to a field definition element as its Domain child. */
	public void toDOM(Element field) {
		Document document = field.getOwnerDocument();
		Element domain = (Element) field.appendChild(document.createElement("Domain"));
		domain.setAttribute("xsi:type", root.getAttribute("xsi:type"));
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			domain.appendChild(document.importNode(n, true));
	}
}
