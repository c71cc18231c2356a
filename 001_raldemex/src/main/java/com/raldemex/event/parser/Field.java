package com.raldemex.event.parser;

/**
 * A named, typed field of an event type.
 */
public class Field
{
	private final String name;

	private final FieldType type;

	public Field(String name, FieldType type)
	{
		if (name == null || type == null)
		{
			throw new IllegalArgumentException("A field needs a name and a type");
		}
		this.name = name;
		this.type = type;
	}

	String getName()
	{
		return name;
	}

	FieldType getType()
	{
		return type;
	}
}
