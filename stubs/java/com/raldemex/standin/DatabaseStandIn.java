/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.adbc.internal.Constants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

/**
 * The database service of the stand-in: one service id whose one database is an in-memory H2 database
 * seeded from /standin/database.sql. It answers the com.raldemex.database requests (data sources,
 * databases, named queries, open and close) and plays queries for real through JDBC: each row is sent
 * as one event to the receivers of the default channel (or of the "channel" extra parameter of the
 * query), with QueryStatus on serviceId.Status and BatchDone / QueryDone on serviceId.Control, all
 * counted from the rows sent. Batches follow batchSize and GetNextBatch; PauseQuery, StopQuery and
 * StopAllQueries act on the running query.
 */
public final class DatabaseStandIn implements StandInService
{
	public static final String PACKAGE = "com.raldemex.database";
	public static final String SERVICE_ID = "h2-sample";
	public static final String DATA_SOURCE_NAME = "H2 sample data";
	public static final String DATABASE_SHORT_NAME = "sample";
	public static final String DATABASE_URL = "h2:mem:sample";
	static final String SERVICE_CHANNEL = "com.raldemex.adbc.service";

	/** The request types the service takes, as the client declares them. */
	private static final EventType[] REQUESTS = {Constants.EVENTTYPE_REQUEST_DATA_SOURCES, Constants.EVENTTYPE_REQUEST_DATABASES,
			Constants.EVENTTYPE_REQUEST_NAMED_QUERIES, Constants.EVENTTYPE_OPEN_DATABASE, Constants.EVENTTYPE_CLOSE_DATABASE,
			Constants.EVENTTYPE_START_QUERY, Constants.EVENTTYPE_GET_NEXT_BATCH, Constants.EVENTTYPE_PAUSE_QUERY,
			Constants.EVENTTYPE_STOP_QUERY, Constants.EVENTTYPE_STOP_ALL_QUERIES};
	private static final List<String> REPLIES = Arrays.asList("DatabaseOperationAck", "Database", "Databases", "ParameterData", "NamedQuery",
			"NamedQueries", "QueryStatus", "ResultSchema", "ResultEvent", "BatchDone", "QueryDone", "StopAllQueriesAck", "DataSources", "DataSource");
	private static final AtomicInteger INSTANCES = new AtomicInteger();
	/** An empty extraParams dictionary. */
	private static final Map<String, String> NONE = Collections.emptyMap();

	private final StandIn standIn;
	private final EventParser parser = new EventParser(REQUESTS);
	private final String jdbcUrl;
	private final Connection master;
	private final Map<Long, Connection> databases = new ConcurrentHashMap<Long, Connection>();
	private final Map<Long, Run> runs = new ConcurrentHashMap<Long, Run>();
	private final AtomicLong nextDatabaseId = new AtomicLong(1);
	private final AtomicLong nextSchemaId = new AtomicLong(1);
	/** Takes the requests one at a time, in order. */
	private final ExecutorService worker = StandIn.worker("stand-in database service");

	public static void install(StandIn s)
	{
		DatabaseStandIn service = new DatabaseStandIn(s);
		s.addService(service);
		List<String> types = new ArrayList<String>(REPLIES);
		for (EventType t : REQUESTS)
			types.add(t.getName().substring(PACKAGE.length() + 1));
		s.addBuiltinNames(PACKAGE, Arrays.asList("DatabaseService"), types);
	}

