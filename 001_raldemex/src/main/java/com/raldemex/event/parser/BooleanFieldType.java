package com.raldemex.event.parser;

/**
 * The boolean field type: true or false, held as a Boolean.
 */
public class BooleanFieldType extends FieldType
{
	public static final BooleanFieldType TYPE = new BooleanFieldType();

	private BooleanFieldType()
	{
	}

	public Boolean parse(String text)
	{
		return (Boolean) super.parse(text);
	}

	Object read(TextCursor cursor)
	{
		String token = cursor.token();
		if (token.equals("true"))
		{
			return Boolean.TRUE;
		}
		if (token.equals("false"))
		{
			return Boolean.FALSE;
		}
		throw cursor.error("\"" + token + "\" is not a boolean");
	}

	void write(Object value, StringBuilder out)
	{
		out.append(((Boolean) value).booleanValue());
	}

	Object convert(Object value)
	{
		if (value instanceof Boolean)
		{
			return value;
		}
		throw wrongValue(value);
	}

	Object defaultValue()
	{
		return Boolean.FALSE;
	}

	String typeName()
	{
		return "boolean";
	}
}
