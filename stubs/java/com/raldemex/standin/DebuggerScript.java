/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the debugger part of the stand-in reads off an injected monitorscript, line by line: its
 * monitors with their members, actions and listeners ({@code on [all] Type(...) [as t]}), and the
 * statement lines of each listener with the locals they declare. Nothing is compiled or evaluated
 * beyond this: a statement {@code x := literal;} or {@code x := x + n;} sets x, {@code die;} is a
 * runtime error, every other statement runs without effect, and conditions are not tested.
 */
final class DebuggerScript
{
	/** A member or local: its line, type, name and the initial value text (null when not a literal). */
	static final class Var
	{
		int line;
		String type;
		String name;
		String init;
	}

	static final class Action
	{
		String name;
		int line;
		int end;
	}

	static final class Listener
	{
		String eventType;
		boolean all;
		String asName;
		String action;
		final List<Integer> statements = new ArrayList<Integer>();
		final List<Var> locals = new ArrayList<Var>();
	}

	static final class MonitorDef
	{
		String name;
		String qualifiedName;
		int line;
		int end;
		final List<Var> members = new ArrayList<Var>();
		final List<Action> actions = new ArrayList<Action>();
		final List<Listener> listeners = new ArrayList<Listener>();
	}

	private static final Pattern MONITOR = Pattern.compile("^monitor\\s+([A-Za-z_]\\w*)");
	private static final Pattern ACTION = Pattern.compile("^action\\s+([A-Za-z_]\\w*)\\s*\\(");
	private static final Pattern ON = Pattern.compile("^on\\s+(all\\s+)?([A-Za-z_][\\w.]*)\\s*\\(.*?\\)\\s*(?:(?:as\\s+|:\\s*)([A-Za-z_]\\w*))?");
	private static final Pattern DECL = Pattern.compile(
		"^(?:constant\\s+)?([A-Za-z_][\\w.]*(?:\\s*<[^;=]*>)?)\\s+([A-Za-z_]\\w*)\\s*(?::=\\s*(.+?))?\\s*;$");
	private static final Pattern ASSIGN = Pattern.compile("^([A-Za-z_]\\w*)\\s*:=\\s*(.+?)\\s*;$");
	private static final Pattern ADD = Pattern.compile("^([A-Za-z_]\\w*)\\s*([+-])\\s*(\\d+(?:\\.\\d+)?)$");
	private static final Pattern LITERAL = Pattern.compile("^(-?\\d+(\\.\\d*)?([eE][-+]?\\d+)?|true|false|\"(\\\\.|[^\"\\\\])*\"|\\[.*\\]|\\{.*\\})$");
	private static final List<String> NOT_TYPES = java.util.Arrays.asList("return", "send", "route", "emit",
		"enqueue", "print", "log", "die", "spawn", "using", "package", "import", "event", "monitor", "action",
		"on", "if", "else", "while", "for", "from", "retain", "select", "break", "continue");

	final List<MonitorDef> monitors = new ArrayList<MonitorDef>();
	/** The code of each line (index = line number - 1) without comments, trimmed. */
	final String[] code;

	DebuggerScript(String source, String packageName)
	{
		// without comments; masked also without strings, so that their braces do not count
		String[] text = StandIn.blank(source, false).split("\r?\n", -1);
		String[] masked = StandIn.blank(source, true).split("\r?\n", -1);
		code = new String[text.length];
		Deque<Object> blocks = new ArrayDeque<Object>();
		Object pending = null;
		for (int i = 0; i < text.length; i++)
		{
			int ln = i + 1;
			String line = text[i].trim();
			code[i] = line;

			MonitorDef monitor = innermost(blocks, MonitorDef.class);
			Listener listener = innermost(blocks, Listener.class);
			Action action = innermost(blocks, Action.class);
			Matcher m;
			if (monitor == null && (m = MONITOR.matcher(line)).find())
			{
				MonitorDef def = new MonitorDef();
				def.name = m.group(1);
				def.qualifiedName = StandIn.qualify(packageName, def.name);
				def.line = ln;
				monitors.add(def);
				pending = def;
			}
			else if (monitor != null && blocks.peek() == monitor && (m = ACTION.matcher(line)).find())
			{
				Action a = new Action();
				a.name = m.group(1);
				a.line = ln;
				monitor.actions.add(a);
				pending = a;
			}
			else if (monitor != null && action != null && (m = ON.matcher(line)).find())
			{
				Listener l = new Listener();
				l.all = m.group(1) != null;
				l.eventType = m.group(2).substring(m.group(2).lastIndexOf('.') + 1);
				l.asName = m.group(3);
				l.action = action.name;
				monitor.listeners.add(l);
				pending = l;
			}
			else if (monitor != null && (listener != null || blocks.peek() == monitor))
			{
				Var v = declaration(line);
				if (v != null)
				{
					v.line = ln;
					(listener != null ? listener.locals : monitor.members).add(v);
				}
				if (listener != null && !line.replaceAll("[{}]|\\belse\\b", "").trim().isEmpty())
				{
					listener.statements.add(ln);
				}
			}

			for (int j = 0; j < masked[i].length(); j++)
			{
				char c = masked[i].charAt(j);
				if (c == '{')
				{
					blocks.push(pending != null ? pending : "block");
					pending = null;
				}
				else if (c == '}' && !blocks.isEmpty())
				{
					Object b = blocks.pop();
					if (b instanceof MonitorDef) ((MonitorDef) b).end = ln;
					if (b instanceof Action) ((Action) b).end = ln;
				}
			}
		}
	}

