package com.raldemex.util;

import java.lang.reflect.Method;

/**
 * Access to Runtime's shutdown hook methods, found by reflection.
 */
public class JVMUtil
{
	private JVMUtil() {}

	/**
	 * True only when both can be found, so a hook that is added can later be removed.
	 */
	public static boolean isShutdownHookSupported()
	{
		return getAddShutdownHookMethod() != null && getRemoveShutdownHookMethod() != null;
	}

	/** @return Runtime.addShutdownHook(Thread), or null if not available. */
	public static Method getAddShutdownHookMethod()
	{
		return getRuntimeMethod("addShutdownHook");
	}

	/** @return Runtime.removeShutdownHook(Thread), or null if not available. */
	public static Method getRemoveShutdownHookMethod()
	{
		return getRuntimeMethod("removeShutdownHook");
	}

	/**
	 * A missing method and a security manager denying reflection both read as unsupported (null).
	 */
	private static Method getRuntimeMethod(String name)
	{
		try
		{
			return Runtime.class.getMethod(name, Thread.class);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
}
