/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import com.raldemex.event.parser.EventParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.raldemex.standin.HttpReply.item;
import static com.raldemex.standin.HttpReply.map;
import static com.raldemex.standin.HttpReply.xml;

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
		String type = EventParser.getTypeName(eventText);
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
		if (path.equals("/correlator/debug/progress/wait"))
		{
			String t = HttpReply.requestProperties(body).get("timeout");
			return waitForSuspension(t == null ? MAX_WAIT_MS : Math.min(Long.parseLong(t.trim()), MAX_WAIT_MS));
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
			if (method.equals("GET")) return xml(map("debug", enabled));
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
		}
		if (path.equals("/correlator/debug/progress"))
		{
			return xml(map("progress", Collections.singletonList(item("contextprogress", map("contextid", MAIN_ID, "context", MAIN, "paused", paused)))));
		}
		if (path.startsWith("/correlator/code/map/"))
		{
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
			return contexts(path.substring("/correlator/contexts".length()));
		}
		return notFound(path);
	}

	private HttpReply progress(String method, String what)
	{
		if (what.startsWith("stack/id:") || what.startsWith("locals/id:"))
		{
			boolean stack = what.startsWith("stack/");
			String[] parts = what.substring(what.indexOf(':') + 1).split(";", -1);
			if (Integer.parseInt(parts[0]) != MAIN_ID)
			{
				return notFound("context " + parts[0]);
			}
			if (!paused)
			{
				return HttpReply.status(409, "Context " + MAIN + " is not suspended");
			}
			List<Object> items = new ArrayList<Object>();
			if (stack)
			{
				if (current != null)
				{
					Instance inst = current.instance;
					items.add(item("monitor", inst.def.qualifiedName));
					items.add(item("mthreadid", inst.id));
					items.add(item("stackframe", map("owner", inst.def.qualifiedName, "type", "monitor", "action", current.listener.action,
						"filename", inst.script.injection.fileName, "filehash", inst.script.hash, "lineno", line())));
				}
				return xml(map("stack", items));
			}
			if (current == null || Integer.parseInt(parts[1]) != 0)
			{
				return notFound("stack frame " + parts[1]);
			}
			for (Map.Entry<String, String[]> e : current.locals.entrySet())
			{
				items.add(item("variable", map("name", e.getKey(), "type", e.getValue()[0], "value", e.getValue()[1])));
			}
			return xml(map("locals", items));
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
					return HttpReply.status(204, null);
				}
				wait(left);
			}
			Map<String, Object> progress = map("reason", reason, "contextid", MAIN_ID, "context", MAIN);
			if (current != null)
			{
				Instance inst = current.instance;
				progress.putAll(map("instance", inst.id, "monitor", inst.def.qualifiedName, "owner", inst.def.qualifiedName,
					"action", current.listener.action, "filename", inst.script.injection.fileName, "line", line()));
			}
			else if (!reason.equals("request"))
			{
				// nothing runs where it stopped any more (the monitor died): report the request form
				progress.put("reason", "request");
			}
			return xml(map("contextprogress", progress));
		}
	}

	private HttpReply breakpoint(String method, String rest, byte[] body) throws Exception
	{
		if (rest.isEmpty())
		{
			List<Object> items = new ArrayList<Object>();
			for (Breakpoint b : breakpoints.values())
			{
				items.add(item("filebreakpoint", describe(b)));
			}
			return xml(map("breakpoints", items));
		}
		if (rest.equals("/errors"))
		{
			if (method.equals("GET")) return xml(map("breakonerrors", breakOnErrors));
			breakOnErrors = method.equals("PUT");
			return ok();
		}
		if (rest.equals("/location"))
		{
			Map<String, String> doc = HttpReply.requestProperties(body);
			Breakpoint b = locate(doc);
			if (b == null)
			{
				return HttpReply.status(422, "No code at breakpoint location " + doc);
			}
			Breakpoint existing = breakpointAt(b.script, b.line);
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
			return xml(map("ids", Collections.singletonList(item("id", existing.id))));
		}
		if (rest.startsWith("/location/"))
		{
			String id = rest.substring("/location/".length());
			Breakpoint b = breakpoints.get(Integer.valueOf(id));
			if (b == null) return notFound("breakpoint " + id);
			if (method.equals("GET")) return xml(map("filebreakpoint", describe(b)));
			breakpoints.remove(b.id);
			return ok();
		}
		return notFound("breakpoint" + rest);
	}

	/** The breakpoint a location document asks for (without an id); null when it names no code. */
	private Breakpoint locate(Map<String, String> doc)
	{
		String line = doc.get("line");
		if (line == null || !line.trim().matches("\\d{1,9}"))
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

	private static Map<String, Object> describe(Breakpoint b)
	{
		return map("id", b.id, "filename", b.script.injection.fileName, "owner", b.owner, "action", b.action, "line", b.line,
			"breakonce", b.once);
	}

	private HttpReply contexts(String rest)
	{
		if (rest.isEmpty() || rest.equals("/"))
		{
			List<Object> mthreads = new ArrayList<Object>();
			for (Instance inst : instances())
			{
				mthreads.add(item("mthread", map("id", inst.id, "type", inst.def.qualifiedName)));
			}
			return xml(map("contexts", Collections.singletonList(item("context", map("context", MAIN, "contextid", MAIN_ID, "mthreads", mthreads)))));
		}
		// /id:CONTEXT/MTHREAD/ or /id:CONTEXT/MTHREAD/MEMBER
		String[] parts = rest.split("/", -1);
		if (parts.length != 4 || !parts[0].isEmpty() || !parts[1].startsWith("id:"))
		{
			return notFound("contexts" + rest);
		}
		String ctx = parts[1].substring(3);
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
			List<Object> variables = new ArrayList<Object>();
			for (Map.Entry<String, String[]> e : inst.members.entrySet())
			{
				variables.add(item("variable", map("name", e.getKey(), "type", e.getValue()[0])));
			}
			return xml(map("mthread", variables));
		}
		String[] member = inst.members.get(parts[3]);
		if (member == null)
		{
			return notFound("member " + parts[3]);
		}
		return xml(map("name", parts[3], "type", member[0], "value", member[1]));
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
				return xml(map("filename", s.injection.fileName, "filehash", s.hash));
			}
		}
		return notFound(name);
	}

	private static HttpReply ok()
	{
		return xml(map());
	}

	private static HttpReply notFound(String what)
	{
		return HttpReply.status(404, "Not found: " + what);
	}
}
