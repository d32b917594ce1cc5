/*
 * Writes conf.properties, an XML PropertySet that holds the cache's scale bounds and tile content
 * type. createDocument adds a PropertySet root, which nests one PropertyArray, which emits
 * PropertySetProperty elements that each carry a Key and a typed Value. The levels array and
 * format stored by the constructor are read from the enclosing instance while the array is filled.
 */
package com.esri.formats.tpk.metadata;

import com.esri.formats.tpk.TilingScheme;

import java.io.File;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfPropertiesSchemaGenerator extends TpkXmlSchemaGenerator
{
	private final static File FILE = new File("conf.properties");

	private final TilingScheme.Level[] levels;
	private final MetadataWriter.Format format;

	public ConfPropertiesSchemaGenerator( TilingScheme.Level[] levels, MetadataWriter.Format format )
	{
		this.levels = levels;
		this.format = format;
	}

	@Override
	public void createDocument( Document document ) throws DOMException
	{
		document.appendChild(new PropertySet().createDocument(document));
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

	private class PropertySet extends RootXmlElement
	{
		public PropertySet()
		{
			super("PropertySet", "typens:PropertySet");
		}

		@Override
		protected void fillRootContent( Element root ) throws DOMException
		{
			createElement(new PropertyArray());
		}
	}

	private class PropertyArray extends TypedXmlElement
	{
		PropertyArray()
		{
			super("PropertyArray", "typens:ArrayOfPropertySetProperty");
		}

		@Override
		protected void fillTypedContent( Element element )
		{
			// levels must hold at least one entry or indexing throws. Max and min make the result
			// independent of level order: with scales 1000 and 500000, MinScale gets 500000 and
			// MaxScale gets 1000.
			double maxScale = levels[levels.length - 1].getScale();
			double minScale = levels[0].getScale();
			createElement(new PropertySetProperty("MinScale", Math.max(maxScale,
				minScale)));
			createElement(new PropertySetProperty("MaxScale", Math.min(maxScale,
				minScale)));

			// Only LERC marks tiles as elevation with 32-bit float pixels; every other format,
			// including null, falls through to Map.
			if ( ConfPropertiesSchemaGenerator.this.format == MetadataWriter.Format.LERC )
			{
				createElement(new PropertySetProperty("CacheTileContentType",
					"Elevation"));
				createElement(new PropertySetProperty("PixelType",
					"32_BIT_FLOAT"));
			}
			else
				createElement(new PropertySetProperty("CacheTileContentType",
					"Map"));
		}
	}

	private class PropertySetProperty extends TypedXmlElement
	{
		protected String key;
		protected String value;
		protected String type;

		public PropertySetProperty( String key, double value )
		{
			// The double is rendered with Double.toString, so 500000 becomes "500000.0" and is
			// tagged xs:double.
			this(key, Double.toString(value), "xs:double");
		}

		public PropertySetProperty( String key, String value )
		{
			this(key, value, "xs:string");
		}

		private PropertySetProperty( String key, String value, String type )
		{
			super("PropertySetProperty", "typens:PropertySetProperty");
			this.key = key;
			this.value = value;
			this.type = type;
		}

		@Override
		protected final void fillTypedContent( Element element )
		{
			createElement("Key", key);
			Element valueElement = createElement("Value", value);
			// xsi:type records whether the Value text is xs:double or xs:string, depending on
			// which public constructor was used.
			valueElement.setAttribute("xsi:type", type);
		}
	}
}
