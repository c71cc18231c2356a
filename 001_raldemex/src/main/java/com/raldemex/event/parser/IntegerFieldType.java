package com.raldemex.event.parser;

/**
 * The integer field type: a signed 64-bit value, held as a Long.
 */
public class IntegerFieldType extends FieldType
{
	public static final IntegerFieldType TYPE = new IntegerFieldType();

	private IntegerFieldType()
	{
	}

	public Long parse(String text)
	{
		return (Long) super.parse(text);
	}

	Object read(TextCursor cursor)
	{
		String token = cursor.token();
		if (!token.matches("[+-]?[0-9]+"))
		{
			throw cursor.error("\"" + token + "\" is not an integer");
		}
		try
		{
			return Long.valueOf(token);
		}
		catch (NumberFormatException e)
		{
			throw cursor.error("integer out of range \"" + token + "\"");
		}
	}

	void write(Object value, StringBuilder out)
	{
		out.append(((Long) value).longValue());
	}

	Object convert(Object value)
	{
		if (value instanceof Long)
		{
			return value;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			return Long.valueOf(((Number) value).longValue());
		}
		throw wrongValue(value);
	}

	Object defaultValue()
	{
		return Long.valueOf(0);
	}

	String typeName()
	{
		return "integer";
	}
}
