package com.raldemex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Resource strings, file readers and dates.
 */
public class I18N
{
	private I18N() {}

	/** @return the string for key in the named bundle, or defaultValue if the bundle or key is missing. */
	public static String getString(String bundleName, String key, String defaultValue)
	{
		try
		{
			return ResourceBundle.getBundle(bundleName).getString(key);
		}
		catch (MissingResourceException e)
		{
			return defaultValue;
		}
	}

	/** @return a reader of the file, in UTF-8 if utf8 is true, otherwise in the platform charset. */
	public static Reader createReader(File file, boolean utf8) throws FileNotFoundException
	{
		// The caller owns the reader and must close it; the file stays open until then.
		return new InputStreamReader(new FileInputStream(file), utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
	}

	/** @return the date in ISO 8601 form in UTC, e.g. 2024-05-01T10:15:30Z. */
	public static String formatDateUsingISO(Date date)
	{
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// UTC is required for the literal 'Z' suffix to be true.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}
}
