/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.event.Event;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in correlator: one port that takes the client's RPC connections (control and message
 * connections, told by the magic word they start with) and HTTP management requests. It keeps real
 * state: the components connected to send and to receive, their channels, what was injected (package,
 * event types, monitors, file name), the receive connections to other engines, and counts of events.
 * It runs no monitorscript: an event a client sends goes to the built-in services first, then to every
 * receiver subscribed to its channel.
 * <p>
 * Run: {@code java com.raldemex.standin.StandIn [port]} (default 15903).
 */
public class StandIn
{
	public static final String HIDDEN_CHANNEL = "com.raldemex.input";
	static final String PROCESS_NAME = "Stand-in correlator";
	private static final List<String> HTTP_METHODS = Arrays.asList("GET", "PUT", "DELETE");

	/** What one injection declared. Monitor and event type names are fully qualified. */
	public static final class Injection
	{
		public final String fileName;
		public final String packageName;
		public final List<String> monitors;
		public final List<String> eventTypes;
		/** The monitorscript text; "" for jars. */
		public final String source;
		public final boolean jar;

		Injection(String fileName, String packageName, List<String> monitors, List<String> eventTypes, String source, boolean jar)
		{
			this.fileName = fileName;
			this.packageName = packageName;
			this.monitors = monitors;
			this.eventTypes = eventTypes;
			this.source = source;
			this.jar = jar;
		}

		Injection copy()
		{
			return new Injection(fileName, packageName, new ArrayList<String>(monitors), new ArrayList<String>(eventTypes), source, jar);
		}
	}

	private final int requestedPort;
	private final String[] argv;
	final long physicalId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
	private ServerSocket server;
	private volatile boolean stopped = false;
	private long startTime;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final List<StandInService> services = new CopyOnWriteArrayList<StandInService>();
	private final List<HttpRoute> routes = new CopyOnWriteArrayList<HttpRoute>();
	private final Map<Long, ControlSession> controls = new ConcurrentHashMap<Long, ControlSession>();
	private final Map<Long, MessageSession> senders = new ConcurrentHashMap<Long, MessageSession>();
	private final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();
	private final List<EngineLink> links = new CopyOnWriteArrayList<EngineLink>();
	/** Guarded by itself. */
	private final List<Injection> injections = new ArrayList<Injection>();
	private final List<String> builtinMonitors = new CopyOnWriteArrayList<String>();
	private final List<String> builtinEventTypes = new CopyOnWriteArrayList<String>();
	private final AtomicLong received = new AtomicLong();
	private final AtomicLong emitted = new AtomicLong();
	private final AtomicLong sent = new AtomicLong();
	private int unnamedJars = 0;

	/** @param port the port to listen on; 0 takes a free one */
	public StandIn(int port)
	{
		this(port, new String[] {"-p", Integer.toString(port)});
	}

	private StandIn(int port, String[] argv)
	{
		this.requestedPort = port;
		this.argv = argv;
		installServices();
	}

