package com.raldemex.event.parser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary from keys of one type to values of another, written {k:v,k:v} and held as a
 * LinkedHashMap (text order kept). A Map may be set; null is set as an empty dictionary.
 */
public class DictionaryFieldType extends FieldType
{
	private final FieldType keyType;

	private final FieldType valueType;

	public DictionaryFieldType(FieldType keyType, FieldType valueType)
	{
		if (keyType == null || valueType == null)
		{
			throw new IllegalArgumentException("DictionaryFieldType needs a key and a value type");
		}
		this.keyType = keyType;
		this.valueType = valueType;
	}

	Object read(TextCursor cursor)
	{
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		cursor.expect('{');
		if (cursor.accept('}'))
		{
			return map;
		}
		do
		{
			Object key = keyType.read(cursor);
			cursor.expect(':');
			map.put(key, valueType.read(cursor));
		}
		while (cursor.accept(','));
		cursor.expect('}');
		return map;
	}

	void write(Object value, StringBuilder out)
	{
		out.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
		{
			if (!first)
			{
				out.append(',');
			}
			first = false;
			keyType.write(entry.getKey(), out);
			out.append(':');
			valueType.write(entry.getValue(), out);
		}
		out.append('}');
	}

	Object convert(Object value)
	{
		if (value != null && !(value instanceof Map))
		{
			throw wrongValue(value);
		}
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		if (value != null)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				map.put(keyType.convert(entry.getKey()), valueType.convert(entry.getValue()));
			}
		}
		return map;
	}

	Object defaultValue()
	{
		return new LinkedHashMap<Object, Object>();
	}

	String typeName()
	{
		return "dictionary<" + keyType.typeName() + "," + valueType.typeName() + ">";
	}

	public boolean equals(Object o)
	{
		return o instanceof DictionaryFieldType && ((DictionaryFieldType) o).keyType.equals(keyType)
				&& ((DictionaryFieldType) o).valueType.equals(valueType);
	}

	public int hashCode()
	{
		return 31 * keyType.hashCode() + valueType.hashCode();
	}
}
