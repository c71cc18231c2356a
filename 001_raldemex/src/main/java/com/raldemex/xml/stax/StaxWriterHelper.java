package com.raldemex.xml.stax;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes map documents in the form described at {@link StaxReaderHelper}, as UTF-8 bytes.
 * <p>
 * In writeMapDocument a value becomes: a Map (String keys), a nested map; an Iterable or array, a
 * list; null, nothing; anything else, a prop holding String.valueOf(value). A list item that is a
 * Map.Entry is written under the entry's key (e.g. a map named "context"); other items are named
 * "item".
 */
public class StaxWriterHelper
{
	private static final String ITEM = "item";

	private StaxWriterHelper() {}

	/** @return a map document named root holding the one property name=value */
	public static byte[] writeProperty(String root, String name, String value) throws XMLStreamException
	{
		// A null value writes an empty map, which reads back as null for the name.
		return writeMapDocument(root, java.util.Collections.singletonMap(name, value));
	}

	/** @return a map document named root holding the entries of map */
	public static byte[] writeMapDocument(String root, Map<String, ?> map) throws XMLStreamException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		xml.writeStartDocument("UTF-8", "1.0");
		writeValue(xml, root, map);
		xml.writeEndDocument();
		xml.close();
		return out.toByteArray();
	}

	private static void writeValue(XMLStreamWriter xml, String name, Object value) throws XMLStreamException
	{
		// Leaving null out is how the reader's null property is represented.
		if (value == null) return;
		if (value instanceof Map)
		{
			start(xml, StaxReaderHelper.MAP, name);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				// Keys go through String.valueOf, so the keys 1 and "1" would share a name, and
				// the reader keeps only the later value.
				writeValue(xml, String.valueOf(e.getKey()), e.getValue());
			}
			xml.writeEndElement();
		}
		else if (value instanceof Iterable || value.getClass().isArray())
		{
			start(xml, StaxReaderHelper.LIST, name);
			// This covers arrays of primitives too: toList boxes each element, so int[]{3, 4}
			// under "ids" writes two props named "item" holding "3" and "4".
			Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : toList(value);
			for (Object item : items)
			{
				// A Map.Entry whose value is null writes nothing at all, not even its name.
				if (item instanceof Map.Entry)
					writeValue(xml, String.valueOf(((Map.Entry<?, ?>) item).getKey()), ((Map.Entry<?, ?>) item).getValue());
				else
					writeValue(xml, ITEM, item);
			}
			xml.writeEndElement();
		}
		else
		{
			start(xml, StaxReaderHelper.PROP, name);
			xml.writeCharacters(String.valueOf(value));
			xml.writeEndElement();
		}
	}

	private static List<Object> toList(Object array)
	{
		int n = Array.getLength(array);
		List<Object> list = new ArrayList<Object>(n);
		for (int i = 0; i < n; i++) list.add(Array.get(array, i));
		return list;
	}

	private static void start(XMLStreamWriter xml, String kind, String name) throws XMLStreamException
	{
		xml.writeStartElement(kind);
		xml.writeAttribute(StaxReaderHelper.NAME, name);
	}
}
