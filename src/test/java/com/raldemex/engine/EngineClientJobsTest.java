/*
 * Exercises the client library's jobs against local StandIn engines. setUp starts one engine and
 * connects one EngineClientBean, and the startEngine and connect helpers record every engine and
 * client so tearDown can release them. Events reaching a consumer are queued by a Collector and
 * compared as "text@channel" strings read with timed polls. State that changes in the background
 * is awaited with waitFor, and errors the server reports are checked by matching part of the
 * EngineException message in expectError.
 */
package com.raldemex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.EngineClientBean;
import com.raldemex.engine.beans.EngineClientFactory;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.standin.StandIn;
import com.raldemex.transport.rpc.ControlConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the client library (EngineClientFactory / EngineClientBean / EngineManagementFactory)
 * against the stand-in correlator.
 */
public class EngineClientJobsTest
{
	/**
	 * One event type t.A and one monitor t.M that listens for every A; the injection tests rely on
	 * these two names. The printed string holds a closing brace, so the script has a brace that
	 * does not end a block.
	 */
	private static final String SCRIPT = "package t;\nevent A { integer n; }\n"
		+ "monitor M { action onload() { on all A() as a { print \"}\"; } } }\n";

	/**
	 * Filled only by startEngine and connect, so tearDown reaches them even when a test fails
	 * partway.
	 */
	private final List<StandIn> engines = new ArrayList<StandIn>();
	private final List<EngineClientBean> clients = new ArrayList<EngineClientBean>();
	private StandIn engine;
	private EngineClientBean client;

	/** Collects the events a consumer's listener gets. */
	static class Collector extends EventListenerAdapter
	{
		/**
		 * Filled on the listener's thread and drained on the test thread; the blocking queue hands
		 * events between the two.
		 */
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

		@Override
		public void handleEvent(Event e)
		{
			events.add(e);
		}

		String next(long millis) throws InterruptedException
		{
			Event e = events.poll(millis, TimeUnit.MILLISECONDS);
			return e == null ? null : e.getText() + "@" + e.getChannel();
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Port 0 is passed here, and tests read the real port back with getPort.
		engine = startEngine(0);
		client = connect(engine);
	}

	@After
	public void tearDown()
	{
		// Clients are disposed first, then engines are stopped.
		for (EngineClientBean c : clients)
		{
			c.dispose();
		}
		for (StandIn e : engines)
		{
			e.stop();
		}
	}

	private StandIn startEngine(int port) throws Exception
	{
		StandIn e = new StandIn(port);
		e.start();
		engines.add(e);
		return e;
	}

	private EngineClientBean connect(StandIn e) throws Exception
	{
		// The client is registered before connectNow, so tearDown disposes it even if connecting
		// throws.
		EngineClientBean c = (EngineClientBean) EngineClientFactory.createEngineClient("localhost", e.getPort(), "jobs test");
		clients.add(c);
		c.connectNow();
		return c;
	}

