/*
 * Replaces every handler on the root java.util.logging logger with one stderr console handler, and
 * sets the handler and the root to the level read from the property. Each record prints on one
 * line: date, time with milliseconds, level, program name, source class and message, followed by
 * any stack trace.
 */
package com.raldemex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Sets up logging for the programs: one console handler (stderr) with one line per record. The
 * level is INFO unless the system property raldemex.log.level names another one (a
 * java.util.logging level, or DEBUG, WARN, ERROR).
 */
public class ProductLocationManager
{
	public static final String LOG_LEVEL_PROPERTY = "raldemex.log.level";

	private ProductLocationManager() {}

	public static void configureLogging(final String programName)
	{
		Level level = parseLevel(System.getProperty(LOG_LEVEL_PROPERTY));
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		// Removing the old handlers first keeps records from printing twice, and a second call
		// replaces the handler instead of adding one.
		for (Handler h : root.getHandlers())
		{
			root.removeHandler(h);
		}
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(level);
		handler.setFormatter(new Formatter()
		{
			@Override
			public String format(LogRecord r)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("%1$tF %1$tT.%1$tL ", new Date(r.getMillis())));
				sb.append(r.getLevel().getName()).append(" [").append(programName).append("] ");
				sb.append(r.getSourceClassName()).append(" - ").append(formatMessage(r)).append(System.lineSeparator());
				if (r.getThrown() != null)
				{
					StringWriter sw = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(sw));
					sb.append(sw);
				}
				return sb.toString();
			}
		});
		root.addHandler(handler);
		// The root level filters records before any handler sees them, so both levels must be set.
		root.setLevel(level);
	}

	private static Level parseLevel(String s)
	{
		if (s == null || s.trim().length() == 0) return Level.INFO;
		// Names are trimmed and upper-cased first: " debug" gives FINE, and an unknown name such
		// as "VERBOSE" reaches the catch and gives INFO.
		s = s.trim().toUpperCase();
		if (s.equals("DEBUG")) return Level.FINE;
		if (s.equals("WARN")) return Level.WARNING;
		if (s.equals("ERROR") || s.equals("FATAL")) return Level.SEVERE;
		try
		{
			return Level.parse(s);
		}
		catch (IllegalArgumentException e)
		{
			return Level.INFO;
		}
	}
}
