/*
 * Defines the event vocabulary used by code in this package: channel names, simple event names,
 * field keys, and one EventType schema per message. Each schema is built once when the class is
 * initialized. Most type names come from makeCommonEventTypeName, which prefixes a simple name
 * with COMMON_EVENT_PACKAGE; the throttle and time events keep the full names given. Element types
 * such as Database, DataSource, ParameterData and NamedQuery are assigned before the list types
 * that wrap them in a SequenceFieldType. Java's definite-assignment check on the blank final
 * fields makes that order a compile-time requirement.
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
 * Exposes only static members plus whatever Versions declares; each blank final EventType field
 * below must be assigned exactly once in the static block or the class does not compile.
 */
public class Constants implements Versions
{
	/**
	 * As a compile-time constant this is inlined, so makeCommonEventTypeName can use it from the
	 * static block without depending on field order; for example "QueryDone" becomes
	 * "com.raldemex.database.QueryDone".
	 */
	public static final String COMMON_EVENT_PACKAGE = "com.raldemex.database";

	/**
	 * Both suffixes start with a dot, so appending one to a base channel name adds a segment;
	 * CHANNELNAME_ADBC_SERVICE plus this gives "com.raldemex.adbc.service.Control".
	 */
	public static final String CHANNELNAMESUFFIX_CONTROL = ".Control";
	public static final String CHANNELNAMESUFFIX_STATUS = ".Status";
	public static final String CHANNELNAME_ADBC_SERVICE = "com.raldemex.adbc.service";
	public static final String CHANNELNAME_UNNAMED = "";
	
