package com.raldemex.util;

import java.util.logging.Level;

/**
 * Thin logger over java.util.logging: debug maps to FINE, info to INFO, warn to WARNING, error and
 * fatal to SEVERE. The source of each record is the class the logger was made for.
 */
public class Logger
{
	private final java.util.logging.Logger logger;
	private final String name;

	/**
	 * The name is also the source class of every record, so output names the owning class without
	 * stack inspection.
	 */
	private Logger(String name)
	{
		this.name = name;
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> clazz)
	{
		return new Logger(clazz.getName());
	}

	public boolean debugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public boolean infoEnabled()
	{
		return logger.isLoggable(Level.INFO);
	}

	public boolean warnEnabled()
	{
		return logger.isLoggable(Level.WARNING);
	}

	public boolean errorEnabled()
	{
		return logger.isLoggable(Level.SEVERE);
	}

	public void debug(String msg)
	{
		log(Level.FINE, msg, null);
	}

	public void debug(String msg, Throwable t)
	{
		log(Level.FINE, msg, t);
	}

	public void info(String msg)
	{
		log(Level.INFO, msg, null);
	}

	public void warn(String msg)
	{
		log(Level.WARNING, msg, null);
	}

	public void warn(String msg, Throwable t)
	{
		log(Level.WARNING, msg, t);
	}

	public void error(String msg)
	{
		log(Level.SEVERE, msg, null);
	}

	public void error(String msg, Throwable t)
	{
		log(Level.SEVERE, msg, t);
	}

	public void fatal(String msg)
	{
		// The FATAL prefix is all that separates fatal from error, since both log at SEVERE.
		log(Level.SEVERE, "FATAL: " + msg, null);
	}

	public void fatal(String msg, Throwable t)
	{
		log(Level.SEVERE, "FATAL: " + msg, t);
	}

	/** Logs msg followed by the exception's message; the stack trace only when debug is enabled. */
	public void warnWithDebugStackTrace(String msg, Throwable t)
	{
		withDebugStackTrace(Level.WARNING, msg, t);
	}

	/** Logs msg followed by the exception's message; the stack trace only when debug is enabled. */
	public void errorWithDebugStackTrace(String msg, Throwable t)
	{
		withDebugStackTrace(Level.SEVERE, msg, t);
	}

	private void withDebugStackTrace(Level level, String msg, Throwable t)
	{
		if (!logger.isLoggable(level)) return;
		// With debug off there is no stack trace, and the exception message is appended straight
		// to msg, so callers end msg with a separator such as ": ". A null t appends nothing.
		if (debugEnabled())
			log(level, msg, t);
		else
			log(level, msg + ExceptionUtil.getMessageFromException(t), null);
	}

	private void log(Level level, String msg, Throwable t)
	{
		// Checking first skips building the record when the level is off.
		if (logger.isLoggable(level))
			logger.logp(level, name, null, msg, t);
	}
}
