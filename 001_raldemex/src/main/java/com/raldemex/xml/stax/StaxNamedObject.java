package com.raldemex.xml.stax;

/**
 * An entry of a map or list document read by {@link StaxReaderHelper}: a {@link StaxProperty}, a
 * {@link StaxMap} or a {@link StaxList}, each with a name.
 */
public abstract class StaxNamedObject
{
	/**
	 * May be null only for a document element without a name attribute.
	 */
	private final String name;

	StaxNamedObject(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
