package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.lang.reflect.Constructor;

/**
 * The static factory class for instantiating EngineManagement objects. 
 * This class prevents direct instantiation of core management classes and
 * 	provides static factory methods that return a connected instance of
 * EngineManagement given information about the remote location of the 
 * correlator to be connected to.
 * 
 * @see com.raldemex.engine.EngineManagement EngineManagement for usage information.
 */
public class EngineManagementFactory implements ConnectionConstants{
	
	/** The logger for devtrace messages. */
	protected static final Logger s_logger = Logger.getLogger(EngineManagementFactory.class);
	
	protected static Constructor<? extends EngineManagement> s_corba_constructor;

	/* prevent instantiation */
	private EngineManagementFactory(){}
	
	/** Connect to the correlator.
	 *
	 * @param host the hostname of the correlator
	 * @param port the correlator's TCP port
	 * @throws EngineException if the connection can't be created
	 * @return the EngineManagement representing the correlator
	 */
	public static EngineManagement connectToEngine(String host, int port)
			throws EngineException{
		// Callers that give no process name are reported to the correlator under this fixed name.
		return connectToEngineViaTCP(host, port, "Default Process Name"); 
	}

	/** Connect to the correlator using the given process name.
	 *
	 * @param host the hostname of the correlator
	 * @param port the correlator's TCP port
	 * @param process_name the process name this connection speaks for.
	 * @throws EngineException if the connection can't be created
	 * @return an implementation of EngineManagement to control the 
	 *  correlator
	 */
	public static EngineManagement connectToEngine(String host,
			int port, String process_name) 
					throws EngineException{
		return connectToEngineViaTCP(host, port, process_name);
	}
	
	/** Connect to the correlator as a receive-only client.
	 *
	 * @param host the hostname of the correlator
	 * @param port the correlator's TCP port
	 * @param process_name the process name this connection speaks for.
	 * @throws EngineException if the connection can't be created
	 * @return an implementation of EngineManagement for the correlator
	 */	
	public static EngineManagement connectToEngineReceiveOnly(String host,
			int port, String process_name) 
					throws EngineException{
		// Receive-only and monitor-only are exclusive here: each entry point sets at most one of
		// the two flags, and args is always null.
		return connectToEngineViaTCP(host, port, process_name, null, true, false);
	}
	
	/** Connect to the correlator as a monitor-only client.
	 *
	 * @param host the hostname of the correlator
	 * @param port the correlator's TCP port
	 * @param process_name the process name this connection speaks for.
	 * @throws EngineException if the connection can't be created
	 * @return an implementation of EngineManagement for the correlator
	 */	
	public static EngineManagement connectToEngineMonitorOnly(String host,
			int port, String process_name) 
					throws EngineException{
		return connectToEngineViaTCP(host, port, process_name, null, false, true);
	}

	
	/** Connect to the correlator using the given process name and arguments.
	 *
	 * @param host the hostname of the correlator
	 * @param port the correlator's TCP port
	 * @param process_name the process name this connection speaks on behalf of
	 * @param args the arguments passed to the connection implementation
	 * @throws EngineException if the connection can't be created
	 * @return an implementation of EngineManagement to control the 
	 *  correlator
	 */
	public static EngineManagement connectToEngine(String host, int port, String process_name, String[] args)
			throws EngineException{
		return connectToEngineViaTCP(host, port, process_name, args);
	}

	
	private static EngineManagement connectToEngineViaTCP(String host, int port, 
			String process_name) throws EngineException{
		return connectToEngineViaTCP(host, port, process_name, null, false, false);
	}
	
	private static EngineManagement connectToEngineViaTCP(String host, 
			int port, String process_name, String[] args) throws EngineException{
		return connectToEngineViaTCP(host, port, process_name, 
				args, false, false);
	}
	
	
	/** Creates the management implementation reflectively, caching its constructor. */
	@SuppressWarnings("unchecked")
	protected static EngineManagement connectToEngineViaTCP(String host, 
			int port, String process_name, String[] args, 
			boolean receiveOnly, boolean monitorOnly) 
					throws EngineException{
		EngineManagement manager = null;
		try{
			// The lookup is done once under the class lock so concurrent first calls cannot race
			// to fill the cached constructor; later calls reuse it without reflection lookup.
			synchronized(EngineManagementFactory.class){
				if (s_corba_constructor == null) {
					Class<? extends EngineManagement> manager_class = 
						((Class<? extends EngineManagement>) Class
								.forName("com.raldemex.correlator.corba.CorrelatorManagement_TCP"));
					// The parameter types must match the implementation's constructor exactly;
					// Integer rather than int for the port, but primitive boolean for the two
					// flags.
					s_corba_constructor = manager_class.getConstructor(String.class, Integer.class, String.class, String[].class, boolean.class, boolean.class);
				}
			}		
			// Reflection unboxes the Boolean wrappers to the declared boolean parameters; the
			// instance itself is created outside the lock, so connections can be opened in
			// parallel.
			manager = s_corba_constructor.newInstance(host, new Integer(port), process_name, args, new Boolean(receiveOnly), new Boolean(monitorOnly));
		}catch(Exception e){
			String extraMsg = "";
			Throwable rootRaldemexThrowable = ExceptionUtil.getRootRaldemexCause(e);
			if (null != rootRaldemexThrowable) {
				extraMsg = " Root raldemex exception: " + rootRaldemexThrowable;
			}
			s_logger.warn("EngineManagementFactory.connectToEngineViaTCP() - "+
			                                   "Failed to create an instance of CorrelatorManagement_TCP - see previous errors." + extraMsg);

			throw new EngineException("EngineManagementFactory.connectToEngineViaTCP() - "+
                                              "Failed to create an instance of CorrelatorManagement_TCP - see wrapped Exception." + extraMsg, e);
		}catch(java.lang.Error e){
			s_logger.fatal("EngineManagementFactory.connectToEngineViaTCP() - caught Error (not Exception), will re-throw "+e.getMessage());
			throw e;
		}
		return manager;
	}
	
}
