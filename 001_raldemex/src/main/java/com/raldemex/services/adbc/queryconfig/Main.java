/*
 * Reads a query configuration file through DataPlayer, picks the entry whose name matches the
 * requested query, connects to the correlator through an IDataService, and starts playback of that
 * query. main calls parseAndRun first, which fills the option fields or ends the process, and then
 * runConfig, which relies on queryConfigFile and queryName being set. The fields dataService,
 * theQuery, connected and queryDone are shared between the main thread, the connection-polling and
 * keep-alive threads, the propertyChange callbacks and the shutdown hook. closeDatabase is the
 * common teardown path: the query-done event, the shutdown hook, or both can reach it.
 */
package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.DataServiceFactory;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.CloseDatabase;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Class to handle reading query configuration file, and playback the query
 */
public class Main implements PropertyChangeListener {
	/**
	 * Only printed in the usage banner.
	 */
	private static final String VERSION = "1.0";
	private static final String DEFAULT_CORRELATOR_HOSTNAME = "localhost";
	private static final int DEFAULT_CORRELATOR_PORT = 15903;
	/**
	 * With the default batch size of 1000, this speed gives a row limit of min((int)(1000 * 10.0),
	 * 1000) = 1000 in getBatchSizeFromSpeed.
	 */
	private static final float DEFAULT_PLAYBACK_SPEED = 10.0f;

	private String correlator_hostname = DEFAULT_CORRELATOR_HOSTNAME;
	private Integer correlator_port = DEFAULT_CORRELATOR_PORT;
	private String queryConfigFile = null;
	private String queryName = null;
	/**
	 * Zero means no --requestResponseTimeout was given, so runConfig falls back to the environment
	 * variable of the same name.
	 */
	private int reqRespTimeout = 0;
	private Float speed = Float.valueOf(DEFAULT_PLAYBACK_SPEED);
	private String username = "";
	private String password = "";
	private IQuery.RETURN_TYPE returnType = IQuery.RETURN_TYPE.Native;
	private IDataService dataService = null;
	/**
	 * Monitor for handing the connected flag from the polling thread to runConfig, which waits on
	 * it.
	 */
	private Object connectionMutex = new Object();
	/**
	 * Set only by the polling thread; propertyChange ignores connection events until it is true.
	 */
	private boolean connected = false;
	private IQuery theQuery = null;
	/**
	 * Ends the keep-alive loop; set by closeDatabase or when a disconnect event arrives.
	 */
	private boolean queryDone = false;
	private boolean backTest = true;

	/**
	 * Main 
	 * @param args
	 */
	public static void main(String[] args) {
		Main mainProgram = new Main();
		// Every parse error calls System.exit, so runConfig only runs once a config file and query
		// name have both been given.
		mainProgram.parseAndRun(args);
		mainProgram.runConfig();
	}

