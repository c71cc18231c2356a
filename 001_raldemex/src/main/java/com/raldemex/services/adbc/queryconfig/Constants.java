package com.raldemex.services.adbc.queryconfig;

/**
 * Constants class for query configuration files processing utilities
 */
public class Constants {
	/**
	 * Prefix all arguments that are in long names with this
	 */
	public static final String LONG_ARG_PREFIX = "--";
	/** String option {@value} */
	public static final String ARG_LOGFILE = "logfile";
	/** String option {@value} */
	public static final String ARG_LOGLEVEL = "loglevel";
	/** String option {@value} */
	public final static String ARG_HOSTNAME = LONG_ARG_PREFIX + "hostname";
	/** String option {@value} */
	public final static String ARG_PORT = LONG_ARG_PREFIX + "port";
	/** String option {@value} */
	public final static String ARG_HELP = LONG_ARG_PREFIX + "help";
	/** String option {@value} */
	public final static String ARG_CONFIG_FILE = LONG_ARG_PREFIX + "configFile";
	/** String option {@value} */
	public final static String ARG_QUERY = LONG_ARG_PREFIX + "query";
	/** String option {@value} */
	public final static String ARG_SPEED = LONG_ARG_PREFIX + "speed";
	/** String option {@value} */
	public final static String ARG_USERNAME = LONG_ARG_PREFIX + "username";
	/** String option {@value} */
	public final static String ARG_PASSWORD = LONG_ARG_PREFIX + "password";
	/** String option {@value} */
	public final static String ARG_BACK_TEST = LONG_ARG_PREFIX + "backTest";
	/** String option {@value} */
	public final static String ARG_RETURN_TYPE = LONG_ARG_PREFIX + "returnType";
	/** String option {@value} */
	public final static String ARG_REQUEST_RESPONSE_TIMEOUT_MS = LONG_ARG_PREFIX + "requestResponseTimeout";

}
