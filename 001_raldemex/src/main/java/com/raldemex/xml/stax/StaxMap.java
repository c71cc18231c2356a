package com.raldemex.xml.stax;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Named properties, lists and maps, looked up by name. A missing property reads as null; a missing
 * list or map is an XMLStreamException.
 */
public class StaxMap extends StaxNamedObject
{
	private final Map<String, StaxNamedObject> entries = new LinkedHashMap<String, StaxNamedObject>();

	StaxMap(String name)
	{
		super(name);
	}

	void add(StaxNamedObject entry)
	{
		// A repeated name replaces the earlier entry but keeps its first position, as
		// LinkedHashMap does.
		entries.put(entry.getName(), entry);
	}

	/**
	 * @return the value of the named property, or null if there is none
	 * @throws XMLStreamException if the name belongs to a list or map
	 */
	public String getPropValue(String name) throws XMLStreamException
	{
		StaxNamedObject entry = entries.get(name);
		// An absent name reads as null, the same as a prop the writer left out for a null value.
		if (entry == null) return null;
		if (!(entry instanceof StaxProperty))
		{
			throw new XMLStreamException("\"" + name + "\" in map \"" + getName() + "\" is not a property");
		}
		return ((StaxProperty) entry).getValue();
	}

	/** @throws XMLStreamException if there is no list of that name */
	public StaxList getList(String name) throws XMLStreamException
	{
		return getList(name, false);
	}

	/**
	 * @param allowMissing if true, a missing list reads as an empty one
	 * @throws XMLStreamException if there is no list of that name (and allowMissing is false)
	 */
	public StaxList getList(String name, boolean allowMissing) throws XMLStreamException
	{
		StaxNamedObject entry = entries.get(name);
		// The empty list is not stored; a later call returns another new one.
		if (entry == null && allowMissing) return new StaxList(name);
		// A missing entry and an entry of another kind give the same message.
		if (!(entry instanceof StaxList))
		{
			throw new XMLStreamException("No list \"" + name + "\" in map \"" + getName() + "\"");
		}
		return (StaxList) entry;
	}

	/** @throws XMLStreamException if there is no map of that name */
	public StaxMap getMap(String name) throws XMLStreamException
	{
		StaxNamedObject entry = entries.get(name);
		if (!(entry instanceof StaxMap))
		{
			throw new XMLStreamException("No map \"" + name + "\" in map \"" + getName() + "\"");
		}
		return (StaxMap) entry;
	}

	/** @return the properties of this map (not its lists and maps), name to value, read-only */
	public Map<String, String> getPropertyMap()
	{
		// A copy in document order; later additions to this map do not show in it.
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (StaxNamedObject entry : entries.values())
		{
			if (entry instanceof StaxProperty)
			{
				props.put(entry.getName(), ((StaxProperty) entry).getValue());
			}
		}
		return Collections.unmodifiableMap(props);
	}
}