	private void runConfig() {
		FileInputStream fis = null;
		try {
			File configFile = new File(queryConfigFile);
			fis = new FileInputStream(configFile);
			// Parse or unmarshal errors thrown here land in the generic catch below, which exits
			// with status 1.
			List<QueryObject> queryObjectList = DataPlayer.stream2QueryObjectList(fis);

			if (queryObjectList == null) {
				System.err.println("No defined query in " + configFile.getAbsolutePath());
				System.exit(2);
			}

			// Find the query
			QueryObject theQueryObject = null;
			// The first entry with a matching name wins; later entries with the same name are
			// never used.
			for (QueryObject qObj : queryObjectList) {
				if (qObj.getName().equals(queryName)) {
					theQueryObject = qObj;
					break;
				}
			}

			// On no match, every configured name is listed to help correct --query, and the
			// process exits with status 2.
			if (theQueryObject == null) {
				System.err.println("Cannot find queryName - " + queryName + ".  Please make sure " +  Constants.ARG_QUERY + " <queryName> is correct.");
				System.err.println("Configured queries are :");
				for (QueryObject qObj : queryObjectList) System.err.println(qObj.getName());
				System.exit(2);
			}

			// A positive command-line value takes precedence; the environment variable is read
			// only when the timeout is still zero or negative.
			if (reqRespTimeout <= 0) {
				String reqRespTimeoutStr = System.getenv(IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS);
				if (reqRespTimeoutStr != null) {
					try {
						reqRespTimeout = Integer.valueOf(reqRespTimeoutStr);
					} catch (NumberFormatException e) {
						System.err.println("Non-numeric value for environment variable " +  IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS + ", override ignored.");
					}
				}			
			}

			// Published as a system property under the same key before the data service is created
			// on the next line.
			if (reqRespTimeout > 0) System.setProperty(IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS, Integer.toString(reqRespTimeout));

			// This Main is handed to the factory as a PropertyChangeListener.
			dataService = DataServiceFactory.createADBCService(correlator_hostname, correlator_port.intValue(), new HashMap<String, Object>(), this);

			// Poll until connected to the correlator and the ADBC adapter is ready
			Thread testConnectionThread = new Thread( new Runnable() {
				// Polls every 2 seconds and prints each stage message once, first for the
				// correlator and then for the adapter. It returns only once the service reports
				// both connected and ready.
				public void run() {
					boolean connectCorrelatorPrinted = false;
					boolean connectADBCPrinted = false;
					while (!connected) {
						if (!dataService.isConnected()) {
							if (!connectCorrelatorPrinted) {
								System.out.println("Connecting to correlator...");
								connectCorrelatorPrinted = true;
							}
						} else if (!dataService.isDataServiceReady()){
							if (!connectADBCPrinted) {
								System.out.println("Connecting to ADBC Adapter...");
								connectADBCPrinted = true;
							}
						} else {
							System.out.println("Connection established!");
							// Setting the flag and notifying under the same lock that runConfig
							// checks before waiting means the notify cannot be missed.
							synchronized(connectionMutex) {
								connected = true;
								connectionMutex.notify();
							}
							return;
						}

						try {
							Thread.sleep(2000);
						} catch (InterruptedException ie) {}
					}
				}
			});
			testConnectionThread.start();

			// Wait on connectionMutex for up to 30 seconds
			synchronized(connectionMutex) {
				// Checking connected first avoids waiting the full 30000 ms when the poller has
				// already finished before this point.
				if (!connected) connectionMutex.wait(30000);
			}

			// Re-checked after the wait because wait also returns on timeout. The poller may still
			// be running here, but exit(2) ends it.
			if (!connected) {
				System.err.println("No connection after trying for 30 seconds.  Please make sure correlator and ADBC adapter are running");
				System.exit(2);
			}

			// createQuery opens the database and returns null only for a null service or query
			// object. A failed open throws ADBCServiceException, which the generic catch turns
			// into exit status 1. The float speed is widened to double.
			theQuery = DataPlayer.createQuery(dataService, theQueryObject, username, password, speed.floatValue());
			if (theQuery == null) {
				System.err.println("Failed creating query.");
				System.exit(2);
			}

			// Runs on every System.exit, including the error exits in propertyChange and the
			// keep-alive thread, so the database is closed unless the service was already
			// destroyed.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					System.out.println("Shutting down...");
					if (theQuery != null) {
						if (dataService != null && !dataService.isDestroyed()) {
							closeDatabase();
						}
					}
				}
			});

			theQuery.setBacktest(backTest);
			// For example, speed 0.5 gives (int)(1000 * 0.5) = 500 rows, and speed 0.0001 gives 0,
			// which is raised to 1. Any speed of 0 or less gives -1.
			theQuery.setRowLimit(DataPlayer.getBatchSizeFromSpeed(speed.floatValue()));
			// Overrides the return type that createQuery copied from the configuration file with
			// the command-line value, which defaults to Native.
			theQuery.setReturnType(returnType);

			// Registered before start() so that status and done events raised once the query runs
			// reach propertyChange.
			theQuery.addQueryListener(IQuery.PROPERTY_QUERY_STATUS_CHANGED, this);
			theQuery.addQueryListener(IQuery.PROPERTY_QUERY_DONE, this);

			theQuery.start();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (Exception e) {
			System.err.println("Fatal error.  Exception : " + e.getMessage());
			System.exit(1);
		} finally {
			// Runs whether parsing succeeded or not, so the stream is closed once the
			// configuration list is built or the load has failed.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {} // Not much we can do at this point
			}
		}

		// Keep running until the query is done; exit if the connection is lost
		Thread longRunningThread = new Thread( new Runnable() {
			// This non-daemon thread keeps the JVM alive after main returns. Every 2 seconds it
			// checks the connection and exits with status 2 if it is lost; it stops once queryDone
			// is set.
			public void run() {
				while (!queryDone) {
					try {
						if (!dataService.isConnected()) {
							System.err.println("Disconnected from correlator/ADBC Adapter.  Program end.");
							System.exit(2);
						}
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						// Not much we can do at this point
					}
				}
			}
		});
		longRunningThread.start();
	}
	
	/**
	 * Option names for query, config file, username, password, return type, back test and speed
	 * come from Constants, so the text follows any change to them.
	 */
	private static void printUsage() {
		System.out.println("Raldemex adbc_management version " + VERSION + "\n" +
				"Copyright(c) 2002-2012 Acme Widgets Ltd and/or its subsidiaries and " + "\n" +
				"affiliates. All rights reserved." + " " + "\n" +
				"Use, reproduction, transfer, publication or disclosure is prohibited except as " + "\n" +
				"specifically provided for in your License Agreement with Acme Widgets " + "\n" +
				"Ltd and/or its subsidiaries and affiliates." + "\n\n" +
				"Usage: adbc_management " + Constants.ARG_QUERY + " <queryName> " + Constants.ARG_CONFIG_FILE + " < file> [ options ]" + "\n\n" +
				"Where options include:" + "\n" +
				"    -h | --help" + "                       This message." + "\n" +
				"    -n | --hostname <host>" + "            Connect to correlator on <host>.  Default to localhost." + "\n" +
				"    -p | --port <port>" + "                Connect to correlator on <port>.  Default to 15903." + "\n" +
				"    " + Constants.ARG_QUERY + " <queryName>" + "               Run the query <queryName> specified in the " + "\n" +
				"                                      query configuration file." + "\n" +
				"    " + Constants.ARG_CONFIG_FILE + " < file>" + "               Query configuration file to use. " + "\n" +
				"    " + Constants.ARG_USERNAME + " <user>" + "                 Optional username for database connection. " + "\n" +
				"    " + Constants.ARG_PASSWORD + " <password>" + "             Optional password for database connection. " + "\n" +
				"    " + Constants.ARG_RETURN_TYPE + " <returnType>" + "         Optional returnType of playback events. " + "\n" +
				"                                      Default is native. " + "\n" +
				"    " + Constants.ARG_BACK_TEST + " <true|false>" + "           Optional switch to generate time event from data. " + "\n" +
				"                                      Use false if correlator is not running -Xclock option. " + "\n" +
				"                                      Default is true. " + "\n" +
				"    " + Constants.ARG_SPEED + " <playBackSpeed>" + "           Optional speed for playing back query." + "\n" +
				"                                      <= 0.0, as fast as possible.  " + "\n" +
				"                                      > 0.0 for some multiple of playback speed. " + "\n" +
				"                                      (Ignored if " + Constants.ARG_BACK_TEST + " false is used.) " + "\n");

	}
	
	/**
	 * Options are matched case-insensitively, and each value option consumes the next argument
	 * through ++i. A repeated option overwrites the earlier value. Bad values exit with status 1,
	 * except an unknown return type, which exits with status 2.
	 */
	private void parseAndRun(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equalsIgnoreCase("-h") || option.equalsIgnoreCase("--help")) {
				printUsage();
				System.exit(0);
			} else if (option.equalsIgnoreCase("-n") || option.equalsIgnoreCase(Constants.ARG_HOSTNAME)) {
				// This bound makes sure args[++i] stays inside the array. An option given as the
				// last argument falls into the missing-value branch instead.
				if (i < args.length - 1) {
					correlator_hostname = args[++i];
				} else {
					System.err.println("Missing value after -n | " + Constants.ARG_HOSTNAME + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("-p") || option.equalsIgnoreCase(Constants.ARG_PORT)) {
				if (i < args.length - 1) {
					try {
						correlator_port = Integer.valueOf(args[++i]);
					} catch (NumberFormatException e) {
						System.err.println("Non-numeric value after -p | " + Constants.ARG_PORT + " argument");
						printUsage();
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after -p | " + Constants.ARG_PORT + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_CONFIG_FILE)) {
				if (i < args.length - 1) {
					queryConfigFile = args[++i];
					// The file's existence is checked at parse time; it is only opened later, in
					// runConfig.
					File configFile = new File(queryConfigFile);
					if (!configFile.exists()) {
						System.err.println("Specified configFile - " + configFile.getAbsolutePath() + " does not exist.");
						System.exit(1);						
					}
				} else {
					System.err.println("Missing value after " + Constants.ARG_CONFIG_FILE + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_QUERY)) {
				if (i < args.length - 1) {
					queryName = args[++i];
				} else {
					System.err.println("Missing value after " + Constants.ARG_QUERY + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_BACK_TEST)) {
				if (i < args.length - 1) {
					String backTestStr = args[++i];
					// Only a literal true or false is accepted, in any case, because
					// Boolean.parseBoolean would silently turn any other text into false.
					if (!backTestStr.equalsIgnoreCase("true") && !backTestStr.equalsIgnoreCase("false")) {
						System.err.println("Invalid argument \"" + args[i] + "\" after " + Constants.ARG_BACK_TEST + 
								" option.  Only true or false is allowed.");
								printUsage();
								System.exit(1);
					}
					backTest = Boolean.parseBoolean(backTestStr);
				} else {
					System.err.println("Missing value after " + Constants.ARG_BACK_TEST + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_SPEED)) {
				if (i < args.length - 1) {
					try {
						speed = Float.valueOf(args[++i]);
					} catch (NumberFormatException e) {
						System.err.println("Non-float value after " + Constants.ARG_SPEED + " argument");
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after " + Constants.ARG_SPEED + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_USERNAME)) {
				if (i < args.length - 1) {
					username = args[++i];
				} else {
					System.err.println("Missing value after " + Constants.ARG_USERNAME + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_PASSWORD)) {
				if (i < args.length - 1) {
					password = args[++i];
				} else {
					System.err.println("Missing value after " + Constants.ARG_PASSWORD + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_RETURN_TYPE)) {
				if (i < args.length - 1) {
					try {
						// Enum valueOf is case-sensitive and needs the exact constant name, for
						// example Native, unlike the option names themselves.
						returnType = IQuery.RETURN_TYPE.valueOf(args[++i]);
					} catch (IllegalArgumentException iae) {
						System.err.println("Unknown returnType value - " + args[i]);
						System.err.println("Valid values are either :");
						System.err.println("    " + IQuery.RETURN_TYPE.Native.toString());
						System.err.println("    " + IQuery.RETURN_TYPE.Historical.toString());
						System.err.println("    " + IQuery.RETURN_TYPE.ResultEvent.toString());
						System.err.println("    " + IQuery.RETURN_TYPE.ResultEventHetero.toString());
						System.exit(2);
					}
				} else {
					System.err.println("Missing value after " + Constants.ARG_RETURN_TYPE + " argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase(Constants.ARG_REQUEST_RESPONSE_TIMEOUT_MS)) {
				if (i < args.length - 1) {
					try {
						reqRespTimeout = Integer.valueOf(args[++i]);
					} catch (NumberFormatException e) {
						System.err.println("Non-numeric value after " + Constants.ARG_REQUEST_RESPONSE_TIMEOUT_MS + " argument");
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after " + Constants.ARG_REQUEST_RESPONSE_TIMEOUT_MS + " argument");
					System.exit(1);
				}
			} else {
				System.err.println("Unknown argument " + option);
				printUsage();
				System.exit(1);
			}
		}

		// Check for mandatory arguments
		if (queryConfigFile == null) {
			System.err.println(Constants.ARG_CONFIG_FILE + " < file> argument must be specified");
			printUsage();
			System.exit(1);			
		} else if (queryName == null) {
			System.err.println(Constants.ARG_QUERY + " <queryName> argument must be specified");
			printUsage();
			System.exit(1);			
		}
	}

	/**
	 * Property change event handler
	 * @param evt PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Connection events arrive from the data service, and status and done events from
		// theQuery.
		String eventName = evt.getPropertyName();
		// Connection events are ignored until the polling thread has set connected, so state
		// changes seen during startup do not end the program.
		if (connected && 
				(eventName.equals(IDataService.PROPERTY_CORRELATOR_CONNECTION) || 
						eventName.equals(IDataService.PROPERTY_ADBC_READY))){
			// A false new value (connection or adapter lost) ends the program. The new value is
			// unboxed directly, so a null value would throw a NullPointerException.
			Boolean disconnected = !(Boolean) evt.getNewValue();
			if (disconnected) {
				System.err.println("Disconnected from correlator/ADBC Adapter.  Program end.");
				queryDone = true;
				// Exit from another thread: this one holds the DataService lock that the shutdown hook's close needs.
				new Thread(() -> System.exit(2)).start();
			}
		} else if (eventName.equals(IQuery.PROPERTY_QUERY_STATUS_CHANGED)) {
			// Prints a progress report each time the query status changes.
			QueryStatus queryStatus = (QueryStatus)evt.getNewValue();
			System.out.println("Query Status:");
			System.out.println("    Number of events received : " + queryStatus.getEventCount());
			System.out.println("    Last event : " + queryStatus.getLastEvent());
			// The double millisecond value is truncated to a long and shown with the default
			// SimpleDateFormat pattern of the current locale.
			Long lastTimeMilli = Double.valueOf(queryStatus.getLastEventTimeMilli()).longValue();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastTimeMilli);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
			System.out.println("    Last event time : " + simpleDateFormat.format(cal.getTime()));
		} else if (eventName.equals(IQuery.PROPERTY_QUERY_DONE)) {
			QueryDone queryDoneEvent = (QueryDone)evt.getNewValue();
			System.out.println("Query Done:");
			String errorMsg = queryDoneEvent.getErrorMessage();
			// An empty error message means the query finished normally, so the total event count
			// is printed instead.
			if (!errorMsg.equals("")) {
				System.out.println("    With error : " + errorMsg);
			} else {
				System.out.println("    Total events :" + queryDoneEvent.getTotalEventCount());
			}
			// The database is closed here when the query finishes. The later shutdown hook then
			// finds the service destroyed and skips its own close.
			closeDatabase();
		}
	}

	private void closeDatabase() {
		CloseDatabase closeDatabase = new CloseDatabase(dataService, theQuery.getServiceId(), 
				theQuery.getDatabaseId(), new HashMap<String,String>());
		try {
			// Once destroy() has run, this guard turns any later call, such as the one from the
			// shutdown hook, into a no-op.
			if (dataService != null && theQuery != null && !dataService.isDestroyed()) {
				// Only try to close a valid database
				System.out.println("Closing database - " + theQuery.getDatabaseId());	
				closeDatabase.close(true);
				// Listeners are removed before destroy() so that teardown does not call back into
				// propertyChange.
				dataService.removeListener(this);
				theQuery.removeQueryListener(IQuery.PROPERTY_QUERY_STATUS_CHANGED, this);
				theQuery.removeQueryListener(IQuery.PROPERTY_QUERY_DONE, this);
				dataService.destroy();
				// Setting this lets the keep-alive loop end, after which no non-daemon thread
				// remains and the JVM can exit.
				queryDone = true;
				dataService.getEventService().destroy();
			}
		} catch (ADBCServiceException e) {
			System.err.println("closeDatabase() - exception while closing database. " + e.getMessage());
		}
	}
}
