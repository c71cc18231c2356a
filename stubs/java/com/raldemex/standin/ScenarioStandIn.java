/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.event.Event;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The scenario service of the stand-in, in place of the scenario service monitors: the definitions
 * read from /standin/scenarios.txt, and the instances that clients create, edit and delete, kept in
 * memory with their input values. It answers discovery (RequestScenarios), Create, Edit, Delete and
 * RequestInstancesOnChannel[ByUser]: an Acknowledge on "ID.Control", then Created / Edited / Deleted on
 * the data channels "ID.Data", "ID.Data.Raw" and "ID.Data:OWNER", each with the request's messageId.
 * No scenario logic runs, so the outputs keep the values that the definition gives.
 */
public final class ScenarioStandIn implements StandInService
{
	static final String PACKAGE = "com.raldemex.scenario";
	static final String DEFINITIONS = "/standin/scenarios.txt";
	/** The state that every instance has, since nothing here ends or fails an instance. */
	static final String STATE = "RUNNING";

	/** Every event type of the scenario service protocol, as the service monitors declare them. */
	private static final String[] EVENT_TYPES = {"RequestScenarios", "RequestScenariosDone", "RequestScenariosAck",
		"Scenario", "Instance", "Create", "Created", "Acknowledge", "Edit", "Edited", "Delete", "Deleted", "Update",
		"InstanceDied", "StateChange", "RequestInstancesOnChannel", "RequestInstancesOnChannelByUser",
		"RequestInstancesDone", "ScenarioUnloaded", "ScenarioServiceUnloaded"};

	/** A scenario definition; the lists of one kind run in parallel. */
	static final class Definition
	{
		String id, displayName, description;
		final List<String> inputNames = new ArrayList<String>(), inputTypes = new ArrayList<String>(),
			inputDefaults = new ArrayList<String>(), inputConstraints = new ArrayList<String>(),
			outputNames = new ArrayList<String>(), outputTypes = new ArrayList<String>(),
			outputValues = new ArrayList<String>();
	}

	/** An instance: its owner and input values (in the order of the definition's inputs). */
	static final class Instance
	{
		final long id;
		final String owner;
		List<String> inputs;

		Instance(long id, String owner, List<String> inputs)
		{
			this.id = id;
			this.owner = owner;
			this.inputs = inputs;
		}
	}

	private final StandIn standIn;
	private final EventParser parser = new EventParser();
	private final Map<String, Definition> definitions;
	/** Instances by scenario id, then by instance id. */
	private final Map<String, Map<Long, Instance>> instances = new LinkedHashMap<String, Map<Long, Instance>>();
	private long lastInstanceId = 0;

	ScenarioStandIn(StandIn standIn, Map<String, Definition> definitions)
	{
		this.standIn = standIn;
		this.definitions = definitions;
		for (String id : definitions.keySet())
		{
			instances.put(id, new TreeMap<Long, Instance>());
		}
		Field scenarioId = new Field("scenarioId", StringFieldType.TYPE);
		Field messageId = new Field("messageId", IntegerFieldType.TYPE);
		Field instanceId = new Field("scenarioInstanceId", IntegerFieldType.TYPE);
		Field owner = new Field("owner", StringFieldType.TYPE);
		Field channel = new Field("channel", StringFieldType.TYPE);
		Field inputs = new Field("inputFieldValues", new SequenceFieldType(StringFieldType.TYPE));
		register("RequestScenarios", channel);
		register("Create", scenarioId, messageId, owner, inputs);
		register("Edit", scenarioId, messageId, instanceId, inputs);
		register("Delete", scenarioId, messageId, instanceId);
		register("RequestInstancesOnChannel", scenarioId, messageId, channel);
		register("RequestInstancesOnChannelByUser", scenarioId, messageId, channel, owner);
	}

