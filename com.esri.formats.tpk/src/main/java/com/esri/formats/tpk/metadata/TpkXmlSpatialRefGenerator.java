/*
 * Builds the spatial reference element for the metadata and handles the quotes in its WKT text.
 * createSpatialReference takes the element from the inherited static helper, forces the projected
 * xsi:type and rewrites the WKT text so that every quote becomes a marker. replaceMarkerWithHtml
 * must later run on the serialized document, as TpkXmlSchemaGenerator.generateSchema does, to turn
 * those markers into &quot;. The class is used only through its static methods.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.filegdb.AbstractSchemaGenerator;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TpkXmlSpatialRefGenerator extends AbstractSchemaGenerator {

    private static final String WKT_TAG = "WKT";
    private static final String QUOT_MARKER = "\"_MARKER_\"";
    private static final String QUOT_TEXT = "\"";
    private static final String QUOT_HTML = "&quot;";

    private TpkXmlSpatialRefGenerator() {
        super(null, null, null);
        throw new UnsupportedOperationException("No instance of TpkXmlSpatialRefGenerator should be created.");
    }

    @Override
    protected void createDocument(final Document document) {
        throw new UnsupportedOperationException("How were you able to create an instance of the class TpkXmlSpatialRefGenerator?!");
    }

    public static Element createSpatialReference(final Document document, final CoordSys coordSys) {
        final Element element = AbstractSchemaGenerator.createSpatialReference(document, coordSys);
        element.setAttribute("xsi:type", "typens:ProjectedCoordinateSystem");
        fixWkt(element, coordSys);
        return element;
    }

    private static void fixWkt(final Element spatRefElem, final CoordSys coordSys) {
        assert spatRefElem.getElementsByTagName(TpkXmlSpatialRefGenerator.WKT_TAG).getLength() == 1;
        assert spatRefElem.getElementsByTagName(TpkXmlSpatialRefGenerator.WKT_TAG).item(0) instanceof Element;
        final Element wktElem = (Element) spatRefElem.getElementsByTagName(TpkXmlSpatialRefGenerator.WKT_TAG).item(0);
        final String wktNew = fixWktString(wktElem.getTextContent(), coordSys);
        wktElem.setTextContent(wktNew);
    }

    /**
     * Prefers the WKT computed from coordSys and keeps the element's existing text if that throws
     * ProjectionException; in both cases the quotes are marked.
     */
    private static String fixWktString(final String wktOld, final CoordSys coordSys) {
        String wktNew;
        try {
            wktNew = coordSys.getEsriWktWithAuth();
        } catch (final ProjectionException e) {
            wktNew = wktOld; // fall back to the existing WKT
        }
        return addQuotMarkers(wktNew);
    }

    /**
     * Example: A["B"] becomes A["_MARKER_"B"_MARKER_"], which replaceMarkerWithHtml later turns
     * into A[&quot;B&quot;] in the serialized text.
     */
    private static String addQuotMarkers(String wkt) {
        return wkt.replace(QUOT_TEXT, QUOT_MARKER);
    }

    /**
     * Applied to the whole document text, so the quoted marker is replaced wherever it occurs, not
     * only inside WKT.
     */
    public static String replaceMarkerWithHtml(String xml) {
        return xml.replace(QUOT_MARKER, QUOT_HTML);
    }

}
