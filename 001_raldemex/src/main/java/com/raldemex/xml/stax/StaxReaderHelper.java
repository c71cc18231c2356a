package com.raldemex.xml.stax;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the map documents of the HTTP management interface (requests and replies), as written by
 * {@link StaxWriterHelper}.
 * <p>
 * Document form (UTF-8): the document element is a {@code map}. A map holds named entries of three
 * kinds, in any order: {@code <prop name="N">text</prop>} (a string; an empty element is the empty
 * string), {@code <list name="N">...</list>} and {@code <map name="N">...</map>}. A list holds
 * entries of the same three kinds, in order; their names may repeat (e.g. several maps named
 * "context"). Within a map, names are unique. Whitespace between elements is ignored; any other
 * text outside a prop, or another element name, is an error. A null value is written by leaving
 * the prop out. Example:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;map name="raldemex-response"&gt;
 *   &lt;prop name="contextid"&gt;1&lt;/prop&gt;
 *   &lt;list name="ids"&gt;&lt;prop name="id"&gt;3&lt;/prop&gt;&lt;prop name="id"&gt;4&lt;/prop&gt;&lt;/list&gt;
 *   &lt;map name="filebreakpoint"&gt;&lt;prop name="line"&gt;12&lt;/prop&gt;&lt;/map&gt;
 * &lt;/map&gt;
 * </pre>
 */
public class StaxReaderHelper
{
	static final String MAP = "map";
	static final String LIST = "list";
	static final String PROP = "prop";
	static final String NAME = "name";

	private StaxReaderHelper() {}

	/**
	 * Parses a whole map document.
	 * @return the document element's map (named by its name attribute)
	 * @throws XMLStreamException if the document is not well-formed or not of the form above
	 */
	public static StaxMap parseMap(Reader reader) throws XMLStreamException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTDs and external entities are off, so a document cannot pull in outside content or
		// expand declared entities.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// Coalescing joins adjacent text and CDATA into one event.
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		XMLStreamReader xml = factory.createXMLStreamReader(reader);
		try
		{
			// nextTag skips whitespace, comments and processing instructions and throws on other
			// text. This enforces the whitespace-only rule between elements.
			xml.nextTag();
			if (!MAP.equals(xml.getLocalName()))
			{
				throw new XMLStreamException("Document element is <" + xml.getLocalName() + ">, expected <map>", xml.getLocation());
			}
			StaxMap map = new StaxMap(xml.getAttributeValue(null, NAME));
			readEntries(xml, map, null);
			return map;
		}
		finally
		{
			// Closing the stream reader leaves the underlying Reader open; the caller closes it.
			xml.close();
		}
	}

	/**
	 * Parses a map document and returns one of its top-level properties.
	 * @return the property's value, or null if the document has no such property
	 */
	public static String readProperty(Reader reader, String name) throws XMLStreamException
	{
		return parseMap(reader).getPropValue(name);
	}

	/** Reads the entries up to the end tag of the current element into map or list. */
	private static void readEntries(XMLStreamReader xml, StaxMap map, StaxList list) throws XMLStreamException
	{
		// The loop ends at the current element's end tag. Each nested readEntries consumes its own
		// end tag, so nesting stays aligned.
		while (xml.nextTag() == XMLStreamConstants.START_ELEMENT)
		{
			String kind = xml.getLocalName();
			String name = xml.getAttributeValue(null, NAME);
			if (name == null)
			{
				throw new XMLStreamException("<" + kind + "> without a name attribute", xml.getLocation());
			}
			StaxNamedObject entry;
			if (PROP.equals(kind))
			{
				// getElementText reads up to the prop's end tag and fails on child elements.
				entry = new StaxProperty(name, xml.getElementText());
			}
			else if (MAP.equals(kind))
			{
				StaxMap child = new StaxMap(name);
				readEntries(xml, child, null);
				entry = child;
			}
			else if (LIST.equals(kind))
			{
				StaxList child = new StaxList(name);
				readEntries(xml, null, child);
				entry = child;
			}
			else
			{
				throw new XMLStreamException("Unexpected element <" + kind + ">", xml.getLocation());
			}
			// Exactly one of map and list is non-null.
			if (map != null)
				map.add(entry);
			else
				list.add(entry);
		}
	}
}
