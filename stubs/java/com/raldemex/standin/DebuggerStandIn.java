/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * The debugger of the stand-in (HTTP /correlator/debug/..., /correlator/contexts/...,
 * /correlator/code/map/...). Each injected monitor has one instance in context "main" (id 1), with
 * the members its monitorscript declares (see {@link DebuggerScript}). Each event sent on the default
 * channel runs the listeners that wait for its type, statement by statement: with debugging on, a
 * breakpoint on a statement (or {@code die;} with break on errors) suspends the context there, and
 * events that come in meanwhile wait in a queue. Run, step (into and over: to the next statement),
 * step out (the listener is the outermost frame, so: run on) and stop work on that state; the stack
 * of a suspended context is the listener's frame, its locals those declared so far and the listener's
 * event. Requests other than state, progress, wait and code map are refused with 503 while debugging
 * is off; a bad breakpoint location is refused with 422. Monitor instance and breakpoint ids start at
 * the system property standin.debugger.firstId (default 1).
 */
public final class DebuggerStandIn implements StandInService, HttpRoute
{
	static final int MAIN_ID = 1;
	static final String MAIN = "main";
	/** The longest an unbounded wait for suspension is held before it answers 204. */
	static final long MAX_WAIT_MS = 60000;

	private static final class Script
	{
		StandIn.Injection injection;
		String key;
		DebuggerScript code;
		String hash;
		final List<Instance> instances = new ArrayList<Instance>();
	}

	private static final class Instance
	{
		int id;
		Script script;
		DebuggerScript.MonitorDef def;
		/** name -> {type, value} */
		final Map<String, String[]> members = new LinkedHashMap<String, String[]>();
		final Set<DebuggerScript.Listener> fired = new HashSet<DebuggerScript.Listener>();
		boolean dead;
	}

	/** A listener running for one event. */
	private static final class Activation
	{
		Instance instance;
		DebuggerScript.Listener listener;
		int pc;
		final Map<String, String[]> locals = new LinkedHashMap<String, String[]>();
	}

	private static final class Breakpoint
	{
		int id;
		Script script;
		String owner;
		String action;
		int line;
		boolean once;
	}

	private final StandIn standIn;
	/** By file name and source: unique, as a script that redeclares a name is refused. */
	private final Map<String, Script> scripts = new LinkedHashMap<String, Script>();
	private final Map<Integer, Breakpoint> breakpoints = new LinkedHashMap<Integer, Breakpoint>();
	private final Deque<Activation> queue = new ArrayDeque<Activation>();
	private int nextInstanceId = Integer.getInteger("standin.debugger.firstId", 1);
	private int nextBreakpointId = nextInstanceId;
	private boolean enabled;
	private boolean breakOnErrors;
	private boolean paused;
	private boolean stepPending;
	private String reason;
	private Activation current;

	private DebuggerStandIn(StandIn standIn)
	{
		this.standIn = standIn;
	}

	public static void install(StandIn s)
	{
		DebuggerStandIn d = new DebuggerStandIn(s);
		s.addService(d);
		s.addHttpRoute(d);
	}

	// ---- events ----

	public synchronized boolean onEvent(String eventText, String channel)
	{
		if (channel != null && !channel.isEmpty())
		{
			return false;
		}
		sync();
		int paren = eventText.indexOf('(');
		String type = (paren < 0 ? eventText : eventText.substring(0, paren)).trim();
		type = type.substring(type.lastIndexOf('.') + 1);
		for (Script script : scripts.values())
		{
			for (Instance inst : script.instances)
			{
				for (DebuggerScript.Listener l : inst.def.listeners)
				{
					if (inst.dead || !l.eventType.equals(type) || inst.fired.contains(l))
					{
						continue;
					}
					if (!l.all)
					{
						inst.fired.add(l);
					}
					Activation a = new Activation();
					a.instance = inst;
					a.listener = l;
					if (l.asName != null)
					{
						a.locals.put(l.asName, new String[] {type, eventText});
					}
					queue.add(a);
				}
			}
		}
		if (!paused)
		{
			runQueue(false);
		}
		return false;
	}

