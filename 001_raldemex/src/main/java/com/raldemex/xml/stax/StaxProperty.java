/*
 * A leaf entry of a map document: a name and its prop text, fixed at construction.
 */
package com.raldemex.xml.stax;

/**
 * A named string value.
 */
public class StaxProperty extends StaxNamedObject
{
	private final String value;

	StaxProperty(String name, String value)
	{
		super(name);
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
