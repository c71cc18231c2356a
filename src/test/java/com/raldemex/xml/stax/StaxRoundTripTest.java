/*
 * Checks that a nested map written by StaxWriterHelper parses back through StaxReaderHelper into
 * StaxMap, StaxList and StaxProperty objects with the same names and text values. It also checks
 * that asking for absent entries, or entries of the wrong kind, and parsing malformed documents
 * throw XMLStreamException.
 */
package com.raldemex.xml.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.junit.Test;

public class StaxRoundTripTest
{
	/**
	 * Decodes the written bytes as UTF-8, so the é in the test values must survive under that
	 * charset.
	 */
	private static Reader read(byte[] doc)
	{
		return new InputStreamReader(new ByteArrayInputStream(doc), StandardCharsets.UTF_8);
	}

	@Test
	public void writtenMapDocumentReadsBack() throws Exception
	{
		// LinkedHashMap keeps insertion order, so entries are written in a fixed order.
		Map<String, Object> frame = new LinkedHashMap<String, Object>();
		frame.put("owner", "p.M");
		frame.put("lineno", 12);
		Map<String, Object> doc = new LinkedHashMap<String, Object>();
		// The markup characters and the é test escaping and non-ASCII text.
		doc.put("name", "a<&>\"b\u00e9");
		doc.put("empty", "");
		doc.put("absent", null);
		// A list of name/value pairs holds a nested map and a plain property; the second one is
		// cast to StaxProperty below.
		doc.put("stack", Arrays.asList(new SimpleEntry<String, Object>("stackframe", frame), new SimpleEntry<String, Object>("id", 7)));
		doc.put("inner", Collections.singletonMap("x", Collections.singletonMap("y", "z")));

		StaxMap map = StaxReaderHelper.parseMap(read(StaxWriterHelper.writeMapDocument("raldemex-response", doc)));
		assertEquals("raldemex-response", map.getName());
		assertEquals("a<&>\"b\u00e9", map.getPropValue("name"));
		assertEquals("", map.getPropValue("empty"));
		assertNull(map.getPropValue("absent"));
		// Only two properties are counted: name and empty. absent is not counted, yet getPropValue
		// gives null for it, and stack and inner are no properties.
		assertEquals(2, map.getPropertyMap().size());

		StaxList stack = map.getList("stack");
		assertEquals(2, stack.size());
		// The integer 12 reads back as the text "12".
		assertEquals("12", stack.getMap(0).getPropValue("lineno"));
		ListIterator<StaxNamedObject> it = stack.getIterator();
		assertEquals("stackframe", it.next().getName());
		StaxProperty id = (StaxProperty) it.next();
		assertEquals("id", id.getName());
		assertEquals("7", id.getValue());
		assertEquals("z", map.getMap("inner").getMap("x").getPropValue("y"));
		// With true, getList gives an empty list for a missing name, where getList("missing")
		// throws below.
		assertEquals(0, map.getList("timers", true).size());

		assertEquals("v", StaxReaderHelper.readProperty(read(StaxWriterHelper.writeProperty("raldemex-request", "k", "v")), "k"));
	}

	@Test
	public void missingOrWrongEntriesAndBadDocumentsThrow() throws Exception
	{
		// The document is written by hand, with single-quoted attributes and whitespace between
		// elements.
		final StaxMap map = StaxReaderHelper.parseMap(new StringReader(
				"<map name='r'> <prop name='p'>1</prop> <list name='l'><prop name='i'>2</prop></list> </map>"));
		// Entries that are missing, or of the wrong kind (a prop asked for as a map, a list as a
		// prop, an item of a list as a map), all throw.
		assertThrows(XMLStreamException.class, () -> map.getMap("missing"));
		assertThrows(XMLStreamException.class, () -> map.getMap("p"));
		assertThrows(XMLStreamException.class, () -> map.getList("missing"));
		assertThrows(XMLStreamException.class, () -> map.getPropValue("l"));
		assertThrows(XMLStreamException.class, () -> map.getList("l").getMap(0));
		// An empty input, a list as the root, a prop without a name and bare text inside a map are
		// all rejected.
		for (String doc : new String[] { "", "<list name='r'/>", "<map name='r'><prop>x</prop></map>", "<map name='r'>text</map>" })
		{
			assertThrows(doc, XMLStreamException.class, () -> StaxReaderHelper.parseMap(new StringReader(doc)));
		}
	}
}
