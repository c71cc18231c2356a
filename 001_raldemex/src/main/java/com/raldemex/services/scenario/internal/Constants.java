/*
 * Holds the scenario service's shared naming and schema values: channel name prefix and suffixes,
 * event name suffixes, event field names, and the EventType definitions built once in the static
 * initializer. Each shared EventType is named by makeCommonEventTypeName, which joins the common
 * package and the event name with a dot, and each lists its fields as typed Field objects.
 * makeSpecificEventTypeName prefixes a name with a scenario definition's id instead. The class is
 * package-private, so only code in this internal package can see these values.
 */
package com.raldemex.services.scenario.internal;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.scenario.IScenarioDefinition;

/**
 * Constant values shared by the scenario service internals.
 */
class Constants
{
	/**
	 * Base package for the shared event types. makeCommonEventTypeName prefixes every shared type
	 * with it, so "Create" becomes "com.raldemex.scenario.Create".
	 */
	protected static final String COMMON_EVENT_PACKAGE = "com.raldemex.scenario";

	/**
	 * The common channel prefix is the same string as the common event package.
	 */
	protected static final String CHANNELNAMEPREFIX_COMMON = COMMON_EVENT_PACKAGE; 
	protected static final String CHANNELNAMESUFFIX_CONTROL = ".Control";
	protected static final String CHANNELNAMESUFFIX_DATA = ".Data";
	/**
	 * Resolves to ".Data.Raw".
	 */
	protected static final String CHANNELNAMESUFFIX_DATA_RAW = CHANNELNAMESUFFIX_DATA + ".Raw";
	protected static final String CHANNELNAMESUFFIX_USER = ":";
	protected static final String CHANNELNAMESUFFIX_INSTANCEDISCOVERY = "_InstanceDiscovery";
	
	//Event type name suffixes
	static final String EVENTNAME_REQUEST_SCENARIOS = "RequestScenarios";
	static final String EVENTNAME_REQUEST_SCENARIOS_DONE = "RequestScenariosDone";
	static final String EVENTNAME_REQUEST_SCENARIOS_ACK = "RequestScenariosAck";
	static final String EVENTNAME_SCENARIO = "Scenario";
	static final String EVENTNAME_INSTANCE = "Instance";
	static final String EVENTNAME_CREATE = "Create";
	static final String EVENTNAME_CREATED = "Created";
	static final String EVENTNAME_ACKNOWLEDGE = "Acknowledge";
	static final String EVENTNAME_EDIT = "Edit";
	static final String EVENTNAME_EDITED = "Edited";
	static final String EVENTNAME_DELETE = "Delete";
	static final String EVENTNAME_DELETED = "Deleted";
	static final String EVENTNAME_UPDATE = "Update";
	static final String EVENTNAME_INSTANCE_DIED = "InstanceDied";
	static final String EVENTNAME_STATE_CHANGE = "StateChange";
	static final String EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL = "RequestInstancesOnChannel";
	static final String EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL_BY_USER = "RequestInstancesOnChannelByUser";
	static final String EVENTNAME_REQUEST_INSTANCES_DONE = "RequestInstancesDone";
	static final String EVENTNAME_SCENARIO_UNLOADED = "ScenarioUnloaded";
	static final String EVENTNAME_SCENARIO_SERVICE_UNLOADED = "ScenarioServiceUnloaded";
	/**
	 * WebInit, ReadyAck and Installed have names here but no EventType built in this class.
	 * ReadyAck's field list is kept separately in FIELDS_READY_ACK.
	 */
	static final String EVENTNAME_READY_ACK = "ReadyAck";
	static final String EVENTNAME_INSTALLED = "Installed";
	
	static final String EVENTNAME_WEBINIT = "WebInit";
	
