/*
 * Writes conf.cdi, an XML document whose single EnvelopeN root holds the tiling scheme's extent
 * and the spatial reference built from the given coordinate system. The constructor copies the
 * scheme's position and size, and the inner EnvelopeN element reads these fields when
 * createDocument builds the tree.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.TilingScheme;
import com.procedural.coords.CoordSys;

import java.io.File;

import org.corebounce.math.Vector2D;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfCdiSchemaGenerator extends TpkXmlSchemaGenerator
{
	private final static File FILE = new File("conf.cdi");

	private final Vector2D position;
	private final Vector2D pcsSize;
	private final CoordSys coordSys;

	public ConfCdiSchemaGenerator( TilingScheme scheme, CoordSys coordSys )
	{
		position = scheme.getPosition();
		pcsSize = scheme.getSize();
		this.coordSys = coordSys;
	}

	@Override
	public void createDocument( Document document ) throws DOMException
	{
		document.appendChild(new EnvelopeN().createDocument(document));
	}

	@Override
	public File getFile()
	{
		return FILE;
	}

	@Override
	protected boolean isLayerwise()
	{
		return true;
	}

	private class EnvelopeN extends RootXmlElement
	{

		public EnvelopeN()
		{
			super("EnvelopeN", "typens:EnvelopeN");
		}

		@Override
		protected void fillRootContent( Element root ) throws DOMException
		{
			// The position is the envelope's top-left corner, so the box extends right and down:
			// with position (100, 500) and size (200, 300) this gives XMin 100, YMin 200, XMax
			// 300, YMax 500.
			createElement("XMin", position.x());
			createElement("YMin", position.y() - pcsSize.y());
			createElement("XMax", position.x() + pcsSize.x());
			createElement("YMax", position.y());

			root.appendChild(TpkXmlSpatialRefGenerator
				.createSpatialReference(getDocument(), coordSys));
		}

	}
}
