/*
 * Defines the names and field layouts of the events used by the aDBC code, as string constants
 * plus EventType objects built once when the class is loaded. The static block builds each
 * EventType from a Field array in index order. Except for the throttle and time events, it names
 * each type by prefixing COMMON_EVENT_PACKAGE through makeCommonEventTypeName. Several types nest
 * others through SequenceFieldType, so each inner type is built before the type that lists it:
 * Database before Databases, ParameterData before NamedQuery before NamedQueries, and DataSource
 * before DataSources.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.version.Versions;

/**
 * <p>
 * Collection of constants for use by the aDBC code.
 * 
 * <p>
 * Naming conventions:
 * 
 * <ul><li>CHANNELNAME_ - channel names
 * <li>EVENTNAME_ - event names
 * <li>FIELDNAME_ - names of fields within events
 * <li>EVENTTYPE_ - EventType objects describing event types
 * </ul>
 */
public class Constants implements Versions {

	/**
	 * Prefix for every type name built through makeCommonEventTypeName. Changing it renames all of
	 * those types at once, but not the throttle or time event types, whose names are passed to
	 * EventType as they stand.
	 */
	public static final String COMMON_EVENT_PACKAGE = "com.raldemex.database";
    
    /**
     * Each suffix begins with a dot, so appending one to a base name gives a dotted name. For
     * example, CHANNELNAME_ADBC_SERVICE + CHANNELNAMESUFFIX_CONTROL is
     * "com.raldemex.adbc.service.Control".
     */
    public static final String CHANNELNAMESUFFIX_CONTROL = ".Control";
    public static final String CHANNELNAMESUFFIX_STATUS = ".Status";

	
    public static final String CHANNELNAME_ADBC_SERVICE = "com.raldemex.adbc.service";
    public static final String CHANNELNAME_UNNAMED = "";
	
	// internal events for controlling aDBC execution
	public static final String EVENTNAME_OPEN_DATABASE = "OpenDatabase";
	/**
	 * These are short names only. The static block turns most of them into full type names, so
	 * "CloseDatabase" becomes the type name "com.raldemex.database.CloseDatabase".
	 */
	public static final String EVENTNAME_CLOSE_DATABASE = "CloseDatabase";
	public static final String EVENTNAME_DATABASE_OPERATION_ACK = "DatabaseOperationAck";
	public static final String EVENTNAME_REQUEST_DATABASES = "RequestDatabases";
	public static final String EVENTNAME_DATABASE = "Database";
	public static final String EVENTNAME_DATABASES = "Databases";
	public static final String EVENTNAME_DATABASE_DETAILS = "DatabaseDetilas";
	
	/**
	 * The types for these names nest. NamedQueries holds a sequence of NamedQuery events, and each
	 * NamedQuery holds a sequence of ParameterData events.
	 */
	public static final String EVENTNAME_REQUEST_NAMED_QUERIES = "RequestNamedQueries";
    public static final String EVENTNAME_PARAMETER_DATA = "ParameterData";
	public static final String EVENTNAME_NAMED_QUERY = "NamedQuery";
	public static final String EVENTNAME_NAMED_QUERIES = "NamedQueries";
	
	/**
	 * StartQuery and GetNextBatch share the same pacing fields with the same types. RESULT_SCHEMA
	 * and RESULT_EVENT share schemaId.
	 */
	public static final String EVENTNAME_START_QUERY = "StartQuery";
	public static final String EVENTNAME_QUERY_STATUS = "QueryStatus";
	public static final String EVENTNAME_RESULT_SCHEMA = "ResultSchema";
	public static final String EVENTNAME_RESULT_EVENT = "ResultEvent";
	public static final String EVENTNAME_STOP_QUERY = "StopQuery";
    public static final String EVENTNAME_PAUSE_QUERY = "PauseQuery";
    public static final String EVENTNAME_GET_NEXT_BATCH = "GetNextBatch";
	public static final String EVENTNAME_BATCH_DONE = "BatchDone";
	public static final String EVENTNAME_QUERY_DONE = "QueryDone";
	
