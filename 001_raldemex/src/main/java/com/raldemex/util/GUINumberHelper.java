package com.raldemex.util;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats and parses floating point numbers for display, using the default locale.
 */
public final class GUINumberHelper
{
	/** Most fraction digits shown. */
	private static final int MAX_FRACTION_DIGITS = 8;

	private GUINumberHelper()
	{
	}

	/**
	 * @param value the number
	 * @return the number in the default locale, with grouping and up to eight fraction digits
	 */
	public static String formatNumber(Double value)
	{
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
		return format.format(value);
	}

	/**
	 * Parse a number written either in plain Java form ("-12.5", "NaN") or in the default
	 * locale's form (e.g. "1,234.5", or "1.234,5" in a German locale).
	 * 
	 * @param text the text
	 * @return the number
	 * @throws NumberFormatException if the whole text is not a number
	 */
	public static double parseNumber(String text)
	{
		if (null == text)
		{
			throw new NumberFormatException("null");
		}
		String trimmed = text.trim();
		try
		{
			// Plain Java form is tried first, so "NaN" and "1e5" parse, and in a German locale
			// "1.5" reads as 1.5, not 15.
			return Double.parseDouble(trimmed);
		}
		catch (NumberFormatException nfe)
		{
			ParsePosition position = new ParsePosition(0);
			Number number = NumberFormat.getNumberInstance().parse(trimmed, position);
			// The whole text must be consumed, so trailing text is rejected: "12abc" would
			// otherwise parse as 12. Empty text is rejected too.
			if (null == number || 0 == trimmed.length() || position.getIndex() != trimmed.length())
			{
				throw new NumberFormatException("Not a number: \"" + text + "\"");
			}
			return number.doubleValue();
		}
	}
}