	/** Brings the scripts in line with what is injected now. */
	private void sync()
	{
		List<StandIn.Injection> now = standIn.getInjections();
		Set<String> present = new HashSet<String>();
		for (StandIn.Injection inj : now)
		{
			String key = inj.fileName + "\n" + inj.source;
			present.add(key);
			if (inj.jar || scripts.containsKey(key))
			{
				continue;
			}
			Script s = new Script();
			s.injection = inj;
			s.key = key;
			s.code = new DebuggerScript(inj.source, inj.packageName);
			s.hash = Integer.toHexString(inj.source.hashCode());
			for (DebuggerScript.MonitorDef def : s.code.monitors)
			{
				Instance inst = new Instance();
				inst.id = nextInstanceId++;
				inst.script = s;
				inst.def = def;
				for (DebuggerScript.Var v : def.members)
				{
					inst.members.put(v.name, new String[] {v.type, value(v)});
				}
				s.instances.add(inst);
			}
			scripts.put(key, s);
		}
		for (Iterator<Map.Entry<String, Script>> it = scripts.entrySet().iterator(); it.hasNext();)
		{
			Script s = it.next().getValue();
			if (!present.contains(s.key))
			{
				it.remove();
				for (Iterator<Breakpoint> b = breakpoints.values().iterator(); b.hasNext();)
				{
					if (b.next().script == s) b.remove();
				}
				for (Instance inst : s.instances)
				{
					kill(inst);
				}
			}
		}
	}

	private static String value(DebuggerScript.Var v)
	{
		return v.init != null ? v.init : DebuggerScript.defaultValue(v.type);
	}

	private void kill(Instance inst)
	{
		inst.dead = true;
		for (Iterator<Activation> it = queue.iterator(); it.hasNext();)
		{
			if (it.next().instance == inst) it.remove();
		}
		if (current != null && current.instance == inst)
		{
			current = null;
		}
	}

	/**
	 * Runs the current listener and the queued ones until one suspends or none is left.
	 * @param resuming true to run the current statement without stopping at it again
	 */
	private void runQueue(boolean resuming)
	{
		while (true)
		{
			if (current == null)
			{
				current = queue.poll();
				if (current == null)
				{
					return;
				}
				current.pc = 0;
				resuming = false;
				if (stepPending && !current.listener.statements.isEmpty())
				{
					stepPending = false;
					suspend("step");
					return;
				}
			}
			List<Integer> lines = current.listener.statements;
			while (current != null && current.pc < lines.size())
			{
				int ln = lines.get(current.pc);
				if (enabled && !resuming)
				{
					Breakpoint bp = breakpointAt(current.instance.script, ln);
					if (bp != null)
					{
						if (bp.once) breakpoints.remove(bp.id);
						suspend("breakpoint");
						return;
					}
					if (breakOnErrors && current.instance.script.code.isDie(ln))
					{
						suspend("error");
						return;
					}
				}
				resuming = false;
				execute(ln);
			}
			current = null;
		}
	}

	/** Runs the current statement and moves on to the next. */
	private void execute(int ln)
	{
		Activation a = current;
		DebuggerScript code = a.instance.script.code;
		if (code.isDie(ln))
		{
			kill(a.instance);
			return;
		}
		a.pc++;
		for (DebuggerScript.Var v : a.listener.locals)
		{
			if (v.line == ln)
			{
				a.locals.put(v.name, new String[] {v.type, value(v)});
				return;
			}
		}
		for (Map<String, String[]> vars : java.util.Arrays.<Map<String, String[]>>asList(a.locals, a.instance.members))
		{
			for (Map.Entry<String, String[]> e : vars.entrySet())
			{
				String[] set = code.assignment(ln, e.getValue()[1]);
				if (set != null && set[0].equals(e.getKey()))
				{
					e.getValue()[1] = set[1];
					return;
				}
			}
		}
	}

