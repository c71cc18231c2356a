/*
 * Drives the debugger client against a StandIn correlator that runs one injected monitor, Counter.
 * On every Tick, Counter sets a local seen to 5, increments count and sets label. setUp starts
 * StandIn, injects the script as counter.mon through EngineManagement and obtains an IDebugger.
 * tick() sends one Tick and flushes it so the handler runs. The tests cover listener
 * notifications, context and monitor listing, breakpoint management, suspension with step and
 * resume, reading stack and member values, and the exception types that refused requests turn
 * into.
 */
package com.raldemex.engine.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.debugger.IDebuggerEventListener.DebuggerEvent;
import com.raldemex.engine.debugger.IRuntimeLocation.SuspensionCause;
import com.raldemex.event.Event;
import com.raldemex.standin.StandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The debugger client (DebuggerFactory and the IDebugger interfaces) against the stand-in correlator,
 * with a small monitor injected through the engine client.
 */
public class DebuggerTest
{
	private static final String SCRIPT = "package test;\n"
		+ "event Tick { integer n; }\n"
		+ "monitor Counter {\n"
		+ "\tinteger count := 0;\n"
		+ "\tstring label := \"ticks\";\n"
		+ "\taction onload() {\n"
		+ "\t\ton all Tick() as t {\n"
		+ "\t\t\tinteger seen := 5;\n"      // line 8
		+ "\t\t\tcount := count + 1;\n"     // line 9
		+ "\t\t\tlabel := \"counted\";\n"   // line 10
		+ "\t\t}\n"
		+ "\t}\n"
		+ "}\n";

	private StandIn standIn;
	private EngineManagement engine;
	private IDebugger debugger;

	@Before
	public void setUp() throws Exception
	{
		// monitor and breakpoint ids of 1000 and above must reach the server ungrouped
		System.setProperty("standin.debugger.firstId", "1234");
		// StandIn is created with 0, and its actual port is read back with getPort() for both
		// clients.
		standIn = new StandIn(0);
		standIn.start();
		engine = EngineManagementFactory.connectToEngine("localhost", standIn.getPort());
		// Breakpoints below refer to the script by the file name given here.
		engine.injectMonitorScript(new MonitorScript(SCRIPT), "counter.mon");
		debugger = DebuggerFactory.getDebugger("localhost", standIn.getPort(), "test");
	}

	@After
	public void tearDown() throws Exception
	{
		// Cleared so the id base does not carry over to other tests in the same JVM.
		System.clearProperty("standin.debugger.firstId");
		// Guarded because setUp may have failed before these were assigned.
		if (debugger != null) debugger.disconnect();
		if (engine != null) engine.disconnect();
		standIn.stop();
	}

	private void tick() throws Exception
	{
		// Flushing sends the event now, so the handler runs while the test waits.
		engine.sendEvents(new Event[] {new Event("test.Tick(1)")});
		engine.flushEvents();
	}

	/**
	 * Returns the value string of the first member with this name, or null when none matches, so a
	 * missing member fails the caller's assertEquals instead of throwing here.
	 */
	private static String value(IMember[] members, String name) throws DebugException
	{
		for (IMember m : members)
		{
			if (m.getName().equals(name)) return m.getValue().getValueString();
		}
		return null;
	}

	@Test
	public void enableBreakAndDisableTellListeners() throws Exception
	{
		final List<DebuggerEvent> seen = Collections.synchronizedList(new ArrayList<DebuggerEvent>());
		debugger.addDebuggerEventListener(new IDebuggerEventListener()
		{
			public void handleEvent(DebuggerEvent event, IDebugger d)
			{
				seen.add(event);
			}
		});
		assertFalse(debugger.isEnabled());
		debugger.enable();
		assertTrue(debugger.isEnabled());
		debugger.getBreakpointManager().addBreakpoint("counter.mon", 9, true);
		tick();
		// Up to 50 polls of 100 ms, about 5 s, wait for the breakpoint notification; the loop ends
		// quietly either way, and the final assertion shows what was seen.
		for (int i = 0; i < 50 && !seen.contains(DebuggerEvent.SUSPENDED_USER_BREAKPOINT); i++)
		{
			Thread.sleep(100);
		}
		// Disabling while stopped at the breakpoint also leaves the debugger not suspended.
		debugger.disable();
		assertFalse(debugger.isEnabled());
		assertFalse(debugger.isSuspended());
		int enabled = seen.indexOf(DebuggerEvent.ENABLED);
		int hit = seen.indexOf(DebuggerEvent.SUSPENDED_USER_BREAKPOINT);
		// ENABLED must come before the breakpoint hit, and the hit before the last DISABLED; a
		// missing hit gives index -1 and fails.
		assertTrue(seen.toString(), enabled >= 0 && enabled < hit && hit < seen.lastIndexOf(DebuggerEvent.DISABLED));
	}

