/*
 * Tests InputParamValidator on a ScenarioDefinition with six inputs: one per type with validation
 * XML, plus "free", which has none. values builds an insertion-ordered map of name/value pairs,
 * and failures returns the per-parameter messages from InvalidInputParameterException, or an empty
 * map when validation passes. Validation may rewrite the given map, as the trimming and
 * upper-casing checks show.
 */
package com.raldemex.services.scenario.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.internal.validation.InputParamValidator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The input validation rules, on a definition with one constrained input of each type.
 */
public class InputParamValidatorTest
{
	private final InputParamValidator validator;

	public InputParamValidatorTest() throws Exception
	{
		// The arrays run in parallel by position: names, types, validation XML and defaults;
		// "free" has an empty validation string.
		ScenarioDefinition definition = new ScenarioDefinition("S", "S", "",
			new String[] {"s", "i", "f", "e", "b", "free"},
			new String[] {"string", "integer", "float", "enumeration", "boolean", "string"},
			new String[] {"<validation type=\"string\" minlength=\"2\" maxlength=\"4\" stringcase=\"upper\" mutability=\"immutable\"/>",
				"<validation type=\"integer\" minvalue=\"1\" maxvalue=\"10\"/>",
				"<validation type=\"float\" maxvalue=\"1.5\"/>",
				"<validation type=\"enumeration\"><enumeration><enumvalue>x</enumvalue><enumvalue>y</enumvalue></enumeration></validation>",
				"<validation type=\"boolean\"/>", ""},
			new String[] {"AB", "1", "0.5", "x", "true", ""}, new String[0], new String[0], null);
		validator = new InputParamValidator(definition);
	}

	private static Map<String, Object> values(Object... namesAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			// Takes the arguments as name/value pairs; an odd count would throw
			// ArrayIndexOutOfBoundsException.
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	/** The failure messages by parameter, or none when the values pass. */
	private Map<String, String> failures(Map<String, Object> values, boolean stopAtFirst, boolean edit)
	{
		try
		{
			validator.validateParameters(values, stopAtFirst, edit);
			return new HashMap<String, String>();
		}
		catch (InvalidInputParameterException e)
		{
			return e.getValidationFailureMessages();
		}
	}

	@Test
	public void validValuesPassAndStringsAreTrimmedAndCased()
	{
		// The bounds are inclusive: i=10 equals maxvalue 10 and f=1.5 equals maxvalue 1.5, and
		// both pass. " ab " becomes "AB", two characters and within 2 to 4, and "unknown", which
		// is not an input, still passes.
		Map<String, Object> values = values("s", " ab ", "i", 10L, "f", 1.5, "e", "y", "b", false, "free", " any ", "unknown", 1);
		assertTrue(failures(values, false, false).isEmpty());
		assertEquals("AB", values.get("s"));
		// an input without constraints is not validated, so not trimmed either
		assertEquals(" any ", values.get("free"));
		// A null map passes in edit mode.
		assertTrue(failures(null, false, true).isEmpty());
	}

	@Test
	public void eachRuleRefusesWithItsMessage()
	{
		// wrong Java type for each input, then values out of the constraints
		Map<String, String> typeFailures = failures(values("s", 1, "i", 5, "f", 1L, "e", 2, "b", "true"), false, false);
		// Each value breaks one rule: "a" is shorter than 2, 11 is above 10, 2.0 is above 1.5 and
		// "z" is not x or y. b=true is valid, so b is missing from the keys.
		Map<String, String> ruleFailures = failures(values("s", "a", "i", 11L, "f", 2.0, "e", "z", "b", true), false, false);
		assertEquals("[s, i, f, e, b]", typeFailures.keySet().toString());
		assertEquals("[s, i, f, e]", ruleFailures.keySet().toString());
		for (Map<String, String> messages : new Map[] {typeFailures, ruleFailures})
		{
			for (String message : messages.values())
			{
				// Messages have to be resolved text, not raw keys starting with "validation.".
				assertFalse("message from the bundle: " + message, message.startsWith("validation."));
			}
		}
		assertTrue(ruleFailures.get("s"), ruleFailures.get("s").contains("2") && ruleFailures.get("s").contains("4"));
		assertTrue(ruleFailures.get("i"), ruleFailures.get("i").contains("10"));
		// With stopAtFirst set, only one failure is reported although s and i are both invalid.
		assertEquals(1, failures(values("s", "a", "i", 11L), true, false).size());
		// an immutable input cannot be edited, whatever its value
		assertEquals("[s]", failures(values("s", "AB", "i", 2L), false, true).keySet().toString());
	}

	@Test
	public void oneFailureIsNamedInTheMessage()
	{
		try
		{
			validator.validateParameters(values("i", 0L), false, false);
			fail();
		}
		catch (InvalidInputParameterException e)
		{
			// i=0 is below minvalue 1; the exception's message is expected to quote the parameter
			// name, followed by its per-parameter message.
			assertTrue(e.getMessage(), e.getMessage().contains("\"i\": " + e.getValidationFailureMessages().get("i")));
		}
	}
}
