/*
 * Tests EventParser and Event on a type All that holds every field kind: string, integer, float,
 * boolean, sequence, dictionary, a nested Inner event and a sequence of them. The tests check the
 * Java types that parsed values get, the default text of a new event, the conversions setField
 * applies, string escaping, nested events and text-only events read through a parser, and that
 * malformed text or wrongly typed fields raise ParserRuntimeException. The shared parser is given
 * only All; Inner values are parsed through All's field types.
 */
package com.raldemex.event.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.raldemex.event.Event;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EventParserTest
{
	/**
	 * Declared before ALL because ALL uses it as a field type and static fields are initialized in
	 * textual order.
	 */
	private static final EventType INNER = new EventType("p.Inner", new Field[] {
		new Field("n", IntegerFieldType.TYPE) });

	private static final EventType ALL = new EventType("p.All", new Field[] {
		new Field("s", StringFieldType.TYPE),
		new Field("i", IntegerFieldType.TYPE),
		new Field("f", FloatFieldType.TYPE),
		new Field("b", BooleanFieldType.TYPE),
		new Field("seq", new SequenceFieldType(IntegerFieldType.TYPE)),
		new Field("dict", new DictionaryFieldType(StringFieldType.TYPE, FloatFieldType.TYPE)),
		new Field("inner", INNER),
		new Field("inners", new SequenceFieldType(INNER)) });

	private final EventParser parser = new EventParser(new EventType[] { ALL });

	@Test
	public void valueKindsParseToJavaTypesAndBuiltTextParsesBack()
	{
		// Spaces around the name, parentheses and commas are accepted, and 2.5e1 parses to 25.0.
		Event e = parser.parse(" p.All ( \"x\" , -7, 2.5e1, true, [1, 2], {\"k\":1}, p.Inner(3), [] ) ");
		assertEquals("x", e.getField("s"));
		// Integers come back as Long, floats as Double, sequences as List and dictionaries as Map.
		assertEquals(Long.valueOf(-7), e.getField("i"));
		assertEquals(Double.valueOf(25), e.getField("f"));
		assertEquals(Boolean.TRUE, e.getField("b"));
		assertEquals(Arrays.asList(1L, 2L), e.getField("seq"));
		assertEquals(Collections.singletonMap("k", 1.0), e.getField("dict"));

		Event built = new Event(ALL);
		// A new event holds a default for each field: an empty string, 0, 0.0, false, empty
		// collections and a default nested Inner.
		assertEquals("p.All(\"\",0,0.0,false,[],{},p.Inner(0),[])", built.getText());
		built.setField("i", 5);                  // an int is held as a Long
		built.setField("f", 3L);                 // any number as a Double
		built.setField("seq", Arrays.asList(4L));
		built.setField("dict", Collections.singletonMap("a", 0.5));
		assertEquals("p.All(\"\",5,3.0,false,[4],{\"a\":0.5},p.Inner(0),[])", built.getText());
		// Parsing the built text gives back Long 5, Double 3.0 and a List of Long.
		Event back = parser.parse(built.getText());
		assertEquals(Arrays.asList(5L, 3.0, Arrays.asList(4L)),
				Arrays.asList(back.getField("i"), back.getField("f"), back.getField("seq")));
		// The integer and float field types parse the same text "12" to a Long and to a Double.
		assertEquals(Long.valueOf(12), IntegerFieldType.TYPE.parse("12"));
		assertEquals(Double.valueOf(12), FloatFieldType.TYPE.parse("12"));
	}

	@Test
	public void stringEscapesRoundTrip()
	{
		Event e = new Event(ALL);
		e.setField("s", "say \"hi\" \\ back\n");
		String text = e.getText();
		// In the text, quote, backslash and newline are written as \", \\ and \n.
		assertEquals("p.All(\"say \\\"hi\\\" \\\\ back\\n\",", text.substring(0, text.indexOf(',') + 1));
		assertEquals("say \"hi\" \\ back\n", parser.parse(text).getField("s"));
		// A comma or closing parenthesis inside a string does not end the field.
		assertEquals("a,b)", parser.parse("p.All(\"a,b)\",0,0,false,[],{},p.Inner(0),[])").getField("s"));
	}

	@Test
	public void nestedEventsAreTypedEventsAndTextEventsReadLazily()
	{
		Event e = parser.parse("p.All(\"\",0,0,false,[],{},p.Inner(1),[p.Inner(2),p.Inner( 3 )])");
		Event inner = (Event) e.getField("inner");
		assertSame(INNER, inner.getEventType());
		assertEquals(Long.valueOf(1), inner.getField("n"));
		List<?> inners = (List<?>) e.getField("inners");
		// A nested event keeps its own text, inner spaces included, and still reads its field as
		// 3.
		assertEquals("p.Inner( 3 )", ((Event) inners.get(1)).getText());
		assertEquals(Long.valueOf(3), ((Event) inners.get(1)).getField("n"));

		// as events arrive from the wire: text only, fields read with the channel's parser
		Event wire = new Event(e.getText());
		wire.setEventParser(parser);
		assertEquals("p.All", wire.getName());
		// Setting a field on a text-only event changes its text, so reparsing gives the Inner(2)
		// taken from inners.
		wire.setField("inner", inners.get(0));
		assertEquals(Long.valueOf(2), ((Event) ((Event) parser.parse(wire.getText()).getField("inner"))).getField("n"));
		// getTypeName returns only the name before the parenthesis, without the surrounding
		// spaces.
		assertEquals("p.Inner", EventParser.getTypeName(" p.Inner (1)"));
	}

	@Test
	public void malformedTextsAndBadFieldsThrow()
	{
		// The tail of a valid All after its first field, so each bad text below differs from a
		// valid one in a single place.
		String ok = ",0,0.0,false,[],{},p.Inner(0),[])";
		// The last two entries add text after the closing parenthesis and an integer too large for
		// a Long.
		String[] bad = {
			"p.All(\"unterminated",
			"p.All(\"bad \\q escape\"" + ok,
			"p.All(\"\",1.5,0.0,false,[],{},p.Inner(0),[])",          // float for an integer
			"p.All(\"\",0,0.0,yes,[],{},p.Inner(0),[])",              // not a boolean
			"p.All(\"\",0,0.0,false,[],{},p.Inner(0))",               // too few fields
			"p.All(\"\",0,0.0,false,[],{},p.Inner(0),[],1)",          // too many fields
			"p.All(\"\",0,0.0,false,[1,],{},p.Inner(0),[])",          // empty sequence element
			"p.All(\"\",0,0.0,false,[],{\"k\"},p.Inner(0),[])",       // dictionary without ':'
			"p.All(\"\",0,0.0,false,[],{},p.Other(0),[])",            // wrong nested type
			"p.All(\"\"" + ok + " extra",
			"p.Unknown()",
			"p.All(\"\",99999999999999999999,0.0,false,[],{},p.Inner(0),[])" };
		// Every entry must throw ParserRuntimeException; any other exception escapes and fails the
		// test.
		for (String text : bad)
		{
			try
			{
				parser.parse(text);
				fail("parsed: " + text);
			}
			catch (ParserRuntimeException expected)
			{
			}
		}
		Event e = new Event(ALL);
		// The rejected sets are an unknown field name, a String for an integer, a Long for a
		// boolean, and an All where an Inner is expected.
		Object[][] badSets = { { "nope", "" }, { "i", "1" }, { "b", 1L }, { "inner", new Event(ALL) } };
		for (Object[] set : badSets)
		{
			try
			{
				e.setField((String) set[0], set[1]);
				fail("set " + set[0] + " to " + set[1]);
			}
			catch (ParserRuntimeException expected)
			{
			}
		}
		try
		{
			// Reading a field of a text-only event whose type is not known throws instead of
			// returning null.
			new Event("q.NotRegistered(1)").getField("x");
			fail("read a field of an unknown type");
		}
		catch (ParserRuntimeException expected)
		{
		}
	}
}