	//Common event field names
	static final String FIELDNAME_CHANNEL = "channel";
	/**
	 * These names are used as keys of the Field entries below. Several event types reuse the same
	 * name, each with the same field type.
	 */
	static final String FIELDNAME_SCENARIO_ID = "scenarioId";
	static final String FIELDNAME_DISPLAY_NAME = "displayName";
	static final String FIELDNAME_DESCRIPTION = "description";
	static final String FIELDNAME_INPUT_NAMES = "inputNames";
	static final String FIELDNAME_INPUT_TYPES = "inputTypes";
	static final String FIELDNAME_INPUT_CONSTRAINTS = "inputConstraints";
	static final String FIELDNAME_INPUT_DEFAULTS = "inputDefaults";
	static final String FIELDNAME_OUTPUT_NAMES = "outputNames";
	static final String FIELDNAME_OUTPUT_TYPES = "outputTypes";
	static final String FIELDNAME_EXECUTION_MODE = "executionMode";
	static final String FIELDNAME_SCENARIO_INSTANCE_ID = "scenarioInstanceId";
	static final String FIELDNAME_STATE = "state";
	static final String FIELDNAME_TIMESTAMP = "timeStamp";
	static final String FIELDNAME_OWNER = "owner";
	static final String FIELDNAME_MESSAGE_ID = "messageId";
	static final String FIELDNAME_SUCCESS = "success";
	static final String FIELDNAME_INPUT_FIELD_VALUES = "inputFieldValues";
	static final String FIELDNAME_OUTPUT_FIELD_VALUES = "outputFieldValues";
	static final String FIELDNAME_INSTALLED = "installed";
	static final String FIELDNAME_INSTANCES = "instances";
	static final String FIELDNAME_INSTALLATION_TIME = "installationTime";
	static final String FIELDNAME_API_HASH = "apiHash";

	/**
	 * A bare field list with only an integer messageId. It is not wrapped in an EventType and is
	 * assigned at the end of the static initializer.
	 */
	static final Field[] FIELDS_READY_ACK;
	
	//Common event type definitions
	static final EventType EVENTTYPE_REQUEST_SCENARIOS;
	static final EventType EVENTTYPE_REQUEST_SCENARIOS_ACK;
	static final EventType EVENTTYPE_REQUEST_SCENARIOS_DONE;
	static final EventType EVENTTYPE_SCENARIO;
	static final EventType EVENTTYPE_INSTANCE;
	static final EventType EVENTTYPE_CREATE;
	static final EventType EVENTTYPE_CREATED;
	static final EventType EVENTTYPE_ACKNOWLEDGE;
	static final EventType EVENTTYPE_EDIT;
	static final EventType EVENTTYPE_EDITED;
	static final EventType EVENTTYPE_DELETE;
	static final EventType EVENTTYPE_DELETED;
	static final EventType EVENTTYPE_UPDATE;
	static final EventType EVENTTYPE_INSTANCE_DIED;
	static final EventType EVENTTYPE_STATE_CHANGE;
	static final EventType EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL;
	static final EventType EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL_BY_USER;
	static final EventType EVENTTYPE_REQUEST_INSTANCES_DONE;
	static final EventType EVENTTYPE_SCENARIO_UNLOADED;
	static final EventType EVENTTYPE_SCENARIO_SERVICE_UNLOADED;
	