	/**
	 * StopAllQueries gets the same three-field layout as StopQuery and PauseQuery: messageId,
	 * serviceId and extraParams. Only the type name tells them apart.
	 */
	public static final String EVENTNAME_STOP_ALL_QUERIES = "StopAllQueries";
	public static final String EVENTNAME_STOP_ALL_QUERIES_ACK = "StopAllQueriesAck";
	public static final String EVENTNAME_REQUEST_DATA_SOURCES = "RequestDataSources";
	public static final String EVENTNAME_DATA_SOURCES = "DataSources";
	public static final String EVENTNAME_DATA_SOURCE = "DataSource";
	
	/**
	 * This name is passed to EventType unchanged, without the common package prefix, so the time
	 * event's type name is exactly this string.
	 */
	public static final String EVENTNAME_TIME_EVENT = "&TIME";
	/**
	 * Already a full dotted name in another package, so the static block passes it to EventType
	 * directly instead of through makeCommonEventTypeName.
	 */
	public static final String EVENTNAME_SET_THROTTLE_PERIOD = "com.raldemex.scenario.ConfigureUpdates";

	// field names
	public static final String FIELDNAME_MESASGE_ID = "messageId";
	/**
	 * Wherever messageId and serviceId appear below, messageId is an IntegerFieldType and
	 * serviceId a StringFieldType. In request and reply types they usually occupy indexes 0 and 1.
	 */
	public static final String FIELDNAME_SERVICE_ID = "serviceId";
	public static final String FIELDNAME_DATABASE_NAME = "databaseName";
	public static final String FIELDNAME_NAME = "name";
	public static final String FIELDNAME_SHORT_NAME = "shortName";
	public static final String FIELDNAME_DB_URL = "dbUrl";

	public static final String FIELDNAME_USER_NAME = "userName";
	public static final String FIELDNAME_PASSWORD = "password";
	public static final String FIELDNAME_AUTO_COMMIT = "autoCommit";
	public static final String FIELDNAME_READ_ONLY = "readOnly";
	public static final String FIELDNAME_PARAMETERS = "parameters";
	/**
	 * Distinct from FIELDNAME_PARAMETERS. This key names StartQuery's string-to-string dictionary,
	 * while "parameters" names NamedQuery's sequence of ParameterData events.
	 */
	public static final String FIELDNAME_NAMED_QUERY_PARAMETERS = "namedQueryparameters";
	/**
	 * Every type built below ends with this field except DatabaseOperationAck, the throttle event
	 * and the time event. Where present, it is a dictionary from string to string.
	 */
	public static final String FIELDNAME_EXTRA_PARAMS = "extraParams";
	/**
	 * An IntegerFieldType in CloseDatabase, DatabaseOperationAck and StartQuery.
	 */
	public static final String FIELDNAME_DATABASE_ID = "databaseId";
	/**
	 * Declared as a string in DatabaseOperationAck, Databases, NamedQueries, QueryDone,
	 * StopAllQueriesAck and DataSources. BatchDone carries reason in its place.
	 */
	public static final String FIELDNAME_ERROR_MESSAGE = "errorMessage";
	public static final String FIELDNAME_DESCRIPTION = "description";

