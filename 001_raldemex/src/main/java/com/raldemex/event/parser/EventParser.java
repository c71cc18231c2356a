package com.raldemex.event.parser;

import com.raldemex.event.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses event texts of the event types registered with it.
 */
public class EventParser
{
	private static final EventParser DEFAULT_PARSER = new EventParser();

	private final Map<String, EventType> eventTypes = new ConcurrentHashMap<String, EventType>();

	public EventParser()
	{
	}

	public EventParser(EventType[] types)
	{
		for (EventType type : types)
		{
			registerEventType(type);
		}
	}

	/** @return the parser shared by the whole process */
	public static EventParser getDefaultParser()
	{
		return DEFAULT_PARSER;
	}

	/**
	 * @return the type name of an event text: what comes before the first '(', trimmed
	 */
	public static String getTypeName(String eventText)
	{
		int paren = eventText.indexOf('(');
		return (paren < 0 ? eventText : eventText.substring(0, paren)).trim();
	}

	public void registerEventType(EventType type)
	{
		eventTypes.put(type.getName(), type);
	}

	public void deregisterEventType(EventType type)
	{
		eventTypes.remove(type.getName());
	}

	/** @return the registered type of that name, or null */
	public EventType getEventType(String name)
	{
		return name == null ? null : eventTypes.get(name);
	}

	/**
	 * @return the event, its fields read
	 * @throws ParserRuntimeException if the type is not registered or the text does not fit it
	 */
	public Event parse(String eventText)
	{
		if (eventText == null)
		{
			throw new ParserRuntimeException("No event text");
		}
		EventType type = getEventType(getTypeName(eventText));
		if (type == null)
		{
			throw new ParserRuntimeException("Unknown event type \"" + getTypeName(eventText) + "\"");
		}
		Event event = new Event(type, eventText, type.parseValues(eventText));
		event.setEventParser(this);
		return event;
	}
}
