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
import java.math.BigDecimal;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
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

	private final StandIn standIn;
	private final EventParser parser = new EventParser(REQUESTS);
	private final String jdbcUrl;
	private final Connection master;
	private final Map<Long, Connection> databases = new ConcurrentHashMap<Long, Connection>();
	private final Map<Long, Run> runs = new ConcurrentHashMap<Long, Run>();
	private final AtomicLong nextDatabaseId = new AtomicLong(1);
	private final AtomicLong nextSchemaId = new AtomicLong(1);
	/** Takes the requests one at a time, in order; its thread ends when idle. */
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
		Thread t = new Thread(r, "stand-in database service");
		t.setDaemon(true);
		return t;
	});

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
		worker.allowCoreThreadTimeOut(true);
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
					emit("DataSources(" + id + ",\"\",[" + PACKAGE + ".DataSource(" + q(SERVICE_ID) + "," + q(DATA_SOURCE_NAME) + ",{})],{})", SERVICE_CHANNEL);
					break;
				case "RequestDatabases":
					emit("Databases(" + id + "," + q(SERVICE_ID) + ",\"\",[" + PACKAGE + ".Database(" + q(DATABASE_SHORT_NAME) + "," + q(DATABASE_URL)
							+ "," + q("Trades of three symbols, one a second") + ",{})],{})", control);
					break;
				case "RequestNamedQueries":
					emit("NamedQueries(" + id + "," + q(SERVICE_ID) + ",\"\"," + namedQueries() + ",{})", control);
					break;
				case "OpenDatabase":
					emit("DatabaseOperationAck(" + id + "," + q(SERVICE_ID) + "," + open(r) + ")", control);
					break;
				case "CloseDatabase":
					long dbId = (Long)r.getField("databaseId");
					Connection c = databases.remove(dbId);
					if (c != null)
						c.close();
					emit("DatabaseOperationAck(" + id + "," + q(SERVICE_ID) + "," + q(c == null ? "Unknown database id " + dbId : "") + "," + dbId + ")", control);
					break;
				case "StartQuery":
					Run run = new Run(r);
					runs.put(id, run);
					Thread t = new Thread(run, "stand-in query " + id);
					t.setDaemon(true);
					t.start();
					break;
				case "GetNextBatch":
					Run next = runs.get(id);
					if (next != null)
						next.nextBatch(r);
					else
						emit("BatchDone(" + id + "," + q(SERVICE_ID) + ",\"invalidGetNextBatch\",0,0.0,\"\",{})", control);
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
					emit("StopAllQueriesAck(" + id + "," + q(SERVICE_ID) + ",\"\",{})", control);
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

	/** Opens a connection for OpenDatabase; gives the errorMessage and databaseId fields of the ack. */
	private String open(Event r)
	{
		String name = (String)r.getField("databaseName");
		if (!DATABASE_SHORT_NAME.equals(name) && !DATABASE_URL.equals(name))
			return q("Unknown database " + name) + ",-1";
		String user = (String)r.getField("userName");
		try
		{
			Connection c = DriverManager.getConnection(jdbcUrl, user.isEmpty() ? "sa" : user, (String)r.getField("password"));
			long dbId = nextDatabaseId.getAndIncrement();
			databases.put(dbId, c);
			return "\"\"," + dbId;
		}
		catch (SQLException e)
		{
			return q(e.getMessage()) + ",-1";
		}
	}

	private String namedQueries() throws SQLException
	{
		StringBuilder b = new StringBuilder("[");
		try (PreparedStatement qs = master.prepareStatement("SELECT NAME, DESCRIPTION FROM NAMED_QUERY ORDER BY NAME");
				PreparedStatement ps = master.prepareStatement("SELECT NAME, TYPE, DESCRIPTION, DEFAULT_VALUE FROM NAMED_QUERY_PARAM WHERE QUERY_NAME = ? ORDER BY POS");
				ResultSet rs = qs.executeQuery())
		{
			while (rs.next())
			{
				b.append(b.length() > 1 ? "," : "").append(PACKAGE).append(".NamedQuery(").append(q(rs.getString(1))).append(',').append(q(rs.getString(2))).append(",[");
				ps.setString(1, rs.getString(1));
				try (ResultSet p = ps.executeQuery())
				{
					for (int n = 0; p.next(); n++)
						b.append(n > 0 ? "," : "").append(PACKAGE).append(".ParameterData(").append(q(p.getString(1))).append(',').append(q(p.getString(2)))
								.append(',').append(q(p.getString(3))).append(',').append(q(p.getString(4))).append(",{})");
				}
				b.append("],{})");
			}
		}
		return b.append(']').toString();
	}

	private void emit(String eventWithoutPackage, String channel)
	{
		standIn.emit(PACKAGE + "." + eventWithoutPackage, channel);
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
			emit("QueryDone(" + id + "," + q(SERVICE_ID) + "," + q(error) + "," + count + "," + f(lastEventTime) + ",{})", SERVICE_ID + ".Control");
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
					emit(schema(md, id, schemaId), channel);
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
						emit("QueryStatus(" + id + "," + q(SERVICE_ID) + "," + count + "," + f(lastEventTime) + ",{})", SERVICE_ID + ".Status");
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
				emit("BatchDone(" + id + "," + q(SERVICE_ID) + "," + q(reason) + "," + count + "," + f(lastEventTime) + "," + q(lastEvent) + ",{})",
						SERVICE_ID + ".Control");
				while (waiting && !stopped)
					wait();
			}
		}
	}

	private static String schema(ResultSetMetaData md, long id, long schemaId) throws SQLException
	{
		StringBuilder order = new StringBuilder("[");
		StringBuilder types = new StringBuilder("{");
		for (int i = 1; i <= md.getColumnCount(); i++)
		{
			String sep = i > 1 ? "," : "";
			order.append(sep).append(q(md.getColumnLabel(i)));
			types.append(sep).append(q(md.getColumnLabel(i))).append(':').append(q(fieldType(md.getColumnType(i))));
		}
		return "ResultSchema(" + id + "," + q(SERVICE_ID) + "," + schemaId + "," + order + "]," + types + "},[],{})";
	}

	private static String resultEvent(ResultSet rs, ResultSetMetaData md, long id, long schemaId) throws SQLException
	{
		StringBuilder b = new StringBuilder("{");
		for (int i = 1; i <= md.getColumnCount(); i++)
		{
			String value = "string".equals(fieldType(md.getColumnType(i))) ? String.valueOf(rs.getObject(i)) : value(rs, md, i);
			b.append(i > 1 ? "," : "").append(q(md.getColumnLabel(i))).append(':').append(q(value));
		}
		return PACKAGE + ".ResultEvent(" + id + "," + q(SERVICE_ID) + "," + schemaId + "," + b + "},{})";
	}

	private static String row(ResultSet rs, ResultSetMetaData md, String type) throws SQLException
	{
		StringBuilder b = new StringBuilder(type).append('(');
		for (int i = 1; i <= md.getColumnCount(); i++)
			b.append(i > 1 ? "," : "").append(value(rs, md, i));
		return b.append(')').toString();
	}

	/** A column value in event text: integers and floats as numbers, times as float seconds, the rest as strings. */
	private static String value(ResultSet rs, ResultSetMetaData md, int i) throws SQLException
	{
		int type = md.getColumnType(i);
		if (isTime(type))
			return f(seconds(rs.getTimestamp(i)));
		Object o = rs.getObject(i);
		switch (fieldType(type))
		{
			case "integer":
				return o == null ? "0" : String.valueOf(((Number)o).longValue());
			case "float":
				return o == null ? "0.0" : f(((Number)o).doubleValue());
			case "boolean":
				return String.valueOf(Boolean.TRUE.equals(o));
			default:
				return q(o == null ? "" : String.valueOf(o));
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

	static String q(String s)
	{
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
		{
			if (c == '"' || c == '\\')
				b.append('\\');
			b.append(c == '\n' || c == '\r' || c == '\t' ? ' ' : c);
		}
		return b.append('"').toString();
	}

	static String f(double d)
	{
		String s = BigDecimal.valueOf(d).toPlainString();
		return s.contains(".") ? s : s + ".0";
	}
}
