/*
 * Produces the package info item at esriinfo/item.pkinfo. It writes a pkinfo root preceded by an
 * XML declaration and a stylesheet processing instruction. isLayerwise returns false, so the bytes
 * go to writeMetaData, and the transformer is switched to the html output method.
 */
package com.esri.formats.tpk.metadata;

import java.io.File;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemPkinfoSchemaGenerator extends TpkXmlSchemaGenerator {
	
	private static final File FILE = new File("esriinfo", "item.pkinfo");
	private static final boolean SERVABLE = false;
	private static final int SIZE = -1;
	private static final double VERSION = 12.3;
	private static final String XML = "xml";
	/**
	 * The html output method ends processing instructions with > instead of ?>. The trailing ? in
	 * this data, and in STYLESHEET_LINK, therefore completes the usual ?> terminator.
	 */
	private static final String XML_CONTENT = "version=\"1.0\" encoding=\"utf-8\" ?";
	private static final String STYLESHEET = "xml-stylesheet";
	private static final String STYLESHEET_LINK = "type=\"text/xsl\" href=\"http://www.arcgisonline.com/home/pkinfostylesheet.xsl\" ?";
	private static final String EN_US = "en-US";
	private static final String TILE_PACKAGE = "Tile Package";
	private static final String HTML = "html";
	
	private final String layerName;
	
	public ItemPkinfoSchemaGenerator(final String layerName) {
		super();
		this.layerName = layerName;
	}
	
	@Override
	public void createDocument(final Document document) throws DOMException {
		XmlElement element = new Pkinfo();
		// Nodes serialize in the order they are appended. Both processing instructions must
		// therefore be appended before the root element so that they appear ahead of it.
		document.appendChild(document.createProcessingInstruction(XML, XML_CONTENT));
		document.appendChild(document.createProcessingInstruction(STYLESHEET, STYLESHEET_LINK));
		document.appendChild(element.createDocument(document));
	}

	protected String getType() {
		return TILE_PACKAGE;
	}
	
	@Override
	protected Transformer createTransformer() throws TransformerConfigurationException {
		// Keeps whatever settings the base transformer has and overrides only the output method.
		Transformer transformer = super.createTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, HTML);
		return transformer;
	}
	
	@Override
	public boolean isLayerwise() {
		return false;
	}
	
	@Override
	public File getFile() {
		return FILE;
	}
	
	private class Pkinfo extends XmlElement {

		public Pkinfo() {
			super("pkinfo");
		}

		@Override
		protected void fillContent(final Element element) throws DOMException {
			element.setAttribute("Culture", EN_US);
			// A fresh random UUID is made on each call, so two generations for the same layer get
			// different IDs.
			createElement("ID", UUID.randomUUID().toString());
			createElement("name", layerName);
			createElement("version", VERSION);
			// size is the constant -1, and created is the current time in epoch milliseconds, so
			// the output changes between runs.
			createElement("size", SIZE);
			createElement("created", System.currentTimeMillis());
			createElement("type", getType());
			createElement("servable", SERVABLE);
			// These two elements are written with a name only and no value.
			createElement("packagelocation");
			createElement("pkinfolocation");
		}

	}
}
