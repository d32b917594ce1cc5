/*
 * Builds the esriinfo/iteminfo.xml item description by plugging a nested element tree into the
 * TpkXmlSchemaGenerator document machinery. The constructor captures name, title, extent and
 * spatial reference. createDocument then appends a Root element whose fillContent emits a fixed
 * sequence of children, including a nested Extent element that reads the four extent values. Each
 * Root fill draws a new random GUID and the current time, so two generations for the same scene
 * differ.
 */
package com.esri.formats.mspk;

import com.esri.formats.tpk.metadata.ThumbnailWriter;
import com.esri.formats.tpk.metadata.TpkXmlSchemaGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ItemInfoXmlCreator extends TpkXmlSchemaGenerator {

    /**
     * A path relative to the package root. Its parent folder, esriinfo, is also the base against
     * which the thumbnail path is relativized.
     */
    private static final File PATH = new File("esriinfo", "iteminfo.xml");

    private static final String VERSION = "1.0";

    /**
     * Read as xmin, ymin, xmax, ymax at indexes 0 to 3, so it must hold at least four values.
     */
    private final double[] extent;

    private final String name;

    private final String sr;

    private final String title;

    public ItemInfoXmlCreator(String name, String title, double[] extent, String sr) {

        this.name = name;
        this.title = title;
        this.extent = extent;
        this.sr = sr;

    }

    @Override
    protected void createDocument(Document doc) throws DOMException {
        doc.appendChild(new Root().createDocument(doc));
    }

    @Override
    public void generateSchema(OutputStream out) throws IOException {
        super.generateSchema(out);
    }

    @Override
    public File getFile() {
        return PATH;
    }

    @Override
    protected boolean isLayerwise() {
        return false;
    }

    private class Extent extends TpkXmlSchemaGenerator.XmlElement {

        Extent() {
            super("extent");
        }

        @Override
        protected void fillContent(Element element) {
            createElement("xmin", extent[0]);
            createElement("ymin", extent[1]);
            createElement("xmax", extent[2]);
            createElement("ymax", extent[3]);
        }
    }

    private class Root extends TpkXmlSchemaGenerator.XmlElement {

        Root() {
            super("ESRI_ItemInformation");
        }

        @Override
        protected void fillContent(Element element) {
            // The clock is read once, so created and modified carry the same value.
            final long now = System.currentTimeMillis();
            // Culture is always en-US, whatever the default locale.
            element.setAttribute("Culture", Locale.US.toLanguageTag());
            createElement("name", name);
            createElement("guid", UUID.randomUUID().toString());
            createElement("version", VERSION);

            createElement("created", now);
            createElement("modified", now);

            createElement("description");
            createElement("summary");

            createElement("title", title);

            createElement("type", CommonValues.MSPK_TYPE);

            createElement("tags");

            createElements("typeKeywords", "typeKeyword", CommonValues.DEFAULT_KEYWORDS);

            // The single scene entry reuses the item name.
            createElements("scenes", "scene", new String[] { name });

            try {
                // URI.relativize strips the esriinfo/ prefix when the thumbnail path starts with
                // it, so esriinfo/thumb.png becomes thumb.png. Any other path is returned
                // unchanged.
                final URI relativePath = new URI(PATH.getParent().toString()).relativize(new URI(ThumbnailWriter.getThumbnailPath()));
                createElement("thumbnail", relativePath.toString());
            } catch (URISyntaxException e) {
                // thumbnail element is omitted when the path cannot be relativized
            }
            
            // Written as a nested element with xmin, ymin, xmax and ymax children.
            createElement(new Extent());
            
            createElement("spatialReference", sr);

            createElement("accessInformation");

        }
    };;

}