	/**
	 * Adds the scenario service, with the definitions of /standin/scenarios.txt, to the stand-in.
	 */
	public static void install(StandIn s)
	{
		Map<String, Definition> definitions;
		try
		{
			definitions = load(ScenarioStandIn.class.getResourceAsStream(DEFINITIONS));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read " + DEFINITIONS + ": " + e.getMessage(), e);
		}
		s.addService(new ScenarioStandIn(s, definitions));
		List<String> monitors = new ArrayList<String>();
		monitors.add("ScenarioService");
		monitors.addAll(definitions.keySet());
		s.addBuiltinNames(PACKAGE, monitors, Arrays.asList(EVENT_TYPES));
	}

	/**
	 * Reads definitions in the form that scenarios.txt describes at its top.
	 */
	static Map<String, Definition> load(InputStream in) throws IOException
	{
		if (in == null)
		{
			throw new IOException("not found");
		}
		Map<String, Definition> result = new LinkedHashMap<String, Definition>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try
		{
			Definition d = null;
			String line;
			int n = 0;
			while ((line = reader.readLine()) != null)
			{
				n++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
				{
					continue;
				}
				int space = line.indexOf(' ');
				String keyword = space < 0 ? line : line.substring(0, space);
				String[] parts = (space < 0 ? "" : line.substring(space + 1)).split("\\s*\\|\\s*", 4);
				if (keyword.equals("scenario") && parts.length == 3)
				{
					d = new Definition();
					d.id = parts[0];
					d.displayName = parts[1];
					d.description = parts[2];
					result.put(d.id, d);
				}
				else if (keyword.equals("input") && parts.length == 4 && d != null)
				{
					d.inputNames.add(parts[0]);
					d.inputTypes.add(parts[1]);
					d.inputDefaults.add(parts[2]);
					d.inputConstraints.add(parts[3]);
				}
				else if (keyword.equals("output") && parts.length == 3 && d != null)
				{
					d.outputNames.add(parts[0]);
					d.outputTypes.add(parts[1]);
					d.outputValues.add(parts[2]);
				}
				else
				{
					throw new IOException("line " + n + " is not a scenario, input or output line: " + line);
				}
			}
		}
		finally
		{
			reader.close();
		}
		return result;
	}

	public boolean onEvent(String eventText, String channel)
	{
		String name = EventParser.getTypeName(eventText);
		if (name == null || !name.startsWith(PACKAGE + ".") || parser.getEventType(name) == null)
		{
			return false;
		}
		Event e;
		try
		{
			e = parser.parse(eventText);
		}
		catch (ParserRuntimeException pre)
		{
			System.err.println("Stand-in scenario service: cannot parse " + eventText + ": " + pre.getMessage());
			return true;
		}
		String request = name.substring(PACKAGE.length() + 1);
		synchronized (this)
		{
			if (request.equals("RequestScenarios"))
			{
				requestScenarios((String) e.getField("channel"));
			}
			else if (request.equals("Create"))
			{
				create(e);
			}
			else if (request.equals("Edit"))
			{
				edit(e);
			}
			else if (request.equals("Delete"))
			{
				delete(e);
			}
			else
			{
				requestInstances(e, request.endsWith("ByUser") ? (String) e.getField("owner") : null);
			}
		}
		return true;
	}

	private void requestScenarios(String channel)
	{
		for (Definition d : definitions.values())
		{
			send(channel, "Scenario", d.id, d.displayName, d.description, d.inputNames, d.inputTypes, d.inputConstraints,
				d.inputDefaults, d.outputNames, d.outputTypes, 0L);
		}
		send(channel, "RequestScenariosDone");
	}

	private void create(Event e)
	{
		String scenarioId = (String) e.getField("scenarioId");
		long messageId = (Long) e.getField("messageId");
		Definition d = definitions.get(scenarioId);
		List<String> values = strings(e.getField("inputFieldValues"));
		if (d == null || !valid(d, values))
		{
			acknowledge(scenarioId, messageId, -1, false, new ArrayList<String>());
			return;
		}
		Instance instance = new Instance(++lastInstanceId, (String) e.getField("owner"), values);
		instances.get(scenarioId).put(instance.id, instance);
		acknowledge(scenarioId, messageId, instance.id, true, d.outputValues);
		sendData(d, instance, "Created", d.id, messageId, instance.id, instance.owner, STATE, instance.inputs, d.outputValues);
	}

