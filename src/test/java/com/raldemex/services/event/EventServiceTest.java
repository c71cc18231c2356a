/*
 * Tests the event service's channel listeners, reconnection, channel config, synchronous and
 * asynchronous request/response, and destroy. setUp starts a StandIn, then a monitor client
 * through startMonitor that replies on channel "client", then the service under test with its own
 * "client" channel, waiting until it is connected. tearDown destroys the service unless a test has
 * already done so, then disconnects the monitor and stops the StandIn. A request leaves the
 * service channel, reaches the monitor, and the monitor's response comes back through standIn.emit
 * to the channel, where the test checks that the reply carries the request's messageId.
 */
package com.raldemex.services.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.standin.StandIn;
import com.raldemex.util.CompoundRuntimeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * IEventService against the stand-in, with a second client of the library as the monitor that
 * answers requests (see {@link #startMonitor}).
 */
public class EventServiceTest
{
	/**
	 * REQUEST and RESPONSE have the same two fields, so the monitor can copy messageId and text
	 * from one to the other directly.
	 */
	public static final EventType REQUEST = new EventType("test.Request",
		new Field[] { new Field("messageId", IntegerFieldType.TYPE), new Field("text", StringFieldType.TYPE) });
	public static final EventType RESPONSE = new EventType("test.Response",
		new Field[] { new Field("messageId", IntegerFieldType.TYPE), new Field("text", StringFieldType.TYPE) });
	/**
	 * A single integer field n, read back as a Long by the listener test.
	 */
	static final EventType TICK = new EventType("test.Tick", new Field[] { new Field("n", IntegerFieldType.TYPE) });

	private StandIn standIn;
	private EngineClientBean monitor;
	private IEventService service;
	private IEventServiceChannel channel;

	/**
	 * The monitor: a client receiving on the default channel, where the events clients send arrive.
	 * It answers each test.Request, but those whose text is "ignore", with a test.Response of the same
	 * messageId, which the correlator sends to replyChannel (as a monitor's send-to-channel does).
	 */
	public static EngineClientBean startMonitor(final StandIn standIn, final String replyChannel) throws Exception
	{
		EngineClientBean bean = new EngineClientBean();
		bean.setHost("localhost");
		bean.setPort(standIn.getPort());
		bean.addConsumer("monitor", "").addEventListener(new EventListenerAdapter()
		{
			// The parser only knows REQUEST, which is why the type name is checked before parsing
			// and any other event is skipped.
			final EventParser parser = new EventParser(new EventType[] { REQUEST });

			@Override
			public void handleEvent(Event e)
			{
				if (EventParser.getTypeName(e.getText()).equals(REQUEST.getName()))
				{
					Event request = parser.parse(e.getText());
					Event response = new Event(RESPONSE);
					// Copying messageId is what lets the channel pair this response with the
					// request that caused it.
					response.setField("messageId", request.getField("messageId"));
					response.setField("text", "re " + request.getField("text"));
					// The response is still built for "ignore" but never emitted, so the timeout
					// cases below get no reply at all.
					if (!request.getField("text").equals("ignore"))
					{
						standIn.emit(response.getText(), replyChannel);
					}
				}
			}
		});
		// Waiting until the monitor is connected means it is subscribed before any test sends a
		// request.
		bean.connectNow();
		awaitConnected(bean);
		return bean;
	}

	static boolean connected(IEventService s)
	{
		// Both the bean and every consumer must report connected; either one dropping counts as
		// disconnected.
		return s.getEngineClient().isBeanConnected() && s.getEngineClient().isAllConsumersConnected();
	}

	static void awaitConnected(EngineClientInterface client) throws InterruptedException
	{
		// Polls every 50 ms for at most 20 s; the assertTrue fails the test once the deadline has
		// passed.
		long end = System.currentTimeMillis() + 20000;
		while (!client.isBeanConnected() || !client.isAllConsumersConnected())
		{
			assertTrue("not connected", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		standIn = new StandIn(0);
		standIn.start();
		// The monitor is started before the service and told to reply to "client", the channel the
		// service adds next.
		monitor = startMonitor(standIn, "client");
		service = EventServiceFactory.createEventService("localhost", standIn.getPort(), "client");
		channel = service.addChannel("client", null);
		awaitConnected(service.getEngineClient());
	}

	@After
	public void tearDown() throws Exception
	{
		// destroyDisconnectsTheGivenClient destroys the service itself, and the guard keeps it
		// from being destroyed twice.
		if (!service.isDestroyed())
		{
			service.destroy();
		}
		monitor.disconnect();
		standIn.stop();
	}

	static Event request(String text)
	{
		Event e = new Event(REQUEST);
		e.setField("text", text);
		return e;
	}

	@Test
	public void listenersReceiveTheChannelsEvents() throws Exception
	{
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		channel.addEventListener(new EventListenerAdapter()
		{
			@Override
			public void handleEvent(Event event)
			{
				got.add(event.getField("n"));
			}
		}, TICK);
		// Only the last emit should arrive: test.Other has the wrong type and Tick(2) goes to
		// another channel. The 300 ms poll then checks that nothing else came through.
		standIn.emit("test.Other(1)", "client");
		standIn.emit("test.Tick(2)", "elsewhere");
		standIn.emit("test.Tick(3)", "client");
		assertEquals(3L, got.poll(10, TimeUnit.SECONDS));
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));

		// the connector thread reconnects the channel once the correlator is back
		int port = standIn.getPort();
		// The loop waits until the service has seen the disconnect; otherwise awaitConnected below
		// could pass on the old connection before any reconnect happens.
		standIn.stop();
		long end = System.currentTimeMillis() + 20000;
		while (connected(service))
		{
			assertTrue("still connected", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The new StandIn reuses the old port, so the service can reach it again without being
		// told anything.
		standIn = new StandIn(port);
		standIn.start();
		awaitConnected(service.getEngineClient());
		standIn.emit("test.Tick(4)", "client");
		assertEquals(4L, got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aBlankSoftReferencePrefixIsDroppedFromTheChannelConfig() throws Exception
	{
		Map<String, Object> config = new HashMap<String, Object>();
		// A set holding only a blank prefix; the test expects the key to be removed from the new
		// channel's config.
		config.put("inboundEventQueueSoftReferencePrefixes", new HashSet<String>(Arrays.asList(" ")));
		IEventServiceChannel other = service.addChannel("other", config);
		assertFalse(other.getConfig().containsKey("inboundEventQueueSoftReferencePrefixes"));
	}

	@Test
	public void requestResponseMatchesTheReply() throws Exception
	{
		IResponseWrapper first = channel.requestResponse(request("one"), RESPONSE, 10000);
		assertEquals("re one", first.getEvent().getField("text"));
		// Each response is released before the next request is sent.
		first.releaseLock();
		Event second = request("two");
		IResponseWrapper reply = channel.requestResponse(second, RESPONSE, 10000);
		assertEquals("re two", reply.getEvent().getField("text"));
		// request() never sets messageId itself, so the value compared here is the one the request
		// event holds after requestResponse has returned.
		assertEquals(second.getField("messageId"), reply.getEvent().getField("messageId"));
		reply.releaseLock();

		try
		{
			// With a 300 ms limit and no reply from the monitor, the call has to throw
			// ResponseTimeoutException.
			channel.requestResponse(request("ignore"), RESPONSE, 300);
			fail("no timeout");
		}
		catch (ResponseTimeoutException expected)
		{
		}
	}

	@Test
	public void asyncRequestResponseCallsTheListener() throws Exception
	{
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		// Both outcomes go into one queue, a "request -> response" string or the exception, so the
		// test can poll for either.
		IResponseListener listener = new IResponseListener()
		{
			public void handleResponse(Event request, Event response)
			{
				got.add(request.getField("text") + " -> " + response.getField("text"));
			}

			public void handleException(EventServiceException exception)
			{
				got.add(exception);
			}
		};
		channel.asyncRequestResponse(listener, request("three"), RESPONSE, 10000);
		assertEquals("three -> re three", got.poll(10, TimeUnit.SECONDS));
		channel.asyncRequestResponse(listener, request("ignore"), RESPONSE, 300);
		// In the asynchronous form a timeout reaches handleException instead of being thrown to
		// the caller.
		assertTrue(got.poll(10, TimeUnit.SECONDS) instanceof ResponseTimeoutException);
	}

	@Test
	public void destroyDisconnectsTheGivenClient() throws Exception
	{
		service.destroy();
		// This time the bean is built by the test and handed to the factory, so the test can check
		// afterwards that destroy disconnected it.
		EngineClientBean bean = new EngineClientBean();
		bean.setHost("localhost");
		bean.setPort(standIn.getPort());
		service = EventServiceFactory.createEventService(bean);
		channel = service.addChannel("client", null);
		awaitConnected(bean);
		service.destroy();
		assertTrue(service.isDestroyed());
		assertTrue(channel.isDestroyed());
		assertFalse(bean.isBeanConnected());
		// After destroy, requestResponse is expected to return null rather than throw.
		assertNull(channel.requestResponse(request("late"), RESPONSE, 300));
		try
		{
			service.addChannel("client", null);
			fail("channel added to a destroyed service");
		}
		catch (CompoundRuntimeException expected)
		{
		}
	}
}