	DatabaseStandIn(StandIn standIn)
	{
		this.standIn = standIn;
		this.jdbcUrl = "jdbc:h2:mem:standin-sample-" + INSTANCES.incrementAndGet();
		try (InputStream in = DatabaseStandIn.class.getResourceAsStream("/standin/database.sql"))
		{
			// The master connection keeps the in-memory database alive for as long as the stand-in runs.
			master = DriverManager.getConnection(jdbcUrl, "sa", "");
			RunScript.execute(master, new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Stand-in database service: cannot load /standin/database.sql: " + e, e);
		}
	}

	public boolean onEvent(String eventText, String channel)
	{
		if (parser.getEventType(EventParser.getTypeName(eventText)) == null)
			return false;
		final Event request;
		try
		{
			request = parser.parse(eventText.trim());
		}
		catch (RuntimeException e)
		{
			return false;
		}
		if (request.getEventType().fieldExists("serviceId", StringFieldType.TYPE) && !SERVICE_ID.equals(request.getField("serviceId")))
			return false;
		worker.execute(() -> handle(request));
		return true;
	}

	private void handle(Event r)
	{
		String type = r.getName().substring(PACKAGE.length() + 1);
		long id = (Long)r.getField("messageId");
		String control = SERVICE_ID + ".Control";
		try
		{
			switch (type)
			{
				case "RequestDataSources":
					emit(SERVICE_CHANNEL, "DataSources", id, "", Arrays.asList(event("DataSource", SERVICE_ID, DATA_SOURCE_NAME, NONE)), NONE);
					break;
				case "RequestDatabases":
					emit(control, "Databases", id, SERVICE_ID, "", Arrays.asList(event("Database", DATABASE_SHORT_NAME, DATABASE_URL,
							"Trades of three symbols, one a second", NONE)), NONE);
					break;
				case "RequestNamedQueries":
					emit(control, "NamedQueries", id, SERVICE_ID, "", namedQueries(), NONE);
					break;
				case "OpenDatabase":
					String error = "";
					long opened = -1;
					try
					{
						opened = open(r);
					}
					catch (SQLException e)
					{
						error = e.getMessage();
					}
					emit(control, "DatabaseOperationAck", id, SERVICE_ID, error, opened);
					break;
				case "CloseDatabase":
					long dbId = (Long)r.getField("databaseId");
					Connection c = databases.remove(dbId);
					if (c != null)
						c.close();
					emit(control, "DatabaseOperationAck", id, SERVICE_ID, c == null ? "Unknown database id " + dbId : "", dbId);
					break;
				case "StartQuery":
					Run run = new Run(r);
					runs.put(id, run);
					StandIn.thread("stand-in query " + id, run);
					break;
				case "GetNextBatch":
					Run next = runs.get(id);
					if (next != null)
						next.nextBatch(r);
					else
						emit(control, "BatchDone", id, SERVICE_ID, "invalidGetNextBatch", 0L, 0.0, "", NONE);
					break;
				case "PauseQuery":
					Run paused = runs.get(id);
					if (paused != null)
						paused.pause();
					break;
				case "StopQuery":
					Run stopped = runs.get(id);
					if (stopped != null)
						stopped.stop();
					break;
				case "StopAllQueries":
					for (Run each : runs.values())
						each.stop();
					emit(control, "StopAllQueriesAck", id, SERVICE_ID, "", NONE);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			System.err.println("Stand-in database service: " + type + " failed: " + e);
		}
	}

	/** Opens a connection for OpenDatabase. @return its database id */
	private long open(Event r) throws SQLException
	{
		String name = (String)r.getField("databaseName");
		if (!DATABASE_SHORT_NAME.equals(name) && !DATABASE_URL.equals(name))
			throw new SQLException("Unknown database " + name);
		String user = (String)r.getField("userName");
		Connection c = DriverManager.getConnection(jdbcUrl, user.isEmpty() ? "sa" : user, (String)r.getField("password"));
		long dbId = nextDatabaseId.getAndIncrement();
		databases.put(dbId, c);
		return dbId;
	}

	private List<Event> namedQueries() throws SQLException
	{
		List<Event> queries = new ArrayList<Event>();
		try (PreparedStatement qs = master.prepareStatement("SELECT NAME, DESCRIPTION FROM NAMED_QUERY ORDER BY NAME");
				PreparedStatement ps = master.prepareStatement("SELECT NAME, TYPE, DESCRIPTION, DEFAULT_VALUE FROM NAMED_QUERY_PARAM WHERE QUERY_NAME = ? ORDER BY POS");
				ResultSet rs = qs.executeQuery())
		{
			while (rs.next())
			{
				List<Event> parameters = new ArrayList<Event>();
				ps.setString(1, rs.getString(1));
				try (ResultSet p = ps.executeQuery())
				{
					while (p.next())
						parameters.add(event("ParameterData", p.getString(1), p.getString(2), p.getString(3), p.getString(4), NONE));
				}
				queries.add(event("NamedQuery", rs.getString(1), rs.getString(2), parameters, NONE));
			}
		}
		return queries;
	}

	private static Event event(String type, Object... fields)
	{
		return StandIn.event(PACKAGE + "." + type, fields);
	}

	private void emit(String channel, String type, Object... fields)
	{
		standIn.emit(event(type, fields).getText(), channel);
	}

	/** One query being played: its settings, where it stands, and the thread that sends its rows. */
	private final class Run implements Runnable
	{
		private final long id;
		private final Event start;
		private final String channel;
		private long allowance;
		private double speed;
		private double statusFrequency;
		private double runUntilTime;
		private boolean paused;
		private boolean waiting;
		private boolean stopped;
		private long count;
		private double lastEventTime;
		private String lastEvent = "";

		Run(Event start)
		{
			this.start = start;
			this.id = (Long)start.getField("messageId");
			Map<?, ?> extra = (Map<?, ?>)start.getField("extraParams");
			this.channel = extra != null && extra.get("channel") != null ? String.valueOf(extra.get("channel")) : "";
			settings(start);
		}

		private synchronized void settings(Event r)
		{
			long batchSize = (Long)r.getField("batchSize");
			allowance = batchSize > 0 ? batchSize : -1;
			speed = (Double)r.getField("backtestSpeed");
			statusFrequency = (Double)r.getField("statusFrequency");
			runUntilTime = (Double)r.getField("runUntilTime");
		}

		synchronized void nextBatch(Event r)
		{
			settings(r);
			paused = false;
			waiting = false;
			notifyAll();
		}

		synchronized void pause()
		{
			paused = true;
			notifyAll();
		}

		synchronized void stop()
		{
			stopped = true;
			notifyAll();
		}

		public void run()
		{
			String error = "";
			try
			{
				play();
			}
			catch (Exception e)
			{
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			runs.remove(id);
			emit(SERVICE_ID + ".Control", "QueryDone", id, SERVICE_ID, error, count, lastEventTime, NONE);
		}

		private void play() throws Exception
		{
			long dbId = (Long)start.getField("databaseId");
			Connection c = databases.get(dbId);
			if (c == null)
				throw new SQLException("Unknown database id " + dbId);
			try (PreparedStatement ps = prepare(c); ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				int timeColumn = 0;
				for (int i = md.getColumnCount(); i >= 1; i--)
					if (isTime(md.getColumnType(i)))
						timeColumn = i;
				String returnType = (String)start.getField("returnType");
				boolean resultEvents = returnType.startsWith("ResultEvent");
				long schemaId = nextSchemaId.getAndIncrement();
				if (resultEvents)
					emit(channel, "ResultSchema", schema(md, id, schemaId));
				String table = md.getTableName(1);
				String type = "sample." + (table == null || table.isEmpty() ? "Row" : table.substring(0, 1).toUpperCase() + table.substring(1).toLowerCase());
				long lastStatus = System.currentTimeMillis();
				double first = Double.NaN;
				double previous = Double.NaN;
				boolean has = rs.next();
				while (has)
				{
					synchronized (this)
					{
						if (stopped)
							return;
					}
					double time = timeColumn > 0 ? seconds(rs.getTimestamp(timeColumn)) : 0.0;
					if (Double.isNaN(first))
						first = time;
					if (isPaused())
					{
						batchDone("paused");
						continue;
					}
					if (limitTime() > 0 && time - first > limitTime())
					{
						batchDone("timeLimit");
						continue;
					}
					if (!Double.isNaN(previous) && !pace(time - previous))
						continue;
					String row = resultEvents ? resultEvent(rs, md, id, schemaId) : row(rs, md, type);
					standIn.emit(row, channel);
					synchronized (this)
					{
						count++;
						lastEventTime = time;
						lastEvent = row;
						if (allowance > 0)
							allowance--;
					}
					previous = time;
					if (statusFrequency() > 0 && System.currentTimeMillis() - lastStatus >= statusFrequency() * 1000)
					{
						lastStatus = System.currentTimeMillis();
						emit(SERVICE_ID + ".Status", "QueryStatus", id, SERVICE_ID, count, lastEventTime, NONE);
					}
					has = rs.next();
					if (has && allowanceUsed())
						batchDone("eventLimit");
				}
			}
		}

		private PreparedStatement prepare(Connection c) throws SQLException
		{
			if (!Boolean.TRUE.equals(start.getField("namedQuery")))
				return c.prepareStatement((String)start.getField("query"));
			String sql;
			try (PreparedStatement ps = master.prepareStatement("SELECT SQL_TEXT FROM NAMED_QUERY WHERE NAME = ?"))
			{
				ps.setString(1, (String)start.getField("query"));
				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
						throw new SQLException("Unknown named query " + start.getField("query"));
					sql = rs.getString(1);
				}
			}
			PreparedStatement query = c.prepareStatement(sql);
			Map<?, ?> values = (Map<?, ?>)start.getField("parameters");
			try (PreparedStatement ps = master.prepareStatement("SELECT POS, NAME, TYPE, DEFAULT_VALUE FROM NAMED_QUERY_PARAM WHERE QUERY_NAME = ? ORDER BY POS"))
			{
				ps.setString(1, (String)start.getField("query"));
				try (ResultSet p = ps.executeQuery())
				{
					while (p.next())
					{
						Object given = values == null ? null : values.get(p.getString(2));
						String value = given == null ? p.getString(4) : String.valueOf(given);
						if ("integer".equals(p.getString(3)))
							query.setLong(p.getInt(1), Long.parseLong(value.trim()));
						else if ("float".equals(p.getString(3)))
							query.setDouble(p.getInt(1), Double.parseDouble(value.trim()));
						else
							query.setString(p.getInt(1), value);
					}
				}
			}
			return query;
		}

		private synchronized boolean isPaused()
		{
			return paused;
		}

		private synchronized double limitTime()
		{
			return runUntilTime;
		}

		private synchronized double statusFrequency()
		{
			return statusFrequency;
		}

		private synchronized boolean allowanceUsed()
		{
			return allowance == 0;
		}

		/** Waits the gap between two rows at the playback speed; false when paused or stopped meanwhile. */
		private synchronized boolean pace(double gapSeconds) throws InterruptedException
		{
			if (!Boolean.TRUE.equals(start.getField("backtest")) || speed <= 0 || gapSeconds <= 0)
				return true;
			long end = System.currentTimeMillis() + (long)(gapSeconds * 1000 / speed);
			for (long left; !stopped && !paused && (left = end - System.currentTimeMillis()) > 0;)
				wait(left);
			return !stopped && !paused;
		}

		/** Sends BatchDone and waits for GetNextBatch (or a stop). */
		private void batchDone(String reason) throws InterruptedException
		{
			synchronized (this)
			{
				waiting = true;
				emit(SERVICE_ID + ".Control", "BatchDone", id, SERVICE_ID, reason, count, lastEventTime, lastEvent, NONE);
				while (waiting && !stopped)
					wait();
			}
		}
	}

	/** The fields of ResultSchema. */
	private static Object[] schema(ResultSetMetaData md, long id, long schemaId) throws SQLException
	{
		List<String> order = new ArrayList<String>();
		Map<String, String> types = new LinkedHashMap<String, String>();
		for (int i = 1; i <= md.getColumnCount(); i++)
		{
			order.add(md.getColumnLabel(i));
			types.put(md.getColumnLabel(i), fieldType(md.getColumnType(i)));
		}
		return new Object[] {id, SERVICE_ID, schemaId, order, types, Collections.emptyList(), NONE};
	}

	private static String resultEvent(ResultSet rs, ResultSetMetaData md, long id, long schemaId) throws SQLException
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i <= md.getColumnCount(); i++)
		{
			Object value = "string".equals(fieldType(md.getColumnType(i))) ? rs.getObject(i) : value(rs, md, i);
			values.put(md.getColumnLabel(i), String.valueOf(value));
		}
		return event("ResultEvent", id, SERVICE_ID, schemaId, values, NONE).getText();
	}

