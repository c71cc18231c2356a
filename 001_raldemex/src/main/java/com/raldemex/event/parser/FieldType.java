package com.raldemex.event.parser;

/**
 * The type of an event field: the simple types, sequences, dictionaries and event types (for
 * nested events). Each type reads its value from event text, writes it back and converts values
 * given to Event.setField.
 * <p>
 * Values: integer - Long, float - Double, boolean - Boolean, string - String, sequence -
 * ArrayList, dictionary - LinkedHashMap, event type - Event.
 */
public abstract class FieldType
{
	/**
	 * Parses text holding one value of this type.
	 *
	 * @throws ParserRuntimeException if the text is not a value of this type
	 */
	public Object parse(String text)
	{
		TextCursor cursor = new TextCursor(text);
		Object value = read(cursor);
		cursor.expectEnd();
		return value;
	}

	abstract Object read(TextCursor cursor);

	abstract void write(Object value, StringBuilder out);

	/** Returns the value in this type's Java form, or throws if it cannot be one. */
	abstract Object convert(Object value);

	abstract Object defaultValue();

	abstract String typeName();

	ParserRuntimeException wrongValue(Object value)
	{
		return new ParserRuntimeException("Value " + value + (value == null ? "" : " (" + value.getClass().getName() + ")")
				+ " is not a " + typeName());
	}

	public String toString()
	{
		return typeName();
	}
}
