/*
 * Serializes a DOM tree into the schema output, with subclasses describing the tree through
 * createDocument. generateSchema builds a fresh document and lets the subclass fill it. It then
 * runs the document through a Transformer into a memory buffer, post-processes the text with
 * TpkXmlSpatialRefGenerator, and only then writes it to the caller's stream. The nested XmlElement
 * classes let a subclass describe each node as an object whose fillContent adds children.
 * TypedXmlElement and RootXmlElement add the xsi:type attribute and the namespace declarations on
 * top, each fixing its own fill method and exposing a narrower one for the level below.
 */
package com.esri.formats.tpk.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class TpkXmlSchemaGenerator extends TpkSchemaGenerator {

    private static final String XML_VERSION = "1.0";
    /**
     * Lower-cased so the XML declaration reads "utf-8" rather than "UTF-8"; generateSchema decodes
     * the buffered output with the same charset.
     */
    private static final String XML_ENCODING = StandardCharsets.UTF_8.name().toLowerCase();

    @Override
    protected void generateSchema(final OutputStream outStream) throws IOException {
        // The whole document is buffered because the quote markers can only be swapped for &quot;
        // on the finished text, after serialization.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        generateSchemaInternal(out);
        String xml = out.toString(StandardCharsets.UTF_8);
        xml = TpkXmlSpatialRefGenerator.replaceMarkerWithHtml(xml);
        outStream.write(xml.getBytes(StandardCharsets.UTF_8));
    }

    private void generateSchemaInternal(final OutputStream outStream) throws IOException {
        try {
            final DocumentBuilderFactory domFac = DocumentBuilderFactory.newInstance();
            final DocumentBuilder builder = domFac.newDocumentBuilder();
            final Document document = builder.newDocument();
            document.setXmlStandalone(true);
            createDocument(document);

            final DOMSource source = new DOMSource(document);
            final Transformer transformer = createTransformer();
            transformer.transform(source, new StreamResult(outStream));
        } catch (DOMException | TransformerException | ParserConfigurationException e) {
            throw new IOException("Could not create schema for " + getFile() + ".", e);
        }
    }

    protected abstract void createDocument(Document document) throws DOMException;

    /**
     * Overridable hook; only the XML version and encoding are set, so every other output property
     * keeps the factory's default.
     */
    protected Transformer createTransformer() throws TransformerConfigurationException {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.VERSION, XML_VERSION);
        transformer.setOutputProperty(OutputKeys.ENCODING, XML_ENCODING);
        return transformer;
    }

    /**
     * Inner, non-static class, so instances belong to an enclosing generator. Its document and
     * element stay null until createDocument runs, so the helper methods work only from within
     * fillContent or afterwards.
     */
    protected abstract class XmlElement {

        private String tagName;
        private Document document;
        private Element element;

        protected XmlElement(final String tagName) {
            this.tagName = tagName;
        }

        /**
         * Creates this node in the given document and lets fillContent populate it before
         * returning it; the caller decides where the result is appended.
         */
        public final Element createDocument(final Document document) {
            this.document = document;
            element = this.document.createElement(tagName);
            fillContent(element);
            return element;
        }

        protected abstract void fillContent(Element element);

        /**
         * Builds the child against this element's document, so the whole tree stays in one
         * Document, then appends it here.
         */
        protected void createElement(final XmlElement element) throws DOMException {
            this.element.appendChild(element.createDocument(document));
        }

        protected Element createElement(final String tagName) {
            final Element el = document.createElement(tagName);
            element.appendChild(el);
            return el;
        }

        protected Element createElements(final String tagName, final String subTagName, final String[] items) {
            final Element elements = createElement(tagName);
            for (final String s : items) {
                // Each item element is first appended to this element by createElement and then
                // moved under the wrapper by appendChild, since a DOM node has only one parent. An
                // empty array leaves an empty wrapper; items {"a","b"} give a wrapper holding two
                // sub elements with texts a and b.
                final Element subElement = createElement(subTagName);
                subElement.setTextContent(s);
                elements.appendChild(subElement);
            }
            return elements;
        }

        protected Element createElement(final String tagName, final String value) {
            final Element element = createElement(tagName);
            element.setTextContent(value);
            return element;
        }

        /**
         * Numbers and booleans become text through their toString forms, e.g. 2.5 gives "2.5", 3
         * gives "3" and true gives "true".
         */
        protected Element createElement(final String tagName, final double value) {
            return createElement(tagName, Double.toString(value));
        }

        protected Element createElement(final String tagName, final long value) {
            return createElement(tagName, Long.toString(value));
        }

        protected Element createElement(final String tagName, final int value) {
            return createElement(tagName, Integer.toString(value));
        }

        protected Element createElement(final String tagName, final boolean value) {
            return createElement(tagName, Boolean.toString(value));
        }

        protected Document getDocument() {
            return document;
        }

    }

    protected abstract class TypedXmlElement extends XmlElement {

        private String type;

        public TypedXmlElement(final String tagName, final String type) {
            super(tagName);
            this.type = type;
        }

        @Override
        protected final void fillContent(final Element element) {
            // The type attribute is set before the subclass content, so it is present whatever
            // fillTypedContent adds.
            element.setAttribute("xsi:type", type);
            fillTypedContent(element);
        }

        protected abstract void fillTypedContent(Element element);

    }

    protected abstract class RootXmlElement extends TypedXmlElement {

        public RootXmlElement(final String tagName, final String type) {
            super(tagName, type);
        }

        @Override
        protected final void fillTypedContent(final Element element) {
            // Declares the typens, xs and xsi prefixes on the root, so xsi:type attributes on this
            // and nested typed elements, such as "typens:ProjectedCoordinateSystem", resolve
            // against them.
            element.setAttribute("xmlns:typens", "http://www.esri.com/schemas/ArcGIS/1.3.0");
            element.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
            element.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            fillRootContent(element);
        }

        protected abstract void fillRootContent(Element element) throws DOMException;

    }

}
