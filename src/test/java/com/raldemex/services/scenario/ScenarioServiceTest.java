/*
 * Tests scenario discovery, instance creation, edit and delete, with two clients connected to one
 * StandIn. Every service made by connect is recorded in services, so tearDown destroys each one
 * and its event service before stopping the StandIn. await polls a condition every 50 ms and is
 * also used by the GUI test.
 */
package com.raldemex.services.scenario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldemex.standin.StandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The scenario service through ScenarioServiceFactory against the stand-in: discovery, create, edit
 * and delete, as one client does them and a second client sees them.
 */
public class ScenarioServiceTest
{
	private StandIn standIn;
	private final List<IScenarioService> services = new ArrayList<IScenarioService>();

	@Before
	public void setUp() throws Exception
	{
		standIn = new StandIn(0);
		standIn.start();
	}

	@After
	public void tearDown()
	{
		for (IScenarioService s : services)
		{
			s.destroy();
			s.getEventService().destroy();
		}
		standIn.stop();
	}

	/** Waits up to 20 s for the condition. */
	public static void await(String what, Callable<Boolean> condition) throws Exception
	{
		// The deadline is checked before each sleep, so a condition that never turns true fails
		// the test after about 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A connected scenario service whose discovery is complete. */
	private IScenarioService connect() throws Exception
	{
		final IScenarioService s = ScenarioServiceFactory.createScenarioService("localhost", standIn.getPort(), "test", null, null);
		services.add(s);
		// Also waits for Price_Alert's own discovery status, so its parameters and instances are
		// complete before any test reads them.
		await("discovery", () -> s.getDiscoveryStatus() == DiscoveryStatusEnum.COMPLETE
			&& s.getScenarios().size() == 2 && s.getScenarioById("Price_Alert").getDiscoveryStatus() == DiscoveryStatusEnum.COMPLETE);
		return s;
	}

	@Test
	public void discoveryCreateEditDelete() throws Exception
	{
		IScenarioDefinition alert = connect().getScenarioById("Price_Alert");
		assertEquals("Price Alert", alert.getDisplayName());
		assertEquals("[Symbol, Limit, Direction, Quantity, Active]", alert.getInputParameterNames().toString());
		assertEquals("[string, float, enumeration, integer, boolean]", alert.getInputParameterTypes().toString());
		assertEquals("[Last Price, Alerts, Status]", alert.getOutputParameterNames().toString());

		Map<String, Object> values = new HashMap<String, Object>();
		// Symbol is given padded and lower-case and comes back as "XYZ"; Limit and Status are left
		// unset and the test expects 100.0 and "waiting".
		values.put("Symbol", " xyz ");
		values.put("Quantity", 5L);
		IScenarioInstance instance = alert.createInstance("alice", values);
		assertNotNull(instance);
		assertEquals("alice", instance.getOwner());
		assertEquals("XYZ", instance.getValue("Symbol"));
		assertEquals(5L, instance.getValue("Quantity"));
		assertEquals(100.0, instance.getValue("Limit"));
		assertEquals("waiting", instance.getValue("Status"));

		// a second client finds the instance, and sees the first client's edit and delete
		final IScenarioDefinition other = connect().getScenarioById("Price_Alert");
		assertEquals(1, other.getInstances().size());
		final IScenarioInstance seen = other.getInstances().get(0);
		assertEquals("XYZ", seen.getValue("Symbol"));

		// The first client sees the new value at once, while the other client's copy needs await
		// because it updates later.
		assertTrue(instance.setValue("Limit", 250.5));
		assertEquals(250.5, instance.getValue("Limit"));
		await("edit seen", () -> Double.valueOf(250.5).equals(seen.getValue("Limit")));

		assertTrue(instance.delete());
		// The deleting client's instance list is already empty when delete returns, without
		// waiting.
		assertEquals(0, alert.getInstances().size());
		await("delete seen", () -> other.getInstances().isEmpty());
	}
}