	@Test
	public void listsContextsAndMonitors() throws Exception
	{
		debugger.enable();
		IContext[] contexts = debugger.getContexts();
		// The script runs in a single context named main.
		assertEquals(1, contexts.length);
		assertEquals("main", contexts[0].getName());
		IMonitor[] monitors = debugger.getContext(contexts[0].getID()).getMonitors();
		assertEquals(1, monitors.length);
		assertEquals("test", monitors[0].getPackage());
		assertEquals("Counter", monitors[0].getType());
	}

	@Test
	public void addsListsAndRemovesBreakpoints() throws Exception
	{
		debugger.enable();
		IBreakpointManager bpm = debugger.getBreakpointManager();
		IBreakpoint[] byFile = bpm.addBreakpoint("counter.mon", 9, false);
		// The first breakpoint id is 1234 because setUp set standin.debugger.firstId.
		assertEquals(1234, byFile[0].getId());
		assertEquals("test.Counter", byFile[0].getLocation().getOwnerName());
		// The same kind of breakpoint can be set by owner type, action and line instead of by
		// file.
		IBreakpoint[] byOwner = bpm.addBreakpoint("test.Counter", "onload", 10, true);
		assertEquals("onload", byOwner[0].getLocation().getActionName());
		assertEquals(2, bpm.getBreakpoints().length);
		bpm.removeBreakpoint(byFile[0]);
		IBreakpoint[] left = bpm.getBreakpoints();
		assertEquals(1, left.length);
		// What remains is the owner-based breakpoint on the label statement.
		assertEquals(10, left[0].getLocation().getLineNumber());
		bpm.setBreakOnError(true);
		assertTrue(bpm.isBreakOnErrorEnabled());
	}

	@Test
	public void suspendsWaitsStepsAndResumes() throws Exception
	{
		debugger.enable();
		IContext main = debugger.getContexts()[0];
		// With no event running, a suspend request stops the context with cause REQUEST, and
		// waitForSuspension returns the location.
		main.suspend();
		assertEquals(SuspensionCause.REQUEST, main.waitForSuspension(1000).getCause());
		assertTrue(debugger.isSuspended());
		main.resume();
		assertFalse(debugger.isSuspended());

		// This breaks on the count statement, and tick() then runs the handler into it.
		debugger.getBreakpointManager().addBreakpoint("counter.mon", 9, false);
		tick();
		IRuntimeLocation at = main.waitForSuspension(5000);
		assertEquals(SuspensionCause.BREAKPOINT, at.getCause());
		assertEquals(9, at.getLineNumber());
		assertEquals("Counter", at.getMonitor().getType());
		// Stepping over from the count statement stops on the next statement, label, with cause
		// STEP.
		main.stepOver();
		at = main.waitForSuspension(1000);
		assertEquals(SuspensionCause.STEP, at.getCause());
		assertEquals(10, at.getLineNumber());
		main.resume();
		// After resume nothing suspends again, so even a short wait must throw DebugException.
		try
		{
			main.waitForSuspension(200);
			fail("a running correlator should time out the wait");
		}
		catch (DebugException expected)
		{
		}
	}

	@Test
	public void readsStackLocalsAndMemberValues() throws Exception
	{
		debugger.enable();
		// Breaking on the label statement means seen and count are already set, with seen 5 and
		// count 1 after the first Tick, while label still holds its initial "ticks".
		debugger.getBreakpointManager().addBreakpoint("counter.mon", 10, false);
		tick();
		IContext main = debugger.waitForSuspension(5000).getContext();
		IStackFrame frame = main.getTopStackFrame();
		assertEquals(10, frame.getLineNumber());
		assertEquals("onload", frame.getActionName());
		assertEquals("counter.mon", frame.getFileName());
		IMember[] locals = frame.getMembers();
		assertEquals("5", value(locals, "seen"));
		// The handler's event variable t appears among the locals, and its value is the event
		// text.
		assertEquals("test.Tick(1)", value(locals, "t"));
		// Monitor members are read through the context's monitors, not through the stack frame.
		IMember[] members = debugger.getContext(main.getID()).getMonitors()[0].getMembers();
		assertEquals("1", value(members, "count"));
		assertEquals("ticks", value(members, "label"));
	}

	@Test
	public void refusedRequestsBecomeTheMappedExceptions() throws Exception
	{
		// Before enable() the debugger refuses to list contexts.
		try
		{
			debugger.getContexts();
			fail("contexts while debugging is off");
		}
		catch (TargetRequestFailedException expected) // 503
		{
		}
		debugger.enable();
		try
		{
			debugger.getBreakpointManager().addBreakpoint("counter.mon", 2, false);
			fail("breakpoint on a line without code");
		}
		catch (InvalidConfigurationException expected) // 422
		{
		}
		try
		{
			// No context is suspended, so there is no stack to read.
			debugger.getContexts()[0].getStackFrames();
			fail("stack of a running context");
		}
		catch (DebugException expected) // 409
		{
			// Checks the exact class so that no subtype, such as the two mapped above, is
			// accepted.
			assertEquals(DebugException.class, expected.getClass());
		}
	}
}