	/**
	 * Simple names: each EVENTTYPE_ field built through makeCommonEventTypeName turns one of these
	 * into a full type name, so editing a value here renames that EventType.
	 */
	public static final String EVENTNAME_OPEN_DATABASE = "OpenDatabase";
	public static final String EVENTNAME_CLOSE_DATABASE = "CloseDatabase";
	public static final String EVENTNAME_DATABASE_OPERATION_ACK = "DatabaseOperationAck";
	public static final String EVENTNAME_REQUEST_DATABASES = "RequestDatabases";
	public static final String EVENTNAME_DATABASE = "Database";
	public static final String EVENTNAME_DATABASES = "Databases";
	public static final String EVENTNAME_DATABASE_DETAILS = "DatabaseDetilas";
	public static final String EVENTNAME_REQUEST_NAMED_QUERIES = "RequestNamedQueries";
	public static final String EVENTNAME_PARAMETER_DATA = "ParameterData";
	public static final String EVENTNAME_NAMED_QUERY = "NamedQuery";
	public static final String EVENTNAME_NAMED_QUERIES = "NamedQueries";
	public static final String EVENTNAME_START_QUERY = "StartQuery";
	public static final String EVENTNAME_QUERY_STATUS = "QueryStatus";
	public static final String EVENTNAME_RESULT_SCHEMA = "ResultSchema";
	public static final String EVENTNAME_RESULT_EVENT = "ResultEvent";
	public static final String EVENTNAME_STOP_QUERY = "StopQuery";
	public static final String EVENTNAME_PAUSE_QUERY = "PauseQuery";
	public static final String EVENTNAME_GET_NEXT_BATCH = "GetNextBatch";
	public static final String EVENTNAME_BATCH_DONE = "BatchDone";
	public static final String EVENTNAME_QUERY_DONE = "QueryDone";
	public static final String EVENTNAME_STOP_ALL_QUERIES = "StopAllQueries";
	public static final String EVENTNAME_STOP_ALL_QUERIES_ACK = "StopAllQueriesAck";
	public static final String EVENTNAME_REQUEST_DATA_SOURCES = "RequestDataSources";
	public static final String EVENTNAME_DATA_SOURCES = "DataSources";
	public static final String EVENTNAME_DATA_SOURCE = "DataSource";
	/**
	 * Unlike the names above, this is the complete type name of EVENTTYPE_TIME_EVENT, with no
	 * package prefix added.
	 */
	public static final String EVENTNAME_TIME_EVENT = "&TIME";
	/**
	 * Already a full dotted name outside COMMON_EVENT_PACKAGE, so it is passed to EventType
	 * unchanged rather than through makeCommonEventTypeName.
	 */
	public static final String EVENTNAME_SET_THROTTLE_PERIOD = "com.raldemex.scenario.ConfigureUpdates";
	
	
	/**
	 * Field keys shared by many event types below; a key fixes only the name, and the Field type
	 * is chosen separately in each event's array.
	 */
	public static final String FIELDNAME_MESASGE_ID = "messageId";
	public static final String FIELDNAME_SERVICE_ID = "serviceId";
	public static final String FIELDNAME_DATABASE_NAME = "databaseName";
	public static final String FIELDNAME_NAME = "name";
	public static final String FIELDNAME_SHORT_NAME = "shortName";
	public static final String FIELDNAME_DB_URL = "dbUrl";
	public static final String FIELDNAME_USER_NAME = "userName";
	public static final String FIELDNAME_PASSWORD = "password";
	public static final String FIELDNAME_UNIQUE_CONNECTION = "uniqueConnection";
	public static final String FIELDNAME_AUTO_COMMIT = "autoCommit";
	/**
	 * Declared as a string-to-string dictionary in StartQuery but as a sequence of ParameterData
	 * elements in NamedQuery, so code reading this key must know which event it holds.
	 */
	public static final String FIELDNAME_PARAMETERS = "parameters";
	/**
	 * Appended as the last field of every event type here except DatabaseOperationAck, the
	 * throttle event and the time event, always as a string-to-string dictionary.
	 */
	public static final String FIELDNAME_EXTRA_PARAMS = "extraParams";
	public static final String FIELDNAME_DATABASE_ID = "databaseId";
	public static final String FIELDNAME_ERROR_MESSAGE = "errorMessage";
	public static final String FIELDNAME_DESCRIPTION = "description";
	public static final String FIELDNAME_DEFAULT_VALUE = "defaultValue";
	public static final String FIELDNAME_DATABASES = "databases";
	public static final String FIELDNAME_EARLIEST_EVENT = "earliestEvent";
	public static final String FIELDNAME_LATEST_EVENT = "latestEvent";
	public static final String FIELDNAME_TIMEZONE = "timezone";
	public static final String FIELDNAME_QUERY = "query";
	public static final String FIELDNAME_RETURN_TYPE = "returnType";
	/**
	 * A boolean in StartQuery; backtestSpeed is a separate float that appears in both StartQuery
	 * and GetNextBatch.
	 */
	public static final String FIELDNAME_BACKTEST = "backtest";
	public static final String FIELDNAME_STATUS_FREQUENCY = "statusFrequency";
	public static final String FIELDNAME_BATCH_SIZE = "batchSize";
	public static final String FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS = "batchSizeIncludesTimeEvents";
	public static final String FIELDNAME_BACKTEST_SPEED = "backtestSpeed";
	public static final String FIELDNAME_RUN_UNTIL_TIME = "runUntilTime";
	public static final String FIELDNAME_TRANSFORM = "transform";
	public static final String FIELDNAME_TRANSFORM_PARAMETERS = "transformParameters";
	public static final String FIELDNAME_EVENT_COUNT = "eventCount";
	/**
	 * lastEventTime is a float in QueryStatus, BatchDone and QueryDone, while lastEvent is a
	 * string used only by BatchDone.
	 */
	public static final String FIELDNAME_LAST_EVENT_TIME = "lastEventTime";
	public static final String FIELDNAME_LAST_EVENT = "lastEvent";
	public static final String FIELDNAME_SCHEMA_ID = "schemaId";
	public static final String FIELDNAME_FIELD_ORDER = "fieldOrder";
	public static final String FIELDNAME_FIELD_TYPES = "fieldTypes";
	public static final String FIELDNAME_INDEX_FIELDS = "indexFields";
	public static final String FIELDNAME_ROW = "row";
	public static final String FIELDNAME_DATA_SOURCES = "dataSources";
	public static final String FIELDNAME_DATABASE_LOCATION = "databaseLocation";
	public static final String FIELDNAME_NAMED_QUERY = "namedQuery";
	public static final String FIELDNAME_NAMED_QUERIES = "namedQueries";
	public static final String FIELDNAME_REASON = "reason";
	public static final String FIELDNAME_FORCE = "force";
	public static final String FIELDNAME_TYPE = "type";
	/**
	 * Used only by the throttle event, alongside the configuration dictionary.
	 */
	public static final String FIELDNAME_SCENARIO_ID = "scenarioId";
	public static final String FIELDNAME_CONFIGURATION = "configuration";

	public static final String FIELDDATA_THROTTLE_PERIOD = "throttlePeriod";
	/**
	 * Sole field of the time event, declared as a float.
	 */
	public static final String FIELDNAME_SECONDS = "seconds";
	
