package com.raldemex.event;

import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.ParserRuntimeException;

/**
 * An event: its text, package.Type(field,...), with the channel it came on or goes to and its
 * time (seconds). An event made from text reads its fields only when one is asked for, using the
 * type registered under its name with its event parser (the default parser if none was set).
 * Setting a field makes the text again from the field values.
 */
public class Event
{
	private String text;

	private EventType eventType;

	/** Field values in field order; null until the text has been read. */
	private Object[] values;

	private EventParser eventParser;

	private String channel;

	private double time;

	public Event(String text)
	{
		this.text = text;
	}

	/**
	 * An event of the given type with every field at its default value.
	 */
	public Event(EventType eventType)
	{
		this.eventType = eventType;
		this.values = eventType.newValues();
	}

	/**
	 * An event whose text has already been read (used by the parser).
	 *
	 * @param values the field values of the text, in field order
	 */
	public Event(EventType eventType, String text, Object[] values)
	{
		this.eventType = eventType;
		this.text = text;
		this.values = values;
	}

	public synchronized String getText()
	{
		if (text == null)
		{
			text = eventType.format(values);
		}
		return text;
	}

	public synchronized String getName()
	{
		return (eventType != null) ? eventType.getName() : EventParser.getTypeName(text);
	}

	/**
	 * @return the type of this event, or null if it was made from text whose type is not registered
	 */
	public synchronized EventType getEventType()
	{
		if (eventType != null)
		{
			return eventType;
		}
		return (eventParser != null ? eventParser : EventParser.getDefaultParser()).getEventType(getName());
	}

	/**
	 * @return the value: Long, Double, Boolean, String, ArrayList, LinkedHashMap or Event
	 * @throws ParserRuntimeException if the type is unknown, the text does not fit it or there is no such field
	 */
	public synchronized Object getField(String name)
	{
		readValues();
		return values[eventType.getFieldIndex(name)];
	}

	/**
	 * @throws ParserRuntimeException as getField, or if the value cannot be held by the field
	 */
	public synchronized void setField(String name, Object value)
	{
		readValues();
		int index = eventType.getFieldIndex(name);
		values[index] = eventType.convertField(index, value);
		text = null;
	}

	public synchronized void setEventParser(EventParser eventParser)
	{
		this.eventParser = eventParser;
	}

	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public double getTime()
	{
		return time;
	}

	public void setTime(double time)
	{
		this.time = time;
	}

	public String toString()
	{
		return getText();
	}

	private void readValues()
	{
		if (values != null)
		{
			return;
		}
		EventType type = getEventType();
		if (type == null)
		{
			throw new ParserRuntimeException("Unknown event type \"" + getName() + "\"");
		}
		values = type.parseValues(text);
		eventType = type;
	}
}