	private static Collector consume(EngineClientBean c, String name, String... channels) throws Exception
	{
		Collector collector = new Collector();
		c.addConsumer(name, channels).addEventListener(collector);
		return collector;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Checks the condition, asserts the deadline, then sleeps 50 ms, so a condition still
		// false after about 10 s fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void connectPingDisconnectAndReconnectWhenTheEngineIsBack() throws Exception
	{
		// Property events may come from another thread, hence the synchronized list.
		List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
		client.addPropertyChangeListener("beanConnected", evt -> seen.add(evt.getNewValue()));
		// A 100 ms poll lets loss and return be noticed well inside waitFor's 10 s limit.
		client.setConnectionPollingInterval(100);
		assertTrue(client.isBeanConnected());
		client.pingServer();

		int port = engine.getPort();
		engine.stop();
		waitFor(() -> !client.isBeanConnected());
		// Restarting on the same port lets the client reconnect to the host and port it was
		// created with.
		startEngine(port);
		waitFor(() -> client.isBeanConnected());
		// Only notifications from the first false onward are checked; for example [true, false,
		// true] gives [false, true].
		assertEquals(Arrays.asList(false, true), seen.subList(seen.indexOf(false), seen.size()));

		client.disconnect();
		assertFalse(client.isBeanConnected());
	}

	@Test
	public void isConnectedIsFalseOnceTheControlConnectionIsLost() throws Exception
	{
		EngineManagement management = EngineManagementFactory.connectToEngine("localhost", engine.getPort(), "jobs test");
		assertTrue(management.isConnected());
		int port = engine.getPort();
		engine.stop();
		// The management connection is not revived by the restart; once its control connection is
		// lost, isConnected stays false.
		startEngine(port);
		assertFalse(management.isConnected());
		management.disconnect();
	}

	@Test
	public void sendEventsOneByOneAndFromAFile() throws Exception
	{
		Collector all = consume(client, "all");
		File file = File.createTempFile("events", ".evt");
		file.deleteOnExit();
		// The comment line and blank line must be skipped, since exactly two events are expected
		// from this file.
		Files.write(file.toPath(), "# two events\nt.A(2)\n\nt.A(3)\n".getBytes(StandardCharsets.UTF_8));

		client.sendEvents(new Event("t.A(1)"));
		client.sendEventsFromFile(Arrays.asList(file.getPath()), 1);
		// Flushing before reading pushes buffered events to the engine.
		client.flushEvents();
		assertEquals("t.A(1)@", all.next(5000));
		assertEquals("t.A(2)@", all.next(5000));
		assertEquals("t.A(3)@", all.next(5000));
		// Three received: one sent directly plus two from the file.
		assertEquals(3, client.getRemoteStatus().getNumReceived());
	}

	@Test
	public void consumersReceiveTheirChannelsOnly() throws Exception
	{
		Collector one = consume(client, "one", "ch1");
		Collector two = consume(client, "two", "ch2");
		engine.emit("t.A(1)", "ch1");
		engine.emit("t.A(2)", "ch2");
		assertEquals("t.A(1)@ch1", one.next(5000));
		assertEquals("t.A(2)@ch2", two.next(5000));

		// After this, t.A(3) on ch1 has no consumer left. The short 200 ms polls below assert that
		// it never arrives and that ch2 got nothing extra.
		client.removeConsumer("one");
		engine.emit("t.A(3)", "ch1");
		engine.emit("t.A(4)", "ch2");
		assertEquals("t.A(4)@ch2", two.next(5000));
		assertNull(one.next(200));
		assertNull(two.next(200));
	}

	@Test
	public void aChannelChangeLeavesADisabledReceiverDisconnected() throws Exception
	{
		// Receiving is turned off first, so the later channel change must not reconnect the
		// receiver.
		client.setReceiveEnabled(false);
		client.setChannels(new String[] {"ch1"});
		assertFalse(client.isReceiverConnected());
	}

	@Test
	public void injectDeleteAndKillWithTheServersErrorsAsEngineExceptions() throws Exception
	{
		File file = File.createTempFile("script", ".mon");
		file.deleteOnExit();
		Files.write(file.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
		client.injectMonitorScriptFromFile(file.getPath());
		// The first recorded injection, whose monitor and event type names come from SCRIPT.
		StandIn.Injection injected = engine.getInjections().get(0);
		assertEquals(Arrays.asList("t.M"), injected.monitors);
		assertEquals(Arrays.asList("t.A"), injected.eventTypes);
		assertTrue(injected.fileName.endsWith(file.getName()));

		// Redefining t.A, deleting t.A while t.M uses it, deleting an unknown name and killing a
		// monitor twice each raise an EngineException.
		expectError("already exists", () -> client.injectMonitorScript(new MonitorScript("package t; event A {}")));
		expectError("in use", () -> client.deleteName("t.A", false));
		expectError("no such", () -> client.deleteName("t.Nothing", false));
		client.killName("t.M");
		expectError("No monitor", () -> client.killName("t.M"));
		// With t.M killed, t.A is no longer in use, so a plain delete succeeds and no injection
		// remains.
		client.deleteName("t.A", false);
		assertTrue(engine.getInjections().isEmpty());

		client.injectMonitorScript(new MonitorScript(SCRIPT));
		// With the flag set, t.A is deleted while t.M is still loaded, and no injection remains.
		client.deleteName("t.A", true);
		assertTrue(engine.getInjections().isEmpty());

		// A minimal jar with one empty entry, built in memory. Three raw bytes are rejected below.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar))
		{
			out.putNextEntry(new ZipEntry("x.txt"));
		}
		client.injectJavaApplication(jar.toByteArray());
		assertTrue(engine.getInjections().get(0).jar);
		expectError("not a valid jar", () -> client.injectJavaApplication(new byte[] {1, 2, 3}));
		client.injectMonitorScript(new MonitorScript(SCRIPT));
		client.deleteAll();
		assertTrue(engine.getInjections().isEmpty());
	}

	/**
	 * Lets lambdas passed to expectError throw checked exceptions.
	 */
	interface Job
	{
		void run() throws Exception;
	}

	/**
	 * fail raises an AssertionError, which this catch does not take, so a job that does not throw
	 * fails the test. The message is used as assertion text so a mismatch shows what the server
	 * said.
	 */
	private static void expectError(String text, Job job) throws Exception
	{
		try
		{
			job.run();
			fail("no EngineException");
		}
		catch (EngineException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	@Test
	public void engineInfoAndStatusTellWhatWasInjectedAndCounted() throws Exception
	{
		// Baseline taken before injecting, so the count check allows for monitors the engine
		// already has.
		int builtinMonitors = client.getRemoteEngineInfo().getNumMonitors();
		client.injectMonitorScript(new MonitorScript(SCRIPT));
		consume(client, "all");
		client.sendEvents(new Event("t.A(1)"), new Event("t.A(2)"));
		client.flushEvents();
		client.setInspectPollingInterval(100);
		client.setStatusPollingInterval(100);
		client.startInspectPollingThread();
		client.startStatusPollingThread();
		// Both polling threads run at 100 ms. The wait ends once the cached status shows two
		// outgoing events sent and the engine info is filled.
		waitFor(() -> client.getStatus() != null && client.getStatus().getNumOutEventsSent() == 2 && client.getEngineInfo() != null);

		EngineInfo info = client.getEngineInfo();
		assertEquals(builtinMonitors + 1, info.getNumMonitors());
		// The injected monitor and event type are expected last in their arrays.
		assertEquals("t.M", info.getMonitors()[info.getNumMonitors() - 1].getFullyQualifiedName());
		assertEquals("t.A", info.getEventTypes()[info.getNumEventTypes() - 1].getFullyQualifiedName());
		assertEquals("main", info.getContexts()[0].getName());
		EngineStatus status = client.getStatus();
		assertEquals(info.getNumMonitors(), status.getNumMonitors());
		assertEquals(info.getNumEventTypes(), status.getNumEventTypes());
		assertEquals(1, status.getNumConsumers());
		assertEquals(2, status.getNumReceived());
	}

	@Test
	public void attachAndDetachAsConsumerOfAnotherEngine() throws Exception
	{
		// A second engine acting as the source of events.
		StandIn source = startEngine(0);
		EngineClientBean sourceClient = connect(source);
		Collector here = consume(client, "fromSource", "ch1");

		client.attachAsConsumerOfEngine(sourceClient, new String[] {"ch1"});
		source.emit("t.A(1)", "ch1");
		assertEquals("t.A(1)@ch1", here.next(5000));
		client.detachAsConsumerOfEngine(sourceClient, new String[] {"ch1"});
		source.emit("t.A(2)", "ch1");
		assertNull(here.next(300));

		// Same attach and detach as above, by host and port instead of by client.
		client.attachAsConsumerOfEngine("localhost", source.getPort(), new String[] {"ch1"}, true);
		source.emit("t.A(3)", "ch1");
		assertEquals("t.A(3)@ch1", here.next(5000));
		client.detachAsConsumerOfEngine("localhost", source.getPort(), new String[] {"ch1"}, true);
		source.emit("t.A(4)", "ch1");
		assertNull(here.next(300));

		// Captured before stopping, so the lambda gets a fixed port with nothing listening on it.
		int nothingThere = source.getPort();
		source.stop();
		expectError("failed", () -> client.attachAsConsumerOfEngine("localhost", nothingThere, new String[] {"ch1"}, true));
	}

	@Test
	public void sendWithNoEngineFails() throws Exception
	{
		int port = engine.getPort();
		client.disconnect();
		engine.stop();
		// New client made without connectNow on a port whose engine is stopped. expectError("")
		// accepts any EngineException message.
		EngineClientBean c = (EngineClientBean) EngineClientFactory.createEngineClient("localhost", port, "jobs test");
		clients.add(c);
		expectError("", () -> c.sendEvents(new Event("t.A(1)")));
	}

	@Test
	public void clearingThePendingSenderWakesItsWaiterWhileAReceiverWaiterWaitsToo() throws Exception
	{
		ControlConnection con = new ControlConnection("localhost", engine.getPort());
		try
		{
			// Both pending flags are set, so both getRefCounted calls below block.
			con.setReceiverPending(true);
			con.setSenderPending(true);
			Thread receiverWaiter = new Thread(new FutureTask<Object>(() -> con.getRefCountedReceiver("test")));
			receiverWaiter.start();
			// The sender waiter starts only once the receiver waiter is parked, so both wait at
			// the same time.
			waitFor(() -> receiverWaiter.getState() == Thread.State.WAITING);
			FutureTask<MessageSender_Proxy> sender = new FutureTask<MessageSender_Proxy>(() -> con.getRefCountedSender("test"));
			Thread senderWaiter = new Thread(sender);
			senderWaiter.start();
			waitFor(() -> senderWaiter.getState() == Thread.State.WAITING);
			// Clearing only the sender flag must wake the sender waiter, which returns null within
			// 5 s while the receiver stays pending.
			con.setSenderPending(false);
			assertNull(sender.get(5, TimeUnit.SECONDS));
		}
		finally
		{
			// Clears the receiver flag before closing, whether the test passed or failed.
			con.setReceiverPending(false);
			con.close();
		}
	}
}