	/**
	 * Blank finals assigned in the static block; naming one there before its assignment is a
	 * compile error, which guards the order in which nested types are built.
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

	/**
	 * Built last, from EVENTNAME_TIME_EVENT without the common prefix.
	 */
	public static final EventType EVENTTYPE_TIME_EVENT;
	

	/**
	 * Runs once at class initialization. A SequenceFieldType takes an already built EventType, so
	 * several types must come before others: DATABASE before DATABASES, DATA_SOURCE before
	 * DATA_SOURCES, PARAMETER_DATA before NAMED_QUERY, and NAMED_QUERY before NAMED_QUERIES.
	 */
	static
	{	
		// DatabaseService events
        Field[] openDatabaseEventFields = {
                new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_DATABASE_NAME, StringFieldType.TYPE),
                new Field(FIELDNAME_USER_NAME, StringFieldType.TYPE),
                new Field(FIELDNAME_PASSWORD, StringFieldType.TYPE),
                new Field(FIELDNAME_UNIQUE_CONNECTION, BooleanFieldType.TYPE),
                new Field(FIELDNAME_AUTO_COMMIT, StringFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        // Gives "com.raldemex.database.OpenDatabase". autoCommit is declared as a string field here,
        // not a boolean.
        EVENTTYPE_OPEN_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_OPEN_DATABASE), openDatabaseEventFields);
        