	private Breakpoint breakpointAt(Script s, int line)
	{
		for (Breakpoint b : breakpoints.values())
		{
			if (b.script == s && b.line == line) return b;
		}
		return null;
	}

	private void suspend(String why)
	{
		paused = true;
		reason = why;
		notifyAll();
	}

	private void resume()
	{
		paused = false;
		reason = null;
		runQueue(true);
	}

	// ---- HTTP ----

	public HttpReply handle(String method, String path, Map<String, String> query, byte[] body) throws Exception
	{
		if (path.startsWith("/correlator/debug/progress/wait"))
		{
			if (!path.equals("/correlator/debug/progress/wait")) return notFound(path);
			// not synchronized as a whole: it waits on this object's monitor
			if (method.equals("GET")) return waitForSuspension(MAX_WAIT_MS);
			if (method.equals("PUT"))
			{
				String t = requestDocument(body).get("timeout");
				return waitForSuspension(t == null ? MAX_WAIT_MS : Math.min(Long.parseLong(t.trim()), MAX_WAIT_MS));
			}
			return notAllowed(method, path);
		}
		if (path.startsWith("/correlator/debug/") || path.startsWith("/correlator/contexts")
			|| path.startsWith("/correlator/code/map/"))
		{
			synchronized (this)
			{
				sync();
				return route(method, path, body);
			}
		}
		return null;
	}

	private HttpReply route(String method, String path, byte[] body) throws Exception
	{
		if (path.equals("/correlator/debug/state"))
		{
			if (method.equals("GET")) return new Doc("raldemex-response").prop("debug", enabled).reply();
			if (method.equals("PUT"))
			{
				enabled = true;
				return ok();
			}
			if (method.equals("DELETE"))
			{
				enabled = false;
				breakOnErrors = false;
				breakpoints.clear();
				stepPending = false;
				if (paused) resume();
				return ok();
			}
			return notAllowed(method, path);
		}
		if (path.equals("/correlator/debug/progress"))
		{
			if (!method.equals("GET")) return notAllowed(method, path);
			return new Doc("raldemex-response").list("progress").map("contextprogress")
				.prop("contextid", MAIN_ID).prop("context", MAIN).prop("paused", paused).end().end().reply();
		}
		if (path.startsWith("/correlator/code/map/"))
		{
			if (!method.equals("GET")) return notAllowed(method, path);
			return codeMap(path.substring("/correlator/code/map/".length()));
		}
		if (!enabled)
		{
			return HttpReply.status(503, "Debugging is not enabled");
		}
		if (path.startsWith("/correlator/debug/progress/"))
		{
			return progress(method, path.substring("/correlator/debug/progress/".length()));
		}
		if (path.startsWith("/correlator/debug/breakpoint"))
		{
			return breakpoint(method, path.substring("/correlator/debug/breakpoint".length()), body);
		}
		if (path.startsWith("/correlator/contexts"))
		{
			if (!method.equals("GET")) return notAllowed(method, path);
			return contexts(path.substring("/correlator/contexts".length()));
		}
		return notFound(path);
	}

