/*
 * Exercises DashboardEventService end to end against an in-process StandIn correlator, with the
 * responder monitor of EventServiceTest started on channel "client". setUp wires the service with
 * the acknowledgement field messageId, Response as the acknowledgement type, Request as the deep
 * ping, a listener that collects Tick n values and a missed-acknowledgement listener. It then
 * records every property change and waits for shallow, then deep, connection. Each test reads
 * those queues and the change list to check delivery by channel, request/response matching,
 * timeouts and reconnection.
 */
package com.raldemex.engine.beans.eventservice;

import static com.raldemex.services.event.EventServiceTest.REQUEST;
import static com.raldemex.services.event.EventServiceTest.RESPONSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.services.event.EventServiceTest;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.standin.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DashboardEventService against the stand-in: control channel "client" (where the monitor of
 * EventServiceTest answers), data channel "data", acknowledgement field messageId, and a deep ping
 * with test.Request.
 */
public class DashboardEventServiceTest
{
	/**
	 * Tick carries one integer n, which the listener reads back as a Long, so the expected values
	 * are 1L and 3L.
	 */
	static final EventType TICK = new EventType("test.Tick", new Field[] { new Field("n", IntegerFieldType.TYPE) });

	private StandIn standIn;
	private EngineClientBean monitor;
	private DashboardEventService service;
	/**
	 * Synchronized because property change events arrive on service threads while the test thread
	 * polls and clears the list.
	 */
	private final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * got collects Tick n values from the web event listener; missed collects the text of
	 * responses that matched no pending request.
	 */
	private final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<Object> missed = new LinkedBlockingQueue<Object>();

	@Before
	public void setUp() throws Exception
	{
		standIn = new StandIn(0);
		standIn.start();
		monitor = EventServiceTest.startMonitor(standIn, "client");
		// The monitor answers on the control channel "client", and data delivery is checked on the
		// separate channel "data".
		service = new DashboardEventService("client", "data", standIn.getPort(), "localhost", 3000, true, true, 2000);
		service.setAcknowledgementParameter("messageId");
		service.defineEventType(RESPONSE);
		service.defineEventType(TICK);
		// Asserted so that a refused registration fails setUp instead of some later test.
		assertTrue(service.registerAcknowledgementEvent(RESPONSE));
		// Request doubles as the deep ping, so deep connection depends on the monitor on "client"
		// answering it.
		assertTrue(service.registerPingEvent(REQUEST, 200));
		service.registerWebEventListener(TICK, new EventListenerAdapter()
		{
			@Override
			public void handleEvent(Event e)
			{
				got.add(e.getField("n"));
			}
		});
		service.registerMissedAcknowledgementsListener(new EventListenerAdapter()
		{
			@Override
			public void handleEvent(Event e)
			{
				missed.add(e.getField("text"));
			}
		});
		// Added before start() so that the first connection changes are recorded.
		service.addPropertyChangeListener(evt -> changes.add(evt.getPropertyName() + "=" + evt.getNewValue()));
		service.start();
		// Shallow must be reported before deep, and nothing else may come in between.
		awaitChanges("shallowConnected=true", "deepConnected=true");
	}

	@After
	public void tearDown() throws Exception
	{
		service.shutdown();
		monitor.disconnect();
		standIn.stop();
	}

	private void awaitChanges(String... expected) throws InterruptedException
	{
		// Polls every 50 ms for up to 20 s until at least as many changes as expected have
		// arrived, then requires an exact, ordered match. An extra or reordered change fails, and
		// so does a timeout, which compares against whatever was seen. Clearing afterwards lets
		// the next call start from nothing.
		long end = System.currentTimeMillis() + 20000;
		while (changes.size() < expected.length && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(expected), changes);
		changes.clear();
	}

	@Test
	public void controlAndDataConsumersDeliverEvents() throws Exception
	{
		// Three ticks go out on three channels; "other" has no consumer, so only n 1 (control) and
		// n 3 (data) should arrive.
		standIn.emit("test.Tick(1)", "client");
		standIn.emit("test.Tick(2)", "other");
		standIn.emit("test.Tick(3)", "data");
		List<Object> ns = new ArrayList<Object>();
		ns.add(got.poll(10, TimeUnit.SECONDS));
		ns.add(got.poll(10, TimeUnit.SECONDS));
		// The two consumers deliver independently, so arrival order is not fixed; sorting by text
		// gives [1, 3].
		Collections.sort(ns, (a, b) -> a.toString().compareTo(b.toString()));
		assertEquals(Arrays.asList(1L, 3L), ns);
		// The extra short wait shows that the tick on "other" is never delivered.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void requestIsAnsweredThroughTheAcknowledgementField() throws Exception
	{
		Event request = new Event(REQUEST);
		request.setField("text", "one");
		// After the call the request and the reply carry the same messageId, which is how the
		// reply was matched to this request.
		IResponseWrapper reply = service.requestResponse(request, 10000);
		assertEquals("re one", reply.getEvent().getField("text"));
		assertEquals(request.getField("messageId"), reply.getEvent().getField("messageId"));
		reply.releaseLock();

		// A Response with an id that no request used is passed to the missed-acknowledgement
		// listener.
		standIn.emit("test.Response(999999,\"stray\")", "client");
		assertEquals("stray", missed.poll(10, TimeUnit.SECONDS));
		// With text "ignore" no reply is expected, so the 300 ms wait must end in
		// ResponseTimeoutException.
		request.setField("text", "ignore");
		try
		{
			service.requestResponse(request, 300);
			fail("no timeout");
		}
		catch (ResponseTimeoutException expected)
		{
		}
		try
		{
			// Tick has no messageId field, so it cannot be correlated and is refused.
			service.requestResponse(new Event(TICK), 300);
			fail("no acknowledgement field");
		}
		catch (AcknowledgementParameterNotFoundException expected)
		{
		}
	}

	@Test
	public void reconnectsAfterADisconnect() throws Exception
	{
		// The port is kept so that the new StandIn listens where the service reconnects; the
		// responder monitor has to be started again on it.
		int port = standIn.getPort();
		standIn.stop();
		// On loss the order is reversed: deep goes false before shallow.
		awaitChanges("deepConnected=false", "shallowConnected=false");
		standIn = new StandIn(port);
		standIn.start();
		monitor = EventServiceTest.startMonitor(standIn, "client");
		awaitChanges("shallowConnected=true", "deepConnected=true");

		service.shutdown();
		assertTrue(service.isShutdown());
		// After shutdown a request returns null instead of throwing or waiting.
		assertNull(service.requestResponse(new Event(REQUEST), 300));
	}
}