	public static final String FIELDNAME_DEFAULT_VALUE = "defaultValue";
	public static final String FIELDNAME_DATABASES = "databases";
	public static final String FIELDNAME_EARLIEST_EVENT = "earliestEvent";
	public static final String FIELDNAME_LATEST_EVENT = "latestEvent";
	public static final String FIELDNAME_TIMEZONE = "timezone";
	public static final String FIELDNAME_QUERY = "query";
	public static final String FIELDNAME_RETURN_TYPE = "returnType";
	public static final String FIELDNAME_EVENT_TYPE = "eventType";
	public static final String FIELDNAME_BACKTEST = "backtest";
	public static final String FIELDNAME_STATUS_FREQUENCY = "statusFrequency";
    /**
     * batchSize is an integer, while statusFrequency, backtestSpeed and runUntilTime are floats.
     * StartQuery and GetNextBatch both declare these with identical types, so a field looked up by
     * name has one type in either event.
     */
    public static final String FIELDNAME_BATCH_SIZE = "batchSize";
    /**
     * A BooleanFieldType in both StartQuery and GetNextBatch, always placed right after batchSize.
     */
    public static final String FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS = "batchSizeIncludesTimeEvents";
	public static final String FIELDNAME_BACKTEST_SPEED = "backtestSpeed";
	public static final String FIELDNAME_TIME_COLUMN = "timeColumn";
	public static final String FIELDNAME_RUN_UNTIL_TIME = "runUntilTime";
	/**
	 * An integer at index 15 of StartQuery. It is followed by inputParameters, a sequence of
	 * strings.
	 */
	public static final String FIELDNAME_PREPARED_QUERY_ID = "preparedQueryId";
	public static final String FIELDNAME_INPUT_PARAMETERS = "inputParameters";
	/**
	 * eventCount (integer) and lastEventTime (float) appear together in QueryStatus, BatchDone and
	 * QueryDone, always eventCount first.
	 */
	public static final String FIELDNAME_EVENT_COUNT = "eventCount";
	public static final String FIELDNAME_LAST_EVENT_TIME = "lastEventTime";
	/**
	 * Only BatchDone has this field, as a StringFieldType, alongside the float lastEventTime.
	 */
	public static final String FIELDNAME_LAST_EVENT = "lastEvent";
	/**
	 * An integer present in both ResultSchema and ResultEvent. ResultEvent has no field-order or
	 * type fields of its own beside it.
	 */
	public static final String FIELDNAME_SCHEMA_ID = "schemaId";
	public static final String FIELDNAME_FIELD_ORDER = "fieldOrder";
	public static final String FIELDNAME_FIELD_TYPES = "fieldTypes";
	public static final String FIELDNAME_INDEX_FIELDS = "indexFields";
	public static final String FIELDNAME_ROW = "row";
	public static final String FIELDNAME_DATA_SOURCES = "dataSources";
	public static final String FIELDNAME_DATABASE_LOCATION = "databaseLocation";
	public static final String FIELDNAME_NAMED_QUERY = "namedQuery";
	public static final String FIELDNAME_NAMED_QUERIES = "namedQueries";
	/**
	 * Only BatchDone declares reason. QueryDone uses errorMessage in the same slot after
	 * serviceId.
	 */
	public static final String FIELDNAME_REASON = "reason";
	/**
	 * A BooleanFieldType used only in CloseDatabase.
	 */
	public static final String FIELDNAME_FORCE = "force";
	public static final String FIELDNAME_TYPE = "type";
    public static final String FIELDNAME_SCENARIO_ID = "scenarioId";
    public static final String FIELDNAME_CONFIGURATION = "configuration";
	
    public static final String FIELDDATA_THROTTLE_PERIOD = "throttlePeriod";
    /**
     * The sole field of the time event, declared as a float.
     */
    public static final String FIELDNAME_SECONDS = "seconds";
	
	/**
	 * These are blank finals. Each one must be assigned exactly once in the static block below,
	 * and Java rejects reading one there by simple name before its assignment. That rule makes a
	 * nested type that is built too late a compile error, not a runtime null.
	 */
	public static final EventType EVENTTYPE_OPEN_DATABASE;
	public static final EventType EVENTTYPE_CLOSE_DATABASE;
	public static final EventType EVENTTYPE_DATABASE_OPERATION_ACK;
	public static final EventType EVENTTYPE_REQUEST_DATABASES;
	public static final EventType EVENTTYPE_DATABASE;
	public static final EventType EVENTTYPE_DATABASES;
	public static final EventType EVENTTYPE_REQUEST_NAMED_QUERIES;
    public static final EventType EVENTTYPE_PARAMETER_DATA;
	public static final EventType EVENTTYPE_NAMED_QUERY;
	public static final EventType EVENTTYPE_NAMED_QUERIES;
	public static final EventType EVENTTYPE_START_QUERY;
	public static final EventType EVENTTYPE_QUERY_STATUS;
	public static final EventType EVENTTYPE_RESULT_SCHEMA;
	public static final EventType EVENTTYPE_RESULT_EVENT;
	public static final EventType EVENTTYPE_STOP_QUERY;
    public static final EventType EVENTTYPE_PAUSE_QUERY;
    public static final EventType EVENTTYPE_GET_NEXT_BATCH;
	public static final EventType EVENTTYPE_BATCH_DONE;
	public static final EventType EVENTTYPE_QUERY_DONE;
	public static final EventType EVENTTYPE_STOP_ALL_QUERIES;
	public static final EventType EVENTTYPE_STOP_ALL_QUERIES_ACK;
	public static final EventType EVENTTYPE_REQUEST_DATA_SOURCES;
	public static final EventType EVENTTYPE_DATA_SOURCES;
	public static final EventType EVENTTYPE_DATA_SOURCE;
	public static final EventType EVENTTYPE_SET_THROTTLING_PERIOD;
	public static final EventType EVENTTYPE_TIME_EVENT;
	
	
	/**
	 * Builds the fully qualified event type name by prefixing COMMON_EVENT_PACKAGE and a dot, e.g.
	 * "OpenDatabase" becomes "com.raldemex.database.OpenDatabase". The assert only runs when
	 * assertions are enabled; otherwise a null argument is concatenated as the text "null" and no
	 * error is raised.
	 */
	static String makeCommonEventTypeName(String eventTypeName)
	{
		assert (null != eventTypeName) : "The \"eventTypeName\" parameter must be non-null";
		
		String commonEventTypeName = COMMON_EVENT_PACKAGE + "." + eventTypeName;
		return commonEventTypeName;
	}
	