	private void edit(Event e)
	{
		String scenarioId = (String) e.getField("scenarioId");
		long messageId = (Long) e.getField("messageId");
		long instanceId = (Long) e.getField("scenarioInstanceId");
		Definition d = definitions.get(scenarioId);
		Instance instance = d == null ? null : instances.get(scenarioId).get(instanceId);
		List<String> values = strings(e.getField("inputFieldValues"));
		if (instance == null || !valid(d, values))
		{
			acknowledge(scenarioId, messageId, instanceId, false, new ArrayList<String>());
			return;
		}
		instance.inputs = values;
		acknowledge(scenarioId, messageId, instanceId, true, d.outputValues);
		sendData(d, instance, "Edited", d.id, messageId, instanceId, values, d.outputValues);
	}

	private void delete(Event e)
	{
		String scenarioId = (String) e.getField("scenarioId");
		long messageId = (Long) e.getField("messageId");
		long instanceId = (Long) e.getField("scenarioInstanceId");
		Definition d = definitions.get(scenarioId);
		Instance instance = d == null ? null : instances.get(scenarioId).remove(instanceId);
		acknowledge(scenarioId, messageId, instanceId, instance != null, new ArrayList<String>());
		if (instance != null)
		{
			sendData(d, instance, "Deleted", d.id, messageId, instanceId);
		}
	}

	/**
	 * Sends the instances of a scenario (those of one owner, and those owned by "*", when owner is
	 * given) on the request's channel, then RequestInstancesDone.
	 */
	private void requestInstances(Event e, String owner)
	{
		String scenarioId = (String) e.getField("scenarioId");
		Long messageId = (Long) e.getField("messageId");
		String channel = (String) e.getField("channel");
		Definition d = definitions.get(scenarioId);
		if (d == null)
		{
			return;
		}
		for (Instance instance : instances.get(scenarioId).values())
		{
			if (owner == null || owner.equals(instance.owner) || "*".equals(instance.owner) || "*".equals(owner))
			{
				send(channel, "Instance", d.id, messageId, instance.id, instance.owner, STATE, instance.inputs, d.outputValues);
			}
		}
		send(channel, "RequestInstancesDone", d.id, messageId);
	}

	private void acknowledge(String scenarioId, long messageId, long instanceId, boolean success, List<String> outputs)
	{
		send(scenarioId + ".Control", "Acknowledge", scenarioId, messageId, instanceId, success, outputs);
	}

	/** Sends an instance's event on the plain, the raw and the owner's data channel of its scenario. */
	private void sendData(Definition d, Instance instance, String type, Object... fields)
	{
		for (String suffix : Arrays.asList(".Data", ".Data.Raw", ".Data:" + instance.owner))
		{
			send(d.id + suffix, type, fields);
		}
	}

	private void send(String channel, String type, Object... fields)
	{
		standIn.emit(StandIn.event(PACKAGE + "." + type, fields).getText(), channel);
	}

	/**
	 * Whether there is one value for each input, and each integer, float and boolean value parses as
	 * one.
	 */
	private static boolean valid(Definition d, List<String> values)
	{
		if (values == null || values.size() != d.inputNames.size())
		{
			return false;
		}
		try
		{
			for (int i = 0; i < values.size(); i++)
			{
				String type = d.inputTypes.get(i);
				if (type.equals("integer"))
				{
					IntegerFieldType.TYPE.parse(values.get(i));
				}
				else if (type.equals("float"))
				{
					FloatFieldType.TYPE.parse(values.get(i));
				}
				else if (type.equals("boolean"))
				{
					BooleanFieldType.TYPE.parse(values.get(i));
				}
			}
			return true;
		}
		catch (ParserRuntimeException e)
		{
			return false;
		}
	}

	private void register(String type, Field... fields)
	{
		parser.registerEventType(new EventType(PACKAGE + "." + type, fields));
	}

	private static List<String> strings(Object sequence)
	{
		List<String> result = new ArrayList<String>();
		for (Object o : (List<?>) sequence)
		{
			result.add(String.valueOf(o));
		}
		return result;
	}
}