	private static String row(ResultSet rs, ResultSetMetaData md, String type) throws SQLException
	{
		Object[] values = new Object[md.getColumnCount()];
		for (int i = 1; i <= md.getColumnCount(); i++)
			values[i - 1] = value(rs, md, i);
		return StandIn.event(type, values).getText();
	}

	/** A column value as an event field: integers as Long, floats and times (in seconds) as Double, the rest as String. */
	private static Object value(ResultSet rs, ResultSetMetaData md, int i) throws SQLException
	{
		int type = md.getColumnType(i);
		if (isTime(type))
			return seconds(rs.getTimestamp(i));
		Object o = rs.getObject(i);
		switch (fieldType(type))
		{
			case "integer":
				return o == null ? 0L : ((Number)o).longValue();
			case "float":
				return o == null ? 0.0 : ((Number)o).doubleValue();
			case "boolean":
				return Boolean.TRUE.equals(o);
			default:
				return o == null ? "" : String.valueOf(o);
		}
	}

	private static String fieldType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
				return "integer";
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
				return "float";
			case Types.BOOLEAN: case Types.BIT:
				return "boolean";
			default:
				return isTime(sqlType) ? "float" : "string";
		}
	}

	private static boolean isTime(int sqlType)
	{
		return sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE || sqlType == Types.DATE;
	}

	private static double seconds(Timestamp t)
	{
		return t == null ? 0.0 : t.getTime() / 1000.0;
	}
}
