package com.raldemex.event.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A sequence of values of one element type, written [a,b,c] and held as an ArrayList. A
 * Collection or an Object array may be set; null is set as an empty sequence.
 */
public class SequenceFieldType extends FieldType
{
	private final FieldType elementType;

	public SequenceFieldType(FieldType elementType)
	{
		if (elementType == null)
		{
			throw new IllegalArgumentException("SequenceFieldType needs an element type");
		}
		this.elementType = elementType;
	}

	Object read(TextCursor cursor)
	{
		List<Object> list = new ArrayList<Object>();
		cursor.expect('[');
		if (cursor.accept(']'))
		{
			return list;
		}
		do
		{
			list.add(elementType.read(cursor));
		}
		while (cursor.accept(','));
		cursor.expect(']');
		return list;
	}

	void write(Object value, StringBuilder out)
	{
		out.append('[');
		boolean first = true;
		for (Object element : (List<?>) value)
		{
			if (!first)
			{
				out.append(',');
			}
			first = false;
			elementType.write(element, out);
		}
		out.append(']');
	}

	Object convert(Object value)
	{
		if (value instanceof Object[])
		{
			value = java.util.Arrays.asList((Object[]) value);
		}
		if (value != null && !(value instanceof Collection))
		{
			throw wrongValue(value);
		}
		List<Object> list = new ArrayList<Object>();
		if (value != null)
		{
			for (Object element : (Collection<?>) value)
			{
				list.add(elementType.convert(element));
			}
		}
		return list;
	}

	Object defaultValue()
	{
		return new ArrayList<Object>();
	}

	String typeName()
	{
		return "sequence<" + elementType.typeName() + ">";
	}

	public boolean equals(Object o)
	{
		return o instanceof SequenceFieldType && ((SequenceFieldType) o).elementType.equals(elementType);
	}

	public int hashCode()
	{
		return 31 * elementType.hashCode() + 1;
	}
}
