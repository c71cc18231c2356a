package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.IQuery;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * XStream converter for {@link IQuery.RETURN_TYPE}: writes the constant name and reads either
 * the constant name (e.g. "Native") or its display name.
 */
public class ReturnTypeEnumConverter extends AbstractSingleValueConverter
{
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		// Matches only this exact class.
		return IQuery.RETURN_TYPE.class == type;
	}

	public String toString(Object obj)
	{
		return ((IQuery.RETURN_TYPE)obj).name();
	}

	public Object fromString(String str)
	{
		// Trimmed first, so " Native " from the file matches. Constant names are compared
		// case-sensitively and win before display names.
		String text = str.trim();
		for (IQuery.RETURN_TYPE type : IQuery.RETURN_TYPE.values())
		{
			if (type.name().equals(text))
			{
				return type;
			}
		}
		// unknown display names give Native
		return IQuery.RETURN_TYPE.displayNameToType(text);
	}
}
