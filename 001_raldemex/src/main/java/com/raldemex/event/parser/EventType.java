package com.raldemex.event.parser;

import com.raldemex.event.Event;

/**
 * An event type: a name (package.Type) and an ordered list of fields. Its text form is
 * name(value,value,...) with the values in field order. An event type is also the field type of
 * a nested event.
 */
public class EventType extends FieldType
{
	private final String name;

	private final Field[] fields;

	public EventType(String name, Field[] fields)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("An event type needs a name");
		}
		this.name = name;
		this.fields = (fields == null) ? new Field[0] : fields.clone();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return whether this type has a field of the given name and type
	 */
	public boolean fieldExists(String fieldName, FieldType type)
	{
		for (Field field : fields)
		{
			if (field.getName().equals(fieldName) && field.getType().equals(type))
			{
				return true;
			}
		}
		return false;
	}

	/* The methods below are for Event, which keeps the field values in field order. */

	/** @return the default value of each field: 0, 0.0, false, "", empty containers, default events */
	public Object[] newValues()
	{
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			values[i] = fields[i].getType().defaultValue();
		}
		return values;
	}

	/** @throws ParserRuntimeException if this type has no such field */
	public int getFieldIndex(String fieldName)
	{
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].getName().equals(fieldName))
			{
				return i;
			}
		}
		throw new ParserRuntimeException("Event type " + name + " has no field \"" + fieldName + "\"");
	}

	/** @throws ParserRuntimeException if the value cannot be held by the field */
	public Object convertField(int index, Object value)
	{
		try
		{
			return fields[index].getType().convert(value);
		}
		catch (ParserRuntimeException e)
		{
			throw new ParserRuntimeException("Field " + name + "." + fields[index].getName() + ": " + e.getMessage(), e);
		}
	}

	/** @return the event text of these field values */
	public String format(Object[] values)
	{
		StringBuilder out = new StringBuilder();
		out.append(name).append('(');
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
			{
				out.append(',');
			}
			fields[i].getType().write(values[i], out);
		}
		return out.append(')').toString();
	}

	/**
	 * Parses the whole text of an event of this type.
	 *
	 * @return the field values in field order
	 * @throws ParserRuntimeException if the text is not an event of this type
	 */
	public Object[] parseValues(String text)
	{
		TextCursor cursor = new TextCursor(text);
		Object[] values = readValues(cursor);
		cursor.expectEnd();
		return values;
	}

	private Object[] readValues(TextCursor cursor)
	{
		String textName = cursor.token();
		if (!textName.equals(name))
		{
			throw cursor.error("expected an event of type " + name + ", not " + textName);
		}
		cursor.expect('(');
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0 && !cursor.accept(','))
			{
				throw cursor.error(cursor.peek() == ')' ? "too few fields for " + name : "expected ','");
			}
			values[i] = fields[i].getType().read(cursor);
		}
		if (!cursor.accept(')'))
		{
			throw cursor.error(cursor.peek() == ',' ? "too many fields for " + name : "expected ')'");
		}
		return values;
	}

	Object read(TextCursor cursor)
	{
		cursor.skipSpace();
		int start = cursor.pos;
		Object[] values = readValues(cursor);
		return new Event(this, cursor.text.substring(start, cursor.pos), values);
	}

	void write(Object value, StringBuilder out)
	{
		out.append(((Event) value).getText());
	}

	Object convert(Object value)
	{
		if (!(value instanceof Event) || !((Event) value).getName().equals(name))
		{
			throw wrongValue(value);
		}
		Event event = (Event) value;
		if (event.getEventType() == this)
		{
			return event;
		}
		return new Event(this, event.getText(), parseValues(event.getText()));
	}

	Object defaultValue()
	{
		return new Event(this);
	}

	String typeName()
	{
		return name;
	}
}
