package com.raldemex.event.parser;

/**
 * The float field type: a double, held as a Double. Written as Double.toString writes it
 * (1.5, 1.0E-7, NaN, Infinity); an integer text is read as a float too.
 */
public class FloatFieldType extends FieldType
{
	public static final FloatFieldType TYPE = new FloatFieldType();

	private FloatFieldType()
	{
	}

	public Double parse(String text)
	{
		return (Double) super.parse(text);
	}

	Object read(TextCursor cursor)
	{
		String token = cursor.token();
		if (!token.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?|NaN|[+-]?Infinity"))
		{
			throw cursor.error("\"" + token + "\" is not a float");
		}
		return Double.valueOf(token);
	}

	void write(Object value, StringBuilder out)
	{
		out.append(((Double) value).doubleValue());
	}

	Object convert(Object value)
	{
		if (value instanceof Double)
		{
			return value;
		}
		if (value instanceof Number)
		{
			return Double.valueOf(((Number) value).doubleValue());
		}
		throw wrongValue(value);
	}

	Object defaultValue()
	{
		return Double.valueOf(0);
	}

	String typeName()
	{
		return "float";
	}
}