	private static <T> T innermost(Deque<Object> blocks, Class<T> kind)
	{
		for (Object b : blocks)
		{
			if (kind.isInstance(b)) return kind.cast(b);
		}
		return null;
	}

	private static Var declaration(String line)
	{
		Matcher m = DECL.matcher(line);
		if (!m.matches() || NOT_TYPES.contains(m.group(1))) return null;
		Var v = new Var();
		v.type = m.group(1).replaceAll("\\s+", "");
		v.name = m.group(2);
		v.init = m.group(3) == null ? null : literal(m.group(3));
		return v;
	}

	/** The value text of a literal, strings without their quotes; null when it is no literal. */
	static String literal(String expr)
	{
		if (!LITERAL.matcher(expr).matches()) return null;
		if (expr.startsWith("\""))
		{
			return expr.substring(1, expr.length() - 1).replaceAll("\\\\(.)", "$1");
		}
		return expr;
	}

	static String defaultValue(String type)
	{
		if (type.equals("integer")) return "0";
		if (type.equals("float") || type.equals("decimal")) return "0.0";
		if (type.equals("boolean")) return "false";
		if (type.startsWith("sequence")) return "[]";
		if (type.startsWith("dictionary")) return "{}";
		return "";
	}

	/**
	 * The effect of running the statement on line ln: {name, new value} for an assignment that the
	 * stand-in can work out from the current value, else null.
	 */
	String[] assignment(int ln, String current)
	{
		Matcher m = ASSIGN.matcher(code[ln - 1]);
		if (!m.matches()) return null;
		String expr = m.group(2);
		String lit = literal(expr);
		if (lit != null) return new String[] {m.group(1), lit};
		Matcher a = ADD.matcher(expr);
		if (a.matches() && a.group(1).equals(m.group(1)) && current != null)
		{
			try
			{
				boolean minus = a.group(2).equals("-");
				if (current.matches("-?\\d+") && !a.group(3).contains("."))
				{
					long n = Long.parseLong(a.group(3));
					return new String[] {m.group(1), Long.toString(Long.parseLong(current) + (minus ? -n : n))};
				}
				double d = Double.parseDouble(a.group(3));
				return new String[] {m.group(1), Double.toString(Double.parseDouble(current) + (minus ? -d : d))};
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	boolean isDie(int ln)
	{
		return code[ln - 1].matches("^die\\b.*");
	}

	/** The monitor with this name, qualified or plain; null when none. */
	MonitorDef monitor(String name)
	{
		for (MonitorDef d : monitors)
		{
			if (d.qualifiedName.equals(name) || d.name.equals(name)) return d;
		}
		return null;
	}

	/** The action of monitor d whose body holds code on line ln; null when none. */
	Action actionAt(MonitorDef d, int ln)
	{
		if (ln < 1 || ln > code.length || code[ln - 1].replaceAll("[{}]|\\belse\\b", "").trim().isEmpty()) return null;
		for (Action a : d.actions)
		{
			if (ln > a.line && ln < a.end) return a;
		}
		return null;
	}

	MonitorDef monitorAt(int ln)
	{
		for (MonitorDef d : monitors)
		{
			if (ln >= d.line && ln <= d.end) return d;
		}
		return null;
	}
}