	private HttpReply progress(String method, String what)
	{
		if (what.startsWith("stack/id:") || what.startsWith("locals/id:"))
		{
			if (!method.equals("GET")) return notAllowed(method, what);
			boolean stack = what.startsWith("stack/");
			String ids = what.substring(what.indexOf(':') + 1);
			String[] parts = ids.split(";", -1);
			if (!isId(parts[0]) || (stack ? parts.length != 1 : parts.length != 2 || !isId(parts[1])))
			{
				return HttpReply.status(400, "Malformed context or frame id: " + ids);
			}
			if (Integer.parseInt(parts[0]) != MAIN_ID)
			{
				return notFound("context " + parts[0]);
			}
			if (!paused)
			{
				return HttpReply.status(409, "Context " + MAIN + " is not suspended");
			}
			if (stack)
			{
				Doc d = new Doc("raldemex-response").list("stack");
				if (current != null)
				{
					Instance inst = current.instance;
					d.prop("monitor", inst.def.qualifiedName).prop("mthreadid", inst.id).map("stackframe")
						.prop("owner", inst.def.qualifiedName).prop("type", "monitor").prop("action", current.listener.action)
						.prop("filename", inst.script.injection.fileName).prop("filehash", inst.script.hash)
						.prop("lineno", line()).end();
				}
				return d.end().reply();
			}
			if (current == null || Integer.parseInt(parts[1]) != 0)
			{
				return notFound("stack frame " + parts[1]);
			}
			Doc d = new Doc("raldemex-response").list("locals");
			for (Map.Entry<String, String[]> e : current.locals.entrySet())
			{
				d.map("variable").prop("name", e.getKey()).prop("type", e.getValue()[0]).prop("value", e.getValue()[1]).end();
			}
			return d.end().reply();
		}
		if (!method.equals("PUT"))
		{
			return notAllowed(method, what);
		}
		if (what.equals("stop"))
		{
			if (!paused) suspend("request");
			return ok();
		}
		if (what.equals("run") || what.equals("stepout"))
		{
			if (paused) resume();
			return ok();
		}
		if (what.equals("step") || what.equals("stepover"))
		{
			if (!paused)
			{
				return HttpReply.status(409, "Context " + MAIN + " is not suspended");
			}
			paused = false;
			reason = null;
			if (current != null)
			{
				execute(line());
				if (current != null && current.pc < current.listener.statements.size())
				{
					suspend("step");
					return ok();
				}
				current = null;
			}
			stepPending = true;
			runQueue(false);
			return ok();
		}
		return notFound(what);
	}

	private int line()
	{
		return current.listener.statements.get(current.pc);
	}

