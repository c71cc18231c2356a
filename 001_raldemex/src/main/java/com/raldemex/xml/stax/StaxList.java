package com.raldemex.xml.stax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

/**
 * An ordered list of named entries (properties, maps and lists); names may repeat.
 */
public class StaxList extends StaxNamedObject
{
	private final List<StaxNamedObject> items = new ArrayList<StaxNamedObject>();

	StaxList(String name)
	{
		super(name);
	}

	void add(StaxNamedObject item)
	{
		// Keeps duplicates and document order; unlike in StaxMap, nothing is replaced.
		items.add(item);
	}

	public int size()
	{
		return items.size();
	}

	/** @throws XMLStreamException if entry index is not a map */
	public StaxMap getMap(int index) throws XMLStreamException
	{
		// An index out of range throws IndexOutOfBoundsException, not XMLStreamException.
		StaxNamedObject item = items.get(index);
		if (!(item instanceof StaxMap))
		{
			throw new XMLStreamException("Entry " + index + " (\"" + item.getName() + "\") of list \"" + getName() + "\" is not a map");
		}
		return (StaxMap) item;
	}

	/** @return a read-only iterator over the entries in document order */
	public ListIterator<StaxNamedObject> getIterator()
	{
		// Changes through the iterator (set, add, remove) throw UnsupportedOperationException.
		return Collections.unmodifiableList(items).listIterator();
	}
}