        // Identifies the target by the integer databaseId rather than by the databaseName used
        // when opening, and adds a boolean force flag.
        Field[] closeDatabaseEventFields = {
                new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_FORCE, BooleanFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        EVENTTYPE_CLOSE_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_CLOSE_DATABASE), closeDatabaseEventFields);
        
        // Carries errorMessage and the integer databaseId; one of only three types here with no
        // extraParams field.
        Field[] databaseOperationAckFields = {
                new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
                new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE)};
        EVENTTYPE_DATABASE_OPERATION_ACK = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASE_OPERATION_ACK), databaseOperationAckFields);
        
        // Carries databaseLocation and credentials, but neither databaseId nor databaseName.
        Field[] requestDatabasesFields = {
                new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_DATABASE_LOCATION, StringFieldType.TYPE),
                new Field(FIELDNAME_USER_NAME, StringFieldType.TYPE),
                new Field(FIELDNAME_PASSWORD, StringFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        EVENTTYPE_REQUEST_DATABASES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_DATABASES), requestDatabasesFields);
        
        // An element type with no messageId or serviceId. Here it is used only inside the
        // databases sequence, so it must be assigned before EVENTTYPE_DATABASES.
        Field[] databaseFields = {
                new Field(FIELDNAME_SHORT_NAME, StringFieldType.TYPE),
                new Field(FIELDNAME_DB_URL, StringFieldType.TYPE),
                new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        EVENTTYPE_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASE), databaseFields);
        
        Field[] databasesFields = {
                new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
                new Field(FIELDNAME_DATABASES, new SequenceFieldType(EVENTTYPE_DATABASE)),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        // Wraps EVENTTYPE_DATABASE in a SequenceFieldType; moving this above that assignment would
        // not compile.
        EVENTTYPE_DATABASES = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASES), databasesFields);
        
        // Carries only messageId, serviceId and extraParams.
        Field[] requestNamedQueriesFields = {
                new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        EVENTTYPE_REQUEST_NAMED_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_NAMED_QUERIES), requestNamedQueriesFields);
    
        // Every field is a string, including type and defaultValue. This element type feeds the
        // parameters sequence of NamedQuery, which is built further down, so it has to be assigned
        // first.
        Field[] parameterDataFields = {
                new Field(FIELDNAME_NAME, StringFieldType.TYPE),
                new Field(FIELDNAME_TYPE, StringFieldType.TYPE),
                new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
                new Field(FIELDNAME_DEFAULT_VALUE, StringFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))};
        EVENTTYPE_PARAMETER_DATA = new EventType(makeCommonEventTypeName(EVENTNAME_PARAMETER_DATA), parameterDataFields);
        
		// DatabaseService events
		Field[] startQueryFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
			new Field (FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_QUERY, StringFieldType.TYPE),	
			new Field(FIELDNAME_PARAMETERS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
			new Field (FIELDNAME_NAMED_QUERY, BooleanFieldType.TYPE),
			new Field (FIELDNAME_RETURN_TYPE, StringFieldType.TYPE),
			new Field (FIELDNAME_BACKTEST, BooleanFieldType.TYPE),
			new Field (FIELDNAME_STATUS_FREQUENCY, FloatFieldType.TYPE),
			new Field (FIELDNAME_BATCH_SIZE, IntegerFieldType.TYPE),
			new Field (FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, BooleanFieldType.TYPE),
			new Field (FIELDNAME_BACKTEST_SPEED, FloatFieldType.TYPE),
			new Field (FIELDNAME_RUN_UNTIL_TIME, FloatFieldType.TYPE),
			new Field (FIELDNAME_TRANSFORM, StringFieldType.TYPE),
			new Field(FIELDNAME_TRANSFORM_PARAMETERS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
			new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
		// Here parameters is a string-to-string dictionary and namedQuery is a boolean flag. The
		// five fields from statusFrequency to runUntilTime reappear, in the same order and with
		// the same types, in GetNextBatch.
		EVENTTYPE_START_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_START_QUERY), startQueryFields);

        // eventCount is an integer and lastEventTime a float; BatchDone and QueryDone repeat this
        // pair.
        Field[] queryStatusFields = {
                new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field (FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE),
                new Field (FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_QUERY_STATUS = new EventType(makeCommonEventTypeName(EVENTNAME_QUERY_STATUS), queryStatusFields);
        
		// fieldOrder and indexFields are sequences of strings, while fieldTypes is a
		// string-to-string dictionary, so column types are described as text.
		Field[] resultSchemaFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
			new Field (FIELDNAME_SCHEMA_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_FIELD_ORDER, new SequenceFieldType(StringFieldType.TYPE)),	
			new Field (FIELDNAME_FIELD_TYPES, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
			new Field (FIELDNAME_INDEX_FIELDS, new SequenceFieldType(StringFieldType.TYPE)),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
		EVENTTYPE_RESULT_SCHEMA = new EventType(makeCommonEventTypeName(EVENTNAME_RESULT_SCHEMA), resultSchemaFields);

        // Each row is a string-to-string dictionary, so every column value is carried as a string;
        // schemaId is the same integer field that ResultSchema carries.
        Field[] resultEventFields = {
            new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
            new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
            new Field (FIELDNAME_SCHEMA_ID, IntegerFieldType.TYPE),
            new Field (FIELDNAME_ROW, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))    
        };
        EVENTTYPE_RESULT_EVENT = new EventType(makeCommonEventTypeName(EVENTNAME_RESULT_EVENT), resultEventFields);

		// StopQuery, PauseQuery, StopAllQueries and RequestNamedQueries declare the same three
		// fields, so only the type name tells them apart.
		Field[] stopQueryFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
	        new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
        // The extra space inside the call has no effect on the name. It is still
        // "com.raldemex.database.StopQuery".
        EVENTTYPE_STOP_QUERY = new EventType(makeCommonEventTypeName( EVENTNAME_STOP_QUERY), stopQueryFields);

		Field[] pauseQueryFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
        EVENTTYPE_PAUSE_QUERY = new EventType(makeCommonEventTypeName( EVENTNAME_PAUSE_QUERY), pauseQueryFields);
		
		// Repeats the StartQuery batch-control fields (statusFrequency, batchSize,
		// batchSizeIncludesTimeEvents, backtestSpeed and runUntilTime) with identical types.
		Field[] getNextBatchFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
			new Field (FIELDNAME_STATUS_FREQUENCY, FloatFieldType.TYPE),
			new Field (FIELDNAME_BATCH_SIZE, IntegerFieldType.TYPE),
			new Field (FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, BooleanFieldType.TYPE),
			new Field (FIELDNAME_BACKTEST_SPEED, FloatFieldType.TYPE),
			new Field (FIELDNAME_RUN_UNTIL_TIME, FloatFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
        EVENTTYPE_GET_NEXT_BATCH = new EventType( makeCommonEventTypeName(EVENTNAME_GET_NEXT_BATCH), getNextBatchFields);

		// Adds a reason string and a lastEvent string to the eventCount and lastEventTime pair of
		// QueryStatus.
		Field[] batchDoneFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
			new Field (FIELDNAME_REASON, StringFieldType.TYPE),
			new Field (FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE),
			new Field (FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE),
			new Field (FIELDNAME_LAST_EVENT, StringFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
        EVENTTYPE_BATCH_DONE = new EventType( makeCommonEventTypeName(EVENTNAME_BATCH_DONE), batchDoneFields);

		// Has errorMessage where BatchDone has reason, and no lastEvent field.
		Field[] queryDoneFields = {
			new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
			new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
			new Field (FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
			new Field (FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE),
			new Field (FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
		};
        EVENTTYPE_QUERY_DONE = new EventType( makeCommonEventTypeName(EVENTNAME_QUERY_DONE), queryDoneFields);
        
        Field[] stopAllQueriesFields = {
                new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
                new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
                new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_STOP_ALL_QUERIES = new EventType( makeCommonEventTypeName(EVENTNAME_STOP_ALL_QUERIES), stopAllQueriesFields);
        
        // Same fields as StopAllQueries, plus errorMessage.
        Field[] stopAllQueriesAckFields = {
            new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
            new Field (FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
            new Field (FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_STOP_ALL_QUERIES_ACK = new EventType( makeCommonEventTypeName(EVENTNAME_STOP_ALL_QUERIES_ACK), stopAllQueriesAckFields);

        // Unlike the other request types, it has no serviceId, only messageId and extraParams.
        Field[] requestDataSourcesFields = {
            new Field (FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_REQUEST_DATA_SOURCES = new EventType( makeCommonEventTypeName(EVENTNAME_REQUEST_DATA_SOURCES), requestDataSourcesFields);

        // An element type whose serviceId is carried per entry; it must be assigned before
        // EVENTTYPE_DATA_SOURCES, which wraps it in a sequence.
        Field[] dataSourceFields  = {
            new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
            new Field(FIELDNAME_NAME, StringFieldType.TYPE),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_DATA_SOURCE = new EventType( makeCommonEventTypeName(EVENTNAME_DATA_SOURCE), dataSourceFields);

        // No serviceId at this level; each DataSource element in the sequence carries its own.
        Field[] dataSourcesFields  = {
            new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
            new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
            new Field(FIELDNAME_DATA_SOURCES, new SequenceFieldType(EVENTTYPE_DATA_SOURCE)),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_DATA_SOURCES = new EventType( makeCommonEventTypeName(EVENTNAME_DATA_SOURCES), dataSourcesFields);

        // Here parameters is a sequence of EVENTTYPE_PARAMETER_DATA, which is why that type is
        // built earlier in the block.
        Field[] namedQueryFields = {
            new Field(FIELDNAME_NAME, StringFieldType.TYPE),
            new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
            new Field(FIELDNAME_PARAMETERS, new SequenceFieldType(EVENTTYPE_PARAMETER_DATA)),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_NAMED_QUERY = new EventType( makeCommonEventTypeName(EVENTNAME_NAMED_QUERY), namedQueryFields);

        // Wraps EVENTTYPE_NAMED_QUERY in a sequence, so it must stay after that assignment.
        Field[] namedQueriesFields  = {
            new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
            new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
            new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
            new Field(FIELDNAME_NAMED_QUERIES, new SequenceFieldType(EVENTTYPE_NAMED_QUERY)),
            new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_NAMED_QUERIES = new EventType( makeCommonEventTypeName(EVENTNAME_NAMED_QUERIES), namedQueriesFields);

        // Has scenarioId plus a string-to-string configuration dictionary and none of messageId,
        // serviceId or extraParams; its type name is EVENTNAME_SET_THROTTLE_PERIOD as given.
        Field[] setThrottlingPeriodFields  = {
            new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
            new Field(FIELDNAME_CONFIGURATION, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE))
        };
        EVENTTYPE_SET_THROTTLING_PERIOD = new EventType( EVENTNAME_SET_THROTTLE_PERIOD, setThrottlingPeriodFields);

        Field[] timeEventFields  = {
            new Field(FIELDNAME_SECONDS, FloatFieldType.TYPE)
        };
        // A single float field, seconds, with none of the messageId, serviceId or extraParams
        // fields that most types here declare.
        EVENTTYPE_TIME_EVENT = new EventType( EVENTNAME_TIME_EVENT, timeEventFields);
		
	}

	/**
	 * Prefixes a simple event name with the common package. For example, "StartQuery" gives
	 * "com.raldemex.database.StartQuery".
	 */
	static String makeCommonEventTypeName(String eventTypeName)
	{
		// Checked only when assertions are enabled; without them a null argument reaches the
		// concatenation and yields "com.raldemex.database.null".
		assert (null != eventTypeName) : "The \"eventTypeName\" parameter must be non-null";
		// Joins with exactly one dot and no trimming, so a name that already began with a dot
		// would produce two in a row.
		return COMMON_EVENT_PACKAGE + "." + eventTypeName;
	}

	/**
	 * Package-private and empty; the class holds no instance state, so callers use its static
	 * members directly.
	 */
	Constants()
	{
	}

}