	private HttpReply waitForSuspension(long timeoutMs) throws InterruptedException
	{
		synchronized (this)
		{
			long deadline = System.currentTimeMillis() + timeoutMs;
			while (!paused)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
				{
					return new HttpReply(204, "text/xml; charset=UTF-8", null);
				}
				wait(left);
			}
			Doc d = new Doc("raldemex-response").map("contextprogress").prop("reason", reason)
				.prop("contextid", MAIN_ID).prop("context", MAIN);
			if (current != null)
			{
				Instance inst = current.instance;
				d.prop("instance", inst.id).prop("monitor", inst.def.qualifiedName).prop("owner", inst.def.qualifiedName)
					.prop("action", current.listener.action).prop("filename", inst.script.injection.fileName)
					.prop("line", line());
			}
			else if (!reason.equals("request"))
			{
				// nothing runs where it stopped any more (the monitor died): report the request form
				d = new Doc("raldemex-response").map("contextprogress").prop("reason", "request")
					.prop("contextid", MAIN_ID).prop("context", MAIN);
			}
			return d.end().reply();
		}
	}

	private HttpReply breakpoint(String method, String rest, byte[] body) throws Exception
	{
		if (rest.isEmpty())
		{
			if (!method.equals("GET")) return notAllowed(method, "breakpoint");
			Doc d = new Doc("raldemex-response").list("breakpoints");
			for (Breakpoint b : breakpoints.values())
			{
				describe(d, b);
			}
			return d.end().reply();
		}
		if (rest.equals("/errors"))
		{
			if (method.equals("GET")) return new Doc("raldemex-response").prop("breakonerrors", breakOnErrors).reply();
			if (method.equals("PUT") || method.equals("DELETE"))
			{
				breakOnErrors = method.equals("PUT");
				return ok();
			}
			return notAllowed(method, "breakpoint/errors");
		}
		if (rest.equals("/location"))
		{
			if (!method.equals("PUT") && !method.equals("DELETE")) return notAllowed(method, "breakpoint/location");
			Map<String, String> doc = requestDocument(body);
			Breakpoint b = locate(doc);
			if (b == null)
			{
				return HttpReply.status(422, "No code at breakpoint location " + doc);
			}
			Breakpoint existing = null;
			for (Breakpoint e : breakpoints.values())
			{
				if (e.script == b.script && e.line == b.line) existing = e;
			}
			if (method.equals("DELETE"))
			{
				if (existing == null) return notFound("breakpoint at " + doc);
				breakpoints.remove(existing.id);
				return ok();
			}
			if (existing == null)
			{
				b.id = nextBreakpointId++;
				breakpoints.put(b.id, b);
				existing = b;
			}
			return new Doc("raldemex-response").list("ids").prop("id", existing.id).end().reply();
		}
		if (rest.startsWith("/location/"))
		{
			String id = rest.substring("/location/".length());
			if (!isId(id)) return HttpReply.status(400, "Malformed breakpoint id: " + id);
			Breakpoint b = breakpoints.get(Integer.valueOf(id));
			if (b == null) return notFound("breakpoint " + id);
			if (method.equals("GET")) return describe(new Doc("raldemex-response"), b).reply();
			if (method.equals("DELETE"))
			{
				breakpoints.remove(b.id);
				return ok();
			}
			return notAllowed(method, "breakpoint/location/" + id);
		}
		return notFound("breakpoint" + rest);
	}

	/** The breakpoint a location document asks for (without an id); null when it names no code. */
	private Breakpoint locate(Map<String, String> doc)
	{
		String line = doc.get("line");
		if (line == null || !isId(line.trim()))
		{
			return null;
		}
		int ln = Integer.parseInt(line.trim());
		String file = doc.get("filename");
		String owner = doc.get("owner");
		for (Script s : scripts.values())
		{
			DebuggerScript.MonitorDef def;
			if (owner != null)
			{
				def = s.code.monitor(owner);
			}
			else
			{
				def = file != null && sameFile(file, s.injection.fileName) ? s.code.monitorAt(ln) : null;
			}
			DebuggerScript.Action action = def == null ? null : s.code.actionAt(def, ln);
			if (action == null || (owner != null && !action.name.equals(doc.get("action"))))
			{
				continue;
			}
			Breakpoint b = new Breakpoint();
			b.script = s;
			b.owner = def.qualifiedName;
			b.action = action.name;
			b.line = ln;
			b.once = Boolean.parseBoolean(doc.get("breakonce"));
			return b;
		}
		return null;
	}

	private static boolean sameFile(String a, String b)
	{
		if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
		a = a.replace('\\', '/');
		b = b.replace('\\', '/');
		return a.equals(b) || a.endsWith("/" + b) || b.endsWith("/" + a);
	}

	private static Doc describe(Doc d, Breakpoint b)
	{
		return d.map("filebreakpoint").prop("id", b.id).prop("filename", b.script.injection.fileName)
			.prop("owner", b.owner).prop("action", b.action).prop("line", b.line).prop("breakonce", b.once).end();
	}

	private HttpReply contexts(String rest)
	{
		if (rest.isEmpty() || rest.equals("/"))
		{
			Doc d = new Doc("raldemex-response").list("contexts").map("context").prop("context", MAIN)
				.prop("contextid", MAIN_ID).list("mthreads");
			for (Instance inst : instances())
			{
				d.map("mthread").prop("id", inst.id).prop("type", inst.def.qualifiedName).end();
			}
			return d.end().end().end().reply();
		}
		// /id:CONTEXT/MTHREAD/ or /id:CONTEXT/MTHREAD/MEMBER
		String[] parts = rest.split("/", -1);
		if (parts.length != 4 || !parts[0].isEmpty() || !parts[1].startsWith("id:"))
		{
			return notFound("contexts" + rest);
		}
		String ctx = parts[1].substring(3);
		if (!isId(ctx) || !isId(parts[2]))
		{
			return HttpReply.status(400, "Malformed context or monitor id: " + rest);
		}
		if (Integer.parseInt(ctx) != MAIN_ID)
		{
			return notFound("context " + ctx);
		}
		Instance inst = null;
		for (Instance i : instances())
		{
			if (i.id == Integer.parseInt(parts[2])) inst = i;
		}
		if (inst == null)
		{
			return notFound("monitor instance " + parts[2]);
		}
		if (parts[3].isEmpty())
		{
			Doc d = new Doc("raldemex-response").list("mthread");
			for (Map.Entry<String, String[]> e : inst.members.entrySet())
			{
				d.map("variable").prop("name", e.getKey()).prop("type", e.getValue()[0]).end();
			}
			return d.end().reply();
		}
		String[] member = inst.members.get(parts[3]);
		if (member == null)
		{
			return notFound("member " + parts[3]);
		}
		return new Doc("raldemex-response").prop("name", parts[3]).prop("type", member[0]).prop("value", member[1]).reply();
	}

	private List<Instance> instances()
	{
		List<Instance> all = new ArrayList<Instance>();
		for (Script s : scripts.values())
		{
			for (Instance inst : s.instances)
			{
				if (!inst.dead) all.add(inst);
			}
		}
		return all;
	}

	private HttpReply codeMap(String name)
	{
		for (Script s : scripts.values())
		{
			if (s.code.monitor(name) != null || s.injection.eventTypes.contains(name))
			{
				return new Doc("raldemex-response").prop("filename", s.injection.fileName).prop("filehash", s.hash).reply();
			}
		}
		return notFound(name);
	}

	private static boolean isId(String s)
	{
		return s.matches("\\d{1,9}");
	}

	private static HttpReply ok()
	{
		return new Doc("raldemex-response").reply();
	}

	private static HttpReply notFound(String what)
	{
		return HttpReply.status(404, "Not found: " + what);
	}

	private static HttpReply notAllowed(String method, String what)
	{
		return HttpReply.status(405, method + " is not allowed on " + what);
	}

	/** The values of a request document, by name. */
	static Map<String, String> requestDocument(byte[] body) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		if (body == null || body.length == 0)
		{
			return values;
		}
		XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(body));
		Deque<String> names = new ArrayDeque<String>();
		StringBuilder text = new StringBuilder();
		while (r.hasNext())
		{
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT)
			{
				String n = r.getAttributeValue(null, "name");
				names.push(n != null ? n : r.getLocalName());
				text.setLength(0);
			}
			else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA)
			{
				text.append(r.getText());
			}
			else if (ev == XMLStreamConstants.END_ELEMENT)
			{
				String n = names.pop();
				if (!values.containsKey(n) && text.length() > 0)
				{
					values.put(n, text.toString());
				}
				text.setLength(0);
			}
		}
		return values;
	}

	/** An XML reply in the form that the client's xml.stax reader takes. */
	private static final class Doc
	{
		private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		private final Deque<String> open = new ArrayDeque<String>();

		Doc(String root)
		{
			map(root);
		}

		Doc map(String name)
		{
			return start("map", name);
		}

		Doc list(String name)
		{
			return start("list", name);
		}

		private Doc start(String tag, String name)
		{
			xml.append('<').append(tag).append(" name=\"").append(escape(name)).append("\">");
			open.push(tag);
			return this;
		}

		Doc prop(String name, Object value)
		{
			if (value == null) return this;
			xml.append("<prop name=\"").append(escape(name)).append("\">").append(escape(String.valueOf(value))).append("</prop>");
			return this;
		}

		Doc end()
		{
			xml.append("</").append(open.pop()).append('>');
			return this;
		}

		HttpReply reply()
		{
			while (!open.isEmpty())
			{
				end();
			}
			return HttpReply.xml(xml.toString());
		}

		private static String escape(String s)
		{
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
