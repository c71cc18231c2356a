package com.raldemex.engine.debugger;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.lang.reflect.Constructor;

/**
 * Creates debuggers through reflection, so this package needs no compile-time link to the
 * implementation class.
 */
public class DebuggerFactory implements ConnectionConstants {
	
	protected static final Logger s_logger = Logger.getLogger(DebuggerFactory.class);
	
	/**
	 * Cached after the first successful lookup; it stays null, and is retried next time, if the
	 * lookup fails.
	 */
	protected static Constructor<? extends IDebugger> s_debugger_constructor;
	
	private DebuggerFactory()
	{}
	
	/**
	 * Get a debugger instance from the internal Debugger implementation class
	 * @param host host
	 * @param port port
	 * @param clientName name of the client
	 * @return a debugger instance
	 * @throws DebugException if the requested instance creation fails
	 */
	public static IDebugger getDebugger(String host, int port, String clientName) throws DebugException
	{
		// Catches Throwable, because the class lookup and the reflective call can fail with errors
		// as well as checked exceptions.
		try {
			// Lazily look up the constructor of the debugger implementation
			synchronized (DebuggerFactory.class) {
				if (s_debugger_constructor == null) {
					Class<? extends IDebugger> managerClass = (Class<? extends IDebugger>) Class.forName(
							"com.raldemex.engine.debugger.internal.Debugger");
					// The implementation must provide a public constructor taking String, Integer
					// and String, in that order; a primitive int parameter would not match.
					s_debugger_constructor = managerClass.getConstructor(String.class, Integer.class, String.class);
				}
			}
			// The port is boxed to Integer to match that constructor signature.
			return s_debugger_constructor.newInstance(host, Integer.valueOf(port), clientName);
		} catch (Throwable t) {
			String extraMsg = "";
			Throwable rootRaldemexThrowable = ExceptionUtil.getRootRaldemexCause(t);
			// The root cause is added to the log and exception messages when one is found.
			if (null != rootRaldemexThrowable)
				extraMsg = " Root raldemex exception: " + rootRaldemexThrowable;
			s_logger.warn("DebuggerFactory.getDebugger() - Failed to create an instance"
							+ " of DebuggerImpl - see previous errors." + extraMsg);
			throw new DebugException("DebuggerFactory.getDebugger() - Failed to create an instance of"
									+ " DebuggerImpl - see wrapped Exception." + extraMsg, t);
		}
	}
}