	private void installServices()
	{
		DebuggerStandIn.install(this);
		ScenarioStandIn.install(this);
		DatabaseStandIn.install(this);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 15903;
		StandIn s = new StandIn(port, args);
		s.start();
		System.out.println("Stand-in correlator listening on port " + s.getPort());
		synchronized (s)
		{
			while (true)
			{
				try
				{
					s.wait(); // the connection threads are daemons: keep the program running
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	public void start() throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(requestedPort));
		startTime = System.currentTimeMillis();
		thread("Stand-in accept " + getPort(), () -> {
			while (!stopped)
			{
				try
				{
					final Socket s = server.accept();
					sockets.add(s);
					thread("Stand-in connection", () -> serve(s));
				}
				catch (IOException e)
				{
					if (!stopped)
					{
						log("accept failed: " + e.getMessage());
					}
				}
			}
		});
	}

	/** Closes the port and every connection, so that clients see the server go away. */
	public void stop()
	{
		stopped = true;
		try
		{
			if (server != null)
			{
				server.close();
			}
		}
		catch (IOException e)
		{
			// closing anyway
		}
		for (EngineLink l : links)
		{
			l.close();
		}
		for (Socket s : sockets)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
		}
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Offered every event a client sends, before routing, in the order added. */
	public void addService(StandInService s)
	{
		services.add(s);
	}

	/** Tried for any HTTP path the core does not answer itself. */
	public void addHttpRoute(HttpRoute r)
	{
		routes.add(r);
	}

	/** Names that built-in services declare, shown in info and status. */
	public void addBuiltinNames(String packageName, Collection<String> monitors, Collection<String> eventTypes)
	{
		for (String m : monitors)
		{
			builtinMonitors.add(qualify(packageName, m));
		}
		for (String e : eventTypes)
		{
			builtinEventTypes.add(qualify(packageName, e));
		}
	}

	/** @return copies of what was injected, in order */
	public List<Injection> getInjections()
	{
		List<Injection> result = new ArrayList<Injection>();
		synchronized (injections)
		{
			for (Injection i : injections)
			{
				result.add(i.copy());
			}
		}
		return result;
	}

	/** Sends an event to every receiver subscribed to the channel ("" = the default channel). */
	public void emit(String eventText, String channel)
	{
		emitted.incrementAndGet();
		route(eventText, channel == null ? "" : channel);
	}

	// ----- connections

	static void thread(String name, Runnable r)
	{
		daemon(name, r).start();
	}

	/** A daemon thread that runs the tasks given to it one at a time, in order; it ends when idle. */
	static ExecutorService worker(String name)
	{
		ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> daemon(name, r));
		worker.allowCoreThreadTimeOut(true);
		return worker;
	}

	private static Thread daemon(String name, Runnable r)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	void log(String text)
	{
		System.err.println("Stand-in correlator (port " + (server == null ? requestedPort : server.getLocalPort()) + "): " + text);
	}

	/** Tells a new socket's protocol by its first word: an HTTP method or a connection magic word. */
	private void serve(Socket s)
	{
		try
		{
			BufferedInputStream in = new BufferedInputStream(s.getInputStream());
			String word = readUntil(in, ' ', 64);
			if (HTTP_METHODS.contains(word))
			{
				http(s, in, word);
			}
			else if (word.endsWith("ControlConnection1"))
			{
				new ControlSession(this, new RpcConnection(s, in)).run();
			}
			else if (word.endsWith("MessageConnection1"))
			{
				new MessageSession(this, new RpcConnection(s, in)).run();
			}
		}
		catch (IOException e)
		{
			// the peer went away
		}
		finally
		{
			sockets.remove(s);
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
		}
	}

	/** The UTF-8 text up to the delimiter, without carriage returns. */
	private static String readUntil(java.io.InputStream in, char delimiter, int max) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != delimiter)
		{
			if (b < 0 || text.size() > max)
			{
				throw new IOException("Cut short, or not a known protocol");
			}
			if (b != '\r')
			{
				text.write(b);
			}
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	void controlRegistered(ControlSession c)
	{
		controls.put(c.peer, c);
	}

	void controlClosed(ControlSession c)
	{
		controls.remove(c.peer, c);
	}

	ControlSession control(long peer)
	{
		return controls.get(peer);
	}

	void senderConnected(MessageSession m)
	{
		MessageSession old = senders.put(m.peer, m);
		if (old != null && old != m)
		{
			old.connection.close();
		}
	}

	void senderClosed(MessageSession m)
	{
		senders.remove(m.peer, m);
	}

	MessageSession sender(long peer)
	{
		return senders.get(peer);
	}

	void dropSender(long peer)
	{
		MessageSession m = senders.remove(peer);
		if (m != null)
		{
			m.connection.close();
		}
	}

	void receiverConnected(Receiver r)
	{
		Receiver old = receiver(r.peer);
		receivers.add(r);
		if (old != null)
		{
			dropReceiver(old);
		}
	}

	Receiver receiver(long peer)
	{
		for (Receiver r : receivers)
		{
			if (r.peer == peer)
			{
				return r;
			}
		}
		return null;
	}

	void dropReceiver(Receiver r)
	{
		if (r != null && receivers.remove(r))
		{
			r.connection.close();
		}
	}

	/** The physical id of the engine at host:port, asked on a control connection of its own. */
	static long physicalIdAt(String host, int port) throws IOException
	{
		final RpcConnection c = RpcConnection.open(host, port, "ControlConnection1");
		c.handler = r -> RpcConnection.reply();
		c.readInBackground("Stand-in id query", () -> {});
		try
		{
			return c.call("getPhysicalID").getValues().get(0).getInteger64();
		}
		finally
		{
			c.close();
		}
	}

	// ----- events

	void clientEvent(String text, String channel)
	{
		received.incrementAndGet();
		for (StandInService s : services)
		{
			if (s.onEvent(text, channel))
			{
				return;
			}
		}
		emit(text, channel);
	}

	/** An event that arrived on a receive connection to another engine. */
	void linkEvent(String text, String channel)
	{
		received.incrementAndGet();
		emit(text, channel);
	}

	private void route(String text, String channel)
	{
		for (Receiver r : receivers)
		{
			if (r.wants(channel))
			{
				try
				{
					if (r.send(text, channel))
					{
						sent.incrementAndGet();
					}
				}
				catch (IOException e)
				{
					dropReceiver(r);
				}
			}
		}
	}

	// ----- injection and deletion (each returns the error text, or null)

	String inject(int type, byte[] data, String fileName)
	{
		if (type == 1)
		{
			return injectScript(new String(data, StandardCharsets.UTF_8), fileName);
		}
		String name = fileName == null ? null : fileName.replaceAll(".*[/\\\\]", "");
		if (type == 2)
		{
			try
			{
				JarInputStream jar = new JarInputStream(new ByteArrayInputStream(data));
				Manifest manifest = jar.getManifest();
				if (manifest == null && jar.getNextJarEntry() == null)
				{
					return "Injected Java application is not a valid jar file";
				}
				if (name == null && manifest != null)
				{
					name = manifest.getMainAttributes().getValue("Implementation-Title");
				}
			}
			catch (IOException e)
			{
				return "Injected Java application is not a valid jar file: " + e.getMessage();
			}
		}
		synchronized (injections)
		{
			if (name == null)
			{
				name = (type == 2 ? "javaApplication" : "package") + ++unnamedJars;
			}
			if (type == 2 && findJar(name) != null)
			{
				return "Java application " + name + " already exists";
			}
			injections.add(new Injection(name, "", new ArrayList<String>(), new ArrayList<String>(), "", type == 2));
		}
		return null;
	}

	private static final Pattern DECLARATION = Pattern.compile("[{}]|\\b(package|event|monitor)\\s+([\\w.]+)");

	/** Records the package, event types and monitors that a script declares at its top level. */
	private String injectScript(String source, String fileName)
	{
		// The script is never compiled or run. Only the braces and the top-level package, event
		// and monitor words are scanned, so a script with any other error is still accepted, where
		// a correlator that compiles monitorscript would reject it.
		String code = blank(source, true);
		String where = fileName == null ? "" : fileName + ": ";
		String pkg = "";
		List<String> monitors = new ArrayList<String>();
		List<String> eventTypes = new ArrayList<String>();
		int depth = 0;
		Matcher m = DECLARATION.matcher(code);
		while (m.find())
		{
			int line = 1 + code.substring(0, m.start()).replaceAll("[^\n]", "").length();
			if (m.group(1) == null)
			{
				depth += m.group().equals("{") ? 1 : -1;
				if (depth < 0)
				{
					return where + "line " + line + ": unexpected '}'";
				}
			}
			else if (depth == 0 && m.group(1).equals("package"))
			{
				pkg = m.group(2);
			}
			else if (depth == 0)
			{
				String fq = qualify(pkg, m.group(2));
				String kind = m.group(1).equals("event") ? "event type" : "monitor";
				if (m.group(2).contains(".") || monitors.contains(fq) || eventTypes.contains(fq) || exists(fq))
				{
					return where + "line " + line + ": " + kind + " " + fq + " already exists";
				}
				(kind.equals("monitor") ? monitors : eventTypes).add(fq);
			}
		}
		if (depth != 0)
		{
			return where + "missing '}' at end of file";
		}
		synchronized (injections)
		{
			for (String fq : monitors)
			{
				if (exists(fq))
				{
					return where + "monitor " + fq + " already exists";
				}
			}
			injections.add(new Injection(fileName, pkg, monitors, eventTypes, source, false));
		}
		return null;
	}

	/** The code with comments (and string literals, if strings) replaced by spaces, lines kept. */
	static String blank(String s, boolean strings)
	{
		StringBuilder b = new StringBuilder(s);
		int i = 0;
		while (i < b.length())
		{
			char c = b.charAt(i);
			int end = -1;
			if (c == '/' && i + 1 < b.length() && b.charAt(i + 1) == '/')
			{
				end = s.indexOf('\n', i);
			}
			else if (c == '/' && i + 1 < b.length() && b.charAt(i + 1) == '*')
			{
				end = s.indexOf("*/", i + 2);
				end = end < 0 ? -1 : end + 2;
			}
			else if (c == '"')
			{
				end = i + 1;
				while (end < s.length() && s.charAt(end) != '"')
				{
					end += s.charAt(end) == '\\' ? 2 : 1;
				}
				end++;
				if (!strings)
				{
					i = Math.min(end, b.length());
					continue;
				}
			}
			else
			{
				i++;
				continue;
			}
			end = end < 0 || end > b.length() ? b.length() : end;
			for (int j = i; j < end; j++)
			{
				if (b.charAt(j) != '\n')
				{
					b.setCharAt(j, ' ');
				}
			}
			i = end;
		}
		return b.toString();
	}

	private boolean exists(String fq)
	{
		synchronized (injections)
		{
			for (Injection i : injections)
			{
				if (i.monitors.contains(fq) || i.eventTypes.contains(fq))
				{
					return true;
				}
			}
		}
		return builtinMonitors.contains(fq) || builtinEventTypes.contains(fq);
	}

	private Injection findJar(String name)
	{
		for (Injection i : injections)
		{
			if (i.jar && i.fileName.equals(name))
			{
				return i;
			}
		}
		return null;
	}

	/**
	 * Deletes the monitors, event types and Java applications whose names match the name (a regular
	 * expression, matched against the fully qualified name). An event type that a remaining
	 * monitor's script mentions is in use: only a forced delete removes it, with those monitors.
	 */
	String delete(String name, boolean force)
	{
		Pattern pattern = pattern(name);
		synchronized (injections)
		{
			List<String> monitors = new ArrayList<String>();
			List<String> eventTypes = new ArrayList<String>();
			List<Injection> jars = new ArrayList<Injection>();
			for (Injection i : injections)
			{
				if (i.jar && pattern.matcher(i.fileName).matches())
				{
					jars.add(i);
				}
				for (String m : i.monitors)
				{
					if (pattern.matcher(m).matches())
					{
						monitors.add(m);
					}
				}
				for (String e : i.eventTypes)
				{
					if (pattern.matcher(e).matches())
					{
						eventTypes.add(e);
					}
				}
			}
			if (monitors.isEmpty() && eventTypes.isEmpty() && jars.isEmpty())
			{
				return "Cannot delete " + name + ": no such monitor, event type or Java application";
			}
			for (String type : eventTypes)
			{
				Pattern use = Pattern.compile("\\b" + Pattern.quote(type.substring(type.lastIndexOf('.') + 1)) + "\\b");
				List<String> users = new ArrayList<String>();
				for (Injection j : injections)
				{
					if (use.matcher(blank(j.source, true)).find())
					{
						users.addAll(j.monitors);
					}
				}
				users.removeAll(monitors);
				if (!users.isEmpty() && !force)
				{
					return "Cannot delete event type " + type + ": it is in use by " + String.join(", ", users);
				}
				monitors.addAll(users);
			}
			injections.removeAll(jars);
			for (Injection i : new ArrayList<Injection>(injections))
			{
				i.monitors.removeAll(monitors);
				i.eventTypes.removeAll(eventTypes);
				prune(i);
			}
		}
		return null;
	}

	/** A name as a regular expression, or literally when it is not a valid one. */
	private static Pattern pattern(String name)
	{
		try
		{
			return Pattern.compile(name);
		}
		catch (java.util.regex.PatternSyntaxException e)
		{
			return Pattern.compile(Pattern.quote(name));
		}
	}

	private void prune(Injection i)
	{
		if (!i.jar && i.monitors.isEmpty() && i.eventTypes.isEmpty())
		{
			injections.remove(i);
		}
	}

	String deleteAll()
	{
		synchronized (injections)
		{
			injections.clear();
		}
		return null;
	}

	/** Kills the monitors whose names match (a regular expression): their instances end, so they are no longer loaded. */
	private boolean kill(String name)
	{
		Pattern pattern = pattern(name);
		boolean killed = false;
		synchronized (injections)
		{
			for (Injection i : new ArrayList<Injection>(injections))
			{
				for (String m : new ArrayList<String>(i.monitors))
				{
					if (pattern.matcher(m).matches())
					{
						i.monitors.remove(m);
						killed = true;
					}
				}
				prune(i);
			}
		}
		return killed;
	}

	// ----- receive connections to other engines

	/** Receives the channels from the engine at host:port, on the link there is or a new one. */
	void link(String host, int port, Collection<String> channels, boolean persistent) throws IOException
	{
		EngineLink l;
		synchronized (links)
		{
			l = findLink(host, port);
			if (l == null)
			{
				l = new EngineLink(this, host, port, persistent);
				l.open(channels);
				links.add(l);
				return;
			}
			l.persistent |= persistent;
		}
		l.addChannels(channels);
	}

	void linkClosed(EngineLink l)
	{
		links.remove(l);
	}

	private EngineLink findLink(String host, int port)
	{
		for (EngineLink l : links)
		{
			if (l.port == port && !l.isClosed() && sameHost(l.host, host))
			{
				return l;
			}
		}
		return null;
	}

	private static boolean sameHost(String a, String b)
	{
		try
		{
			return a.equalsIgnoreCase(b) || InetAddress.getByName(a).equals(InetAddress.getByName(b))
				|| (InetAddress.getByName(a).isLoopbackAddress() && InetAddress.getByName(b).isLoopbackAddress());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * A request of the generic component interface: addReceiveConnection / removeReceiveConnection
	 * HOST [disconnectSlow] PORT CHANNEL..., setReceiveConnections with one HOST PORT CHANNEL... per
	 * line, logDirectly TEXT.
	 * @return "" on success, else the error text
	 */
	String componentRequest(String request)
	{
		String[] lines = request.trim().split("\n");
		String[] first = lines[0].trim().split("\\s+", 2);
		String command = first[0];
		try
		{
			if (command.equals("logDirectly"))
			{
				log(first.length > 1 ? first[1] : "");
				return "";
			}
			if (command.equals("addReceiveConnection") || command.equals("removeReceiveConnection"))
			{
				List<String> t = new ArrayList<String>(Arrays.asList(first.length > 1 ? first[1].split(" ") : new String[0]));
				t.remove("disconnectSlow");
				if (t.size() < 2)
				{
					return command + ": expected host port channels";
				}
				String host = t.get(0);
				int port = Integer.parseInt(t.get(1));
				List<String> channels = unescape(t.subList(2, t.size()));
				if (command.startsWith("add"))
				{
					link(host, port, channels, true);
					return "";
				}
				EngineLink l = findLink(host, port);
				if (l == null)
				{
					return "No receive connection to " + host + ":" + port;
				}
				l.removeChannels(channels);
				return "";
			}
			if (command.equals("setReceiveConnections"))
			{
				lines[0] = first.length > 1 ? first[1] : "";
				Map<EngineLink, Boolean> keep = new HashMap<EngineLink, Boolean>();
				for (String line : lines)
				{
					String[] t = line.trim().split(" ");
					if (t.length < 2)
					{
						continue;
					}
					List<String> channels = unescape(Arrays.asList(t).subList(2, t.length));
					EngineLink l = findLink(t[0], Integer.parseInt(t[1]));
					if (l != null)
					{
						Set<String> extra = l.channels();
						extra.removeAll(channels);
						l.addChannels(channels);
						if (!extra.isEmpty())
						{
							l.removeChannels(extra);
						}
					}
					else
					{
						link(t[0], Integer.parseInt(t[1]), channels, true);
					}
					keep.put(findLink(t[0], Integer.parseInt(t[1])), true);
				}
				for (EngineLink l : links)
				{
					if (l.persistent && !keep.containsKey(l))
					{
						l.close();
					}
				}
				return "";
			}
			return "Unknown request: " + command;
		}
		catch (IOException | RuntimeException e)
		{
			return command + " failed: " + e.getMessage();
		}
	}

	/** Channel names as CorrelatorManagement_TCP.escapeChannel writes them. */
	private static List<String> unescape(List<String> escaped)
	{
		List<String> result = new ArrayList<String>();
		for (String c : escaped)
		{
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < c.length(); i++)
			{
				if (c.charAt(i) == '\\' && c.startsWith("\\x20", i))
				{
					b.append(' ');
					i += 3;
				}
				else if (c.charAt(i) == '\\' && i + 1 < c.length())
				{
					b.append(c.charAt(i + 1) == 'n' ? '\n' : c.charAt(i + 1));
					i++;
				}
				else
				{
					b.append(c.charAt(i));
				}
			}
			result.add(b.toString());
		}
		return result;
	}

	// ----- HTTP

	private void http(Socket s, java.io.InputStream in, String method) throws IOException
	{
		String target = readUntil(in, '\n', Integer.MAX_VALUE).split(" ")[0];
		int length = 0;
		String header;
		while (!(header = readUntil(in, '\n', Integer.MAX_VALUE)).isEmpty())
		{
			if (header.toLowerCase().startsWith("content-length:"))
			{
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		byte[] body = new byte[length];
		for (int n = 0; n < length;)
		{
			int r = in.read(body, n, length - n);
			if (r < 0)
			{
				throw new IOException("Request body cut short");
			}
			n += r;
		}
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (target.contains("?"))
		{
			for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
			{
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		HttpReply reply;
		try
		{
			reply = answer(method, path, query, body);
			for (int i = 0; reply == null && i < routes.size(); i++)
			{
				reply = routes.get(i).handle(method, path, query, body);
			}
			if (reply == null)
			{
				reply = HttpReply.status(404, "No such path: " + path);
			}
		}
		catch (Exception e)
		{
			reply = HttpReply.status(500, e.toString());
		}
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 " + reply.status + (reply.status < 300 ? " OK" : " Error") + "\r\nContent-Type: " + reply.contentType
			+ "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(reply.body);
		out.flush();
	}

	/** The paths the core answers: /correlator/ping, status, info, killMonitor and /component/... */
	private HttpReply answer(String method, String path, Map<String, String> query, byte[] body) throws Exception
	{
		switch (method + " " + path)
		{
			case "GET /correlator/ping":
			case "GET /component/ping":
				return HttpReply.xml(HttpReply.map("ping", "ok"));
			case "GET /component/type":
				return HttpReply.xml(HttpReply.map("type", "correlator"));
			case "GET /component/info":
				return HttpReply.xml(HttpReply.map("info", "argv".equals(query.get("name")) ? Arrays.asList(argv) : new ArrayList<String>()));
			case "PUT /component/request":
				return HttpReply.status(200, componentRequest(new String(body, StandardCharsets.UTF_8)));
			case "GET /correlator/status":
				return HttpReply.xml(status());
			case "GET /correlator/info":
				return HttpReply.xml(info());
			case "PUT /correlator/killMonitor":
				String name = HttpReply.requestProperties(body).get("name");
				return kill(name) ? HttpReply.xml(HttpReply.map("name", name)) : HttpReply.status(404, "No monitor named " + name);
			default:
				return null;
		}
	}

	private Map<String, Object> status()
	{
		// Most figures here are fixed (no queued input, no listeners, no unacked output, one
		// context), and numProcessed only repeats numReceived; a correlator that runs
		// monitorscript reports its live counts for these.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		int monitors = names(true).size();
		m.put("uptime", System.currentTimeMillis() - startTime);
		m.put("numContexts", 1);
		m.put("numMonitors", monitors);
		m.put("numProcesses", monitors);
		m.put("numJavaApplications", jars().size());
		m.put("numListeners", 0);
		m.put("numSubListeners", 0);
		m.put("numEventTypes", names(false).size());
		m.put("numQueuedInput", 0);
		m.put("numReceived", received.get());
		m.put("numProcessed", received.get());
		m.put("numQueuedFastTrack", 0);
		m.put("numFastTracked", 0);
		m.put("numConsumers", receivers.size());
		m.put("numOutEventsQueued", 0);
		m.put("numEmits", emitted.get());
		m.put("numOutEventsSent", sent.get());
		m.put("numOutEventsUnAcked", 0);
		m.put("numSnapshots", 0);
		m.put("virtualMemorySize", Runtime.getRuntime().totalMemory() / 1024);
		m.put("numInputQueuedInput", 0);
		m.put("mostBackedUpInputContext", "main");
		m.put("mostBackedUpICQueueSize", 0);
		return m;
	}

	private Map<String, Object> info()
	{
		List<String> monitors = names(true);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("monitors", entries("monitor", monitors, "subMonitors", "1"));
		m.put("javaApplications", entries("javaApplication", jars(), "listeners", "0"));
		m.put("eventTypes", entries("eventType", names(false), "eventTemplates", "0"));
		m.put("timers", new ArrayList<Object>());
		m.put("contexts", entries("context", Collections.singletonList("main"), "subMonitors", Integer.toString(monitors.size()), "queueSize", "0"));
		m.put("aggregates", new ArrayList<Object>());
		return m;
	}

	/** List items named item, each a map of name, nameSpace and the given properties. */
	private static List<Object> entries(String item, List<String> names, String... props)
	{
		List<Object> list = new ArrayList<Object>();
		for (String fq : names)
		{
			Map<String, String> e = new LinkedHashMap<String, String>();
			e.put("name", fq.substring(fq.lastIndexOf('.') + 1));
			e.put("nameSpace", fq.lastIndexOf('.') < 0 ? "" : fq.substring(0, fq.lastIndexOf('.')));
			for (int i = 0; i + 1 < props.length; i += 2)
			{
				e.put(props[i], props[i + 1]);
			}
			list.add(HttpReply.item(item, e));
		}
		return list;
	}

	/** Built-in and injected monitors (or event types), fully qualified. */
	private List<String> names(boolean monitors)
	{
		List<String> result = new ArrayList<String>(monitors ? builtinMonitors : builtinEventTypes);
		synchronized (injections)
		{
			for (Injection i : injections)
			{
				result.addAll(monitors ? i.monitors : i.eventTypes);
			}
		}
		return result;
	}

	private List<String> jars()
	{
		List<String> result = new ArrayList<String>();
		synchronized (injections)
		{
			for (Injection i : injections)
			{
				if (i.jar)
				{
					result.add(i.fileName);
				}
			}
		}
		return result;
	}

	static String qualify(String pkg, String name)
	{
		return pkg == null || pkg.isEmpty() || name.contains(".") ? name : pkg + "." + name;
	}

	/**
	 * An event of the named type with these field values (Long, Double, Boolean, String, a
	 * collection, a map of strings or an Event), its text written by the event parser's field types.
	 */
	static Event event(String type, Object... values)
	{
		Field[] fields = new Field[values.length];
		for (int i = 0; i < values.length; i++)
		{
			fields[i] = new Field("f" + i, fieldType(values[i]));
		}
		EventType eventType = new EventType(type, fields);
		Object[] converted = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			converted[i] = eventType.convertField(i, values[i]);
		}
		return new Event(eventType, null, converted);
	}

	private static FieldType fieldType(Object value)
	{
		if (value instanceof Long || value instanceof Integer)
		{
			return IntegerFieldType.TYPE;
		}
		if (value instanceof Double)
		{
			return FloatFieldType.TYPE;
		}
		if (value instanceof Boolean)
		{
			return BooleanFieldType.TYPE;
		}
		if (value instanceof Event)
		{
			return ((Event) value).getEventType();
		}
		if (value instanceof Collection)
		{
			Collection<?> c = (Collection<?>) value;
			return new SequenceFieldType(c.isEmpty() ? StringFieldType.TYPE : fieldType(c.iterator().next()));
		}
		if (value instanceof Map)
		{
			return new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE);
		}
		return StringFieldType.TYPE;
	}
}