	// initialise static data
	static
	{
		// Each array length must equal the number of slots filled. Too small, and an
		// ArrayIndexOutOfBoundsException during class initialisation surfaces as
		// ExceptionInInitializerError. Too large, and null entries are passed to EventType.
		Field[] openDatabaseEventFields = new Field[8];
		openDatabaseEventFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		openDatabaseEventFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		openDatabaseEventFields[2] = new Field(FIELDNAME_DATABASE_NAME, StringFieldType.TYPE);
		openDatabaseEventFields[3] = new Field(FIELDNAME_USER_NAME, StringFieldType.TYPE);
		openDatabaseEventFields[4] = new Field(FIELDNAME_PASSWORD, StringFieldType.TYPE);
		openDatabaseEventFields[5] = new Field(FIELDNAME_AUTO_COMMIT, StringFieldType.TYPE);
		openDatabaseEventFields[6] = new Field(FIELDNAME_READ_ONLY, BooleanFieldType.TYPE);
		// Every dictionary field gets its own DictionaryFieldType instance, while scalar fields
		// reuse the shared static TYPE values of their field-type classes.
		openDatabaseEventFields[7] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));

		// Produces the type "com.raldemex.database.OpenDatabase" with eight fields in index order
		// 0 to 7.
		EVENTTYPE_OPEN_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_OPEN_DATABASE), openDatabaseEventFields);

		
		Field[] closeDatabaseEventFields = new Field[5];
		closeDatabaseEventFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		closeDatabaseEventFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		closeDatabaseEventFields[2] = new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE);
		closeDatabaseEventFields[3] = new Field(FIELDNAME_FORCE, BooleanFieldType.TYPE);
		closeDatabaseEventFields[4] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_CLOSE_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_CLOSE_DATABASE), closeDatabaseEventFields);
		
		
		// The only request or reply type here that has messageId and serviceId but no trailing
		// extraParams. errorMessage comes before databaseId.
		Field[] databaseOperationAckEventFields = new Field[4];
		databaseOperationAckEventFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		databaseOperationAckEventFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		databaseOperationAckEventFields[2] = new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE);
		databaseOperationAckEventFields[3] = new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE);
		EVENTTYPE_DATABASE_OPERATION_ACK = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASE_OPERATION_ACK), databaseOperationAckEventFields);
		
		// Carries databaseLocation, userName and password where CloseDatabase carries databaseId
		// and force.
		Field[] requestDatabasesFields = new Field[6];
		requestDatabasesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		requestDatabasesFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		requestDatabasesFields[2] = new Field(FIELDNAME_DATABASE_LOCATION, StringFieldType.TYPE);
		requestDatabasesFields[3] = new Field(FIELDNAME_USER_NAME, StringFieldType.TYPE);
		requestDatabasesFields[4] = new Field(FIELDNAME_PASSWORD, StringFieldType.TYPE);
		requestDatabasesFields[5] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_REQUEST_DATABASES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_DATABASES), requestDatabasesFields);
		
		// Has no messageId or serviceId. In this block it serves as the element type of the
		// databases sequence in Databases.
		Field[] databaseFields = new Field[4];
		databaseFields[0] = new Field(FIELDNAME_SHORT_NAME, StringFieldType.TYPE);
		databaseFields[1] = new Field(FIELDNAME_DB_URL, StringFieldType.TYPE);
		databaseFields[2] = new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE);
		databaseFields[3] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASE), databaseFields);
		
		Field[] databasesFields = new Field[5];
		databasesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		databasesFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		databasesFields[2] = new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE);
		// Reads EVENTTYPE_DATABASE, so the Database block above must stay before this one. If it
		// were moved after, the class would not compile, because that blank final would not yet be
		// definitely assigned.
		databasesFields[3] = new Field(FIELDNAME_DATABASES, new SequenceFieldType(EVENTTYPE_DATABASE));
		databasesFields[4] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_DATABASES = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASES), databasesFields);
		
		Field[] requestNamedQueriesFields = new Field[3];
		requestNamedQueriesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		requestNamedQueriesFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		requestNamedQueriesFields[2] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_REQUEST_NAMED_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_NAMED_QUERIES), requestNamedQueriesFields);
		
        // All five fields are strings, including type and defaultValue.
        Field[] parameterDataFields = new Field[5];
        parameterDataFields[0] = new Field(FIELDNAME_NAME, StringFieldType.TYPE);
        parameterDataFields[1] = new Field(FIELDNAME_TYPE, StringFieldType.TYPE);
        parameterDataFields[2] = new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE);
        parameterDataFields[3] = new Field(FIELDNAME_DEFAULT_VALUE, StringFieldType.TYPE);
        parameterDataFields[4] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
        EVENTTYPE_PARAMETER_DATA = new EventType(makeCommonEventTypeName(EVENTNAME_PARAMETER_DATA), parameterDataFields);
		
		
		Field[] namedQueryFields = new Field[4];
		namedQueryFields[0] = new Field(FIELDNAME_NAME, StringFieldType.TYPE);
		namedQueryFields[1] = new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE);
        // Needs EVENTTYPE_PARAMETER_DATA already built. A NamedQueries event therefore nests two
        // levels deep: a sequence of NamedQuery, each with its own sequence of ParameterData.
        namedQueryFields[2] = new Field(FIELDNAME_PARAMETERS, new SequenceFieldType(EVENTTYPE_PARAMETER_DATA));
        namedQueryFields[3] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
        EVENTTYPE_NAMED_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_NAMED_QUERY), namedQueryFields);
		
		Field[] namedQueriesFields = new Field[5];
		namedQueriesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		namedQueriesFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		namedQueriesFields[2] = new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE);
		// Reads EVENTTYPE_NAMED_QUERY, so it must follow the NamedQuery block just above.
		namedQueriesFields[3] = new Field(FIELDNAME_NAMED_QUERIES,  new SequenceFieldType(EVENTTYPE_NAMED_QUERY));
		namedQueriesFields[4] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_NAMED_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_NAMED_QUERIES), namedQueriesFields);
		
		
		// The largest type, with 18 slots. query (string, index 3), namedQuery (boolean, index 4)
		// and namedQueryparameters (dictionary, index 5) sit together before returnType and
		// eventType.
		Field[] startQueryFields = new Field[18];
		startQueryFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		startQueryFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		startQueryFields[2] = new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE);
		startQueryFields[3] = new Field(FIELDNAME_QUERY, StringFieldType.TYPE);
		startQueryFields[4] = new Field(FIELDNAME_NAMED_QUERY, BooleanFieldType.TYPE);
		startQueryFields[5] = new Field(FIELDNAME_NAMED_QUERY_PARAMETERS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)); 
		startQueryFields[6] = new Field(FIELDNAME_RETURN_TYPE, StringFieldType.TYPE);
		startQueryFields[7] = new Field(FIELDNAME_EVENT_TYPE, StringFieldType.TYPE);
		startQueryFields[8] = new Field(FIELDNAME_BACKTEST, BooleanFieldType.TYPE);
		startQueryFields[9] = new Field(FIELDNAME_STATUS_FREQUENCY, FloatFieldType.TYPE);
        // Indexes 10 and 11 sit between statusFrequency (9) and backtestSpeed (12). GetNextBatch
        // lists the same five pacing fields in the same relative order, omitting timeColumn (13).
        startQueryFields[10] = new Field(FIELDNAME_BATCH_SIZE, IntegerFieldType.TYPE);
        startQueryFields[11] = new Field(FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, BooleanFieldType.TYPE);
		startQueryFields[12] = new Field(FIELDNAME_BACKTEST_SPEED, FloatFieldType.TYPE);
		startQueryFields[13] = new Field(FIELDNAME_TIME_COLUMN, StringFieldType.TYPE);
		startQueryFields[14] = new Field(FIELDNAME_RUN_UNTIL_TIME, FloatFieldType.TYPE);

		// preparedQueryId and inputParameters occupy indexes 15 and 16, leaving extraParams at 17,
		// the last slot of the 18.
		startQueryFields[15] = new Field(FIELDNAME_PREPARED_QUERY_ID, IntegerFieldType.TYPE);
		startQueryFields[16] = new Field(FIELDNAME_INPUT_PARAMETERS,  new SequenceFieldType(StringFieldType.TYPE));

		startQueryFields[17] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));

		EVENTTYPE_START_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_START_QUERY), startQueryFields);
	
		// Five fields: eventCount and lastEventTime between serviceId and extraParams.
		Field[] queryStatusFields = new Field[5];
		queryStatusFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		queryStatusFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		queryStatusFields[2] = new Field(FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE);
		queryStatusFields[3] = new Field(FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE);
		queryStatusFields[4] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_QUERY_STATUS = new EventType(makeCommonEventTypeName(EVENTNAME_QUERY_STATUS), queryStatusFields);
		
		// fieldOrder and indexFields are sequences of strings. fieldTypes is a dictionary from
		// string to string.
		Field[] resultSchemaFields = new Field[7];
		resultSchemaFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		resultSchemaFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		
		resultSchemaFields[2] = new Field(FIELDNAME_SCHEMA_ID, IntegerFieldType.TYPE);
		resultSchemaFields[3] = new Field(FIELDNAME_FIELD_ORDER,  new SequenceFieldType(StringFieldType.TYPE));
		resultSchemaFields[4] = new Field(FIELDNAME_FIELD_TYPES,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		resultSchemaFields[5] = new Field(FIELDNAME_INDEX_FIELDS,  new SequenceFieldType(StringFieldType.TYPE));
		resultSchemaFields[6] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_RESULT_SCHEMA = new EventType(makeCommonEventTypeName(EVENTNAME_RESULT_SCHEMA), resultSchemaFields);
		
		Field[] resultEventFields = new Field[5];
		resultEventFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		resultEventFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		resultEventFields[2] = new Field(FIELDNAME_SCHEMA_ID, IntegerFieldType.TYPE);
		// Because row is a string-to-string dictionary, every value in it is typed as a string,
		// whatever the column.
		resultEventFields[3] = new Field(FIELDNAME_ROW,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE ));
		resultEventFields[4] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_RESULT_EVENT = new EventType(makeCommonEventTypeName(EVENTNAME_RESULT_EVENT), resultEventFields);
		
		Field[] stopQueryFields = new Field[3];
		stopQueryFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		stopQueryFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		stopQueryFields[2] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_STOP_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_STOP_QUERY), stopQueryFields);
		
        // Field for field the same as StopQuery; only the type name differs.
        Field[] pauseQueryFields = new Field[3];
        pauseQueryFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
        pauseQueryFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
        pauseQueryFields[2] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
        EVENTTYPE_PAUSE_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_PAUSE_QUERY), pauseQueryFields);
        
		// Has the five pacing fields of StartQuery but no databaseId, query or eventType.
		Field[] getNextBatchFields = new Field[8];
		getNextBatchFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		getNextBatchFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		getNextBatchFields[2] = new Field(FIELDNAME_STATUS_FREQUENCY, FloatFieldType.TYPE);
		getNextBatchFields[3] = new Field(FIELDNAME_BATCH_SIZE, IntegerFieldType.TYPE);
        getNextBatchFields[4] = new Field(FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, BooleanFieldType.TYPE);
		getNextBatchFields[5] = new Field(FIELDNAME_BACKTEST_SPEED, FloatFieldType.TYPE);
		getNextBatchFields[6] = new Field(FIELDNAME_RUN_UNTIL_TIME, FloatFieldType.TYPE);
		getNextBatchFields[7] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_GET_NEXT_BATCH = new EventType(makeCommonEventTypeName(EVENTNAME_GET_NEXT_BATCH), getNextBatchFields);

		// Seven fields: reason, eventCount, lastEventTime and lastEvent between serviceId and
		// extraParams.
		Field[] batchDoneFields = new Field[7];
        batchDoneFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
        batchDoneFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
        batchDoneFields[2] = new Field(FIELDNAME_REASON, StringFieldType.TYPE);
        batchDoneFields[3] = new Field(FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE);
        batchDoneFields[4] = new Field(FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE);
        batchDoneFields[5] = new Field(FIELDNAME_LAST_EVENT, StringFieldType.TYPE);
        batchDoneFields[6] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_BATCH_DONE = new EventType(makeCommonEventTypeName(EVENTNAME_BATCH_DONE), batchDoneFields);

		// Matches BatchDone with reason replaced by errorMessage and lastEvent dropped, giving six
		// fields.
		Field[] queryDoneFields = new Field[6];
        queryDoneFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
        queryDoneFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
        queryDoneFields[2] = new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE);
        queryDoneFields[3] = new Field(FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE);
        queryDoneFields[4] = new Field(FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE);
        queryDoneFields[5] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_QUERY_DONE = new EventType(makeCommonEventTypeName(EVENTNAME_QUERY_DONE), queryDoneFields);
		
		Field[] stopAllQueriesFields = new Field[3];
		stopAllQueriesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		stopAllQueriesFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		stopAllQueriesFields[2] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_STOP_ALL_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_STOP_ALL_QUERIES), stopAllQueriesFields);
		
		// Adds errorMessage to StopAllQueries' three-field layout.
		Field[] stopAllQueriesAckFields = new Field[4];
		stopAllQueriesAckFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		stopAllQueriesAckFields[1] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		stopAllQueriesAckFields[2] = new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE);
		stopAllQueriesAckFields[3] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_STOP_ALL_QUERIES_ACK = new EventType(makeCommonEventTypeName(EVENTNAME_STOP_ALL_QUERIES_ACK), stopAllQueriesAckFields);
	
		// Just two fields, with no serviceId.
		Field[] requestDataSourcesFields = new Field[2];
		requestDataSourcesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		requestDataSourcesFields[1] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_REQUEST_DATA_SOURCES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_DATA_SOURCES), requestDataSourcesFields);
		
		// Built before DataSources, which reads it as its sequence element type. It has serviceId
		// but no messageId, the reverse of DataSources.
		Field[] dataSourceFields = new Field[3];
		dataSourceFields[0] = new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE);
		dataSourceFields[1] = new Field(FIELDNAME_NAME, StringFieldType.TYPE);
		dataSourceFields[2] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_DATA_SOURCE = new EventType(makeCommonEventTypeName(EVENTNAME_DATA_SOURCE), dataSourceFields); 
		
		Field[] dataSourcesFields = new Field[4];
		dataSourcesFields[0] = new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE);
		dataSourcesFields[1] = new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE);
		dataSourcesFields[2] = new Field(FIELDNAME_DATA_SOURCES, new SequenceFieldType(EVENTTYPE_DATA_SOURCE));
		dataSourcesFields[3] = new Field(FIELDNAME_EXTRA_PARAMS,  new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
		EVENTTYPE_DATA_SOURCES = new EventType(makeCommonEventTypeName(EVENTNAME_DATA_SOURCES), dataSourcesFields);
	
        // Fields are scenarioId (string) and configuration (a string-to-string dictionary). The
        // name is taken verbatim from EVENTNAME_SET_THROTTLE_PERIOD.
        Field[] setThrottlingPeriodFields = new Field[2];
        setThrottlingPeriodFields[0] = new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE);
        setThrottlingPeriodFields[1] = new Field(FIELDNAME_CONFIGURATION, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE));
        EVENTTYPE_SET_THROTTLING_PERIOD = new EventType(EVENTNAME_SET_THROTTLE_PERIOD, setThrottlingPeriodFields);

		// A one-field type whose name is used without the common package prefix.
		Field[] timeEventFields = new Field[1];
		timeEventFields[0] = new Field(FIELDNAME_SECONDS, FloatFieldType.TYPE);
		EVENTTYPE_TIME_EVENT = new EventType(EVENTNAME_TIME_EVENT, timeEventFields);
		
	}

	/**
	 * A package-private constructor with an empty body, so instances can only be created within
	 * this package. Every member declared here is static, so no instance is needed to read them.
	 */
	Constants()
	{
	}
}