	/**
	 * Runs once when the class is initialized. Each inner block declares its own local
	 * eventFields, so the same name can be reused for every type. Every static final here must be
	 * assigned exactly once on every path through this initializer, which the compiler enforces.
	 * makeCommonEventTypeName can be called here because COMMON_EVENT_PACKAGE is a compile-time
	 * constant.
	 */
	static
	{
		{ 
		Field[] eventFields = 
		{
			new Field(Constants.FIELDNAME_CHANNEL, StringFieldType.TYPE)
		};
		EVENTTYPE_REQUEST_SCENARIOS = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_REQUEST_SCENARIOS), eventFields);
	}
	
	{
		// An empty field array produces an event type with no fields. The RequestScenariosAck
		// block below does the same.
		Field[] eventFields = {}; 
		EVENTTYPE_REQUEST_SCENARIOS_DONE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_REQUEST_SCENARIOS_DONE), eventFields);
	}
	
	{
		Field[] eventFields = {}; 
		EVENTTYPE_REQUEST_SCENARIOS_ACK = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_REQUEST_SCENARIOS_ACK), eventFields);
	}
		
		{
		// Describes a whole scenario definition. The input names, types, constraints and defaults,
		// and the output names and types, are all string sequences, and execution mode is an
		// integer. The trailing comma before the closing brace is legal in a Java array
		// initializer.
		Field[] eventFields = 
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_DISPLAY_NAME, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_INPUT_NAMES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_INPUT_TYPES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_INPUT_CONSTRAINTS, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_INPUT_DEFAULTS, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_OUTPUT_NAMES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_OUTPUT_TYPES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_EXECUTION_MODE, IntegerFieldType.TYPE),
		};
		EVENTTYPE_SCENARIO = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_SCENARIO), eventFields);
		
	}
	{
		// A full instance snapshot with identity, owner, state, and input and output values.
		// Created below uses the same seven fields in the same order.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_OWNER, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_STATE, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
		};
		EVENTTYPE_INSTANCE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_INSTANCE), eventFields);
	}
	{
		// Unlike Instance and Created, Create carries no instance id, state or output values, only
		// the scenario, message id, owner and input values.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_OWNER, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),	
		};
		EVENTTYPE_CREATE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_CREATE), eventFields);
	}
	{
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_OWNER, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_STATE, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
		};
		
		EVENTTYPE_CREATED = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_CREATED), eventFields);
	}
	{
		// Edit names the target instance by id and carries new input values. Edited below carries
		// the same fields plus the output values.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
		};
		EVENTTYPE_EDIT = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_EDIT), eventFields);
	}
	{
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
			new Field(Constants.FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
		};
		EVENTTYPE_EDITED = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_EDITED), eventFields);
	}
	{
		// Delete and Deleted share the same three identifying fields.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
		};
		EVENTTYPE_DELETE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_DELETE), eventFields);
	}
	{
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
		};
		EVENTTYPE_DELETED = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_DELETED), eventFields);
	}
	{
		// Acknowledge adds a boolean success flag and output values to the scenario, message and
		// instance ids.
		Field[] eventFields = 
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_SUCCESS, BooleanFieldType.TYPE),
			new Field(Constants.FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),			
		};
		EVENTTYPE_ACKNOWLEDGE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_ACKNOWLEDGE), eventFields);
	}
	{
		// Update carries a float timeStamp and output values, and has no messageId.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_TIMESTAMP, FloatFieldType.TYPE),
			new Field(Constants.FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
		};
		EVENTTYPE_UPDATE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_UPDATE), eventFields);
	}
	{	 
		// Carries only the scenario and instance ids.
		Field[] eventFields = 
		{ 
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
		};
		EVENTTYPE_INSTANCE_DIED = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_INSTANCE_DIED), eventFields);
	}
	{
		// Pairs the instance ids with the new state as a string.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_STATE, StringFieldType.TYPE),
		};
		EVENTTYPE_STATE_CHANGE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_STATE_CHANGE), eventFields);		
	}
	{
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_CHANNEL, StringFieldType.TYPE),
		};
		EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL), eventFields);
	}
	{
		// The same three fields as RequestInstancesOnChannel, plus owner.
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
			new Field(Constants.FIELDNAME_CHANNEL, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_OWNER, StringFieldType.TYPE),
		};
		EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL_BY_USER = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL_BY_USER), eventFields);		
	}
	{
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
		};
		EVENTTYPE_REQUEST_INSTANCES_DONE = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_REQUEST_INSTANCES_DONE), eventFields);
	}
	{
		Field[] eventFields =
		{
			new Field(Constants.FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
		};
		// Only scenarioId. ScenarioServiceUnloaded below has no fields at all.
		EVENTTYPE_SCENARIO_UNLOADED = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_SCENARIO_UNLOADED), eventFields);
	}
	{
		Field[] eventFields = {};
		EVENTTYPE_SCENARIO_SERVICE_UNLOADED = new EventType(makeCommonEventTypeName(Constants.EVENTNAME_SCENARIO_SERVICE_UNLOADED), eventFields);
	}
		// Assigned after every EventType, still inside the same static initializer.
		FIELDS_READY_ACK = new Field[]
		{ 
			new Field(Constants.FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE)
		};
	}
	
	/**
	 * Builds a shared type name as "com.raldemex.scenario." followed by the given name. The null
	 * check runs only when assertions are enabled; otherwise a null name produces
	 * "com.raldemex.scenario.null".
	 */
	static String makeCommonEventTypeName(String eventTypeName)
	{
		assert(null != eventTypeName):"The \"eventTypeName\" parameter must be non-null";
		return Constants.COMMON_EVENT_PACKAGE+"."+eventTypeName;
	}

	/**
	 * Joins the scenario definition's id and the event name with a dot. An id of "Alpha" with
	 * EVENTNAME_UPDATE gives "Alpha.Update", whereas the common name would be
	 * "com.raldemex.scenario.Update". The null checks run only when assertions are enabled. With
	 * assertions off, a null definition fails with NullPointerException at getId(), and a null
	 * name appends "null".
	 */
	static String makeSpecificEventTypeName(IScenarioDefinition scenarioDefinition, String eventTypeName)
	{
		assert(null != scenarioDefinition):"The \"scenarioDefintion\" parameter must be non-null";
		assert(null != eventTypeName):"The \"eventTypeName\" parameter must be non-null";
		return scenarioDefinition.getId()+"."+eventTypeName;
	}
}
