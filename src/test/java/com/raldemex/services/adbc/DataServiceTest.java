/*
 * Runs the database service client against StandIn, whose data source h2-sample offers the
 * database h2:mem:sample with a TRADE table of 36 rows. setUp creates the service through
 * DataServiceFactory and waits until it reports ready. tearDown destroys the service, then its
 * event service, before stopping StandIn. query() builds a Query over every trade, and play() runs
 * an action and waits for the resulting QueryDone, so results are read from listener events rather
 * than return values.
 */
package com.raldemex.services.adbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldemex.services.adbc.internal.eventHelper.CloseDatabase;
import com.raldemex.services.adbc.query.Query;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.services.scenario.ScenarioServiceTest;
import com.raldemex.standin.StandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The database service through DataServiceFactory against the stand-in: data sources, databases and
 * named queries; open and close; a query paused, stepped, resumed and stopped.
 */
public class DataServiceTest
{
	private static final String SERVICE = "h2-sample";
	/**
	 * An empty property map, passed wherever the service takes extra properties.
	 */
	private final Map<String, String> none = new HashMap<String, String>();
	private StandIn standIn;
	private IDataService service;

	@Before
	public void setUp() throws Exception
	{
		standIn = new StandIn(0);
		standIn.start();
		service = DataServiceFactory.createADBCService("localhost", standIn.getPort(), new HashMap<String, Object>(), null);
		// Tests start only after isDataServiceReady() reports true, as polled by
		// ScenarioServiceTest.await.
		ScenarioServiceTest.await("the database service", () -> service.isDataServiceReady());
	}

	@After
	public void tearDown()
	{
		service.destroy();
		service.getEventService().destroy();
		standIn.stop();
	}

	@Test
	public void listsOpensAndCloses() throws Exception
	{
		assertEquals(SERVICE, service.getDataSources()[0].getServiceId());
		assertEquals("h2:mem:sample", service.getDatabases(SERVICE, none)[0].getFullName());
		IADBCNamedQuery[] named = service.getNamedQueries(SERVICE, none);
		assertEquals(2, named.length);
		// The second named query has a parameter whose value is ACME.
		assertEquals("TradesForSymbol", named[1].getName());
		assertEquals("ACME", named[1].getParamterData().get(0).getValue());
		// An unknown service id gives an empty array, not an exception.
		assertEquals(0, service.getDatabases("unknown", none).length);
		try
		{
			// Opening an unknown database throws, and the message names it.
			service.openDatabase(SERVICE, "nothere", "", "", none);
			fail();
		}
		catch (ADBCServiceException e)
		{
			assertEquals("Unknown database nothere", e.getMessage());
		}
		long id = service.openDatabase(SERVICE, "h2:mem:sample", "", "", none);
		assertTrue(id > 0);
		assertTrue(new CloseDatabase(service, SERVICE, id, none).close(true));
		// a closed database plays no query
		QueryDone done = play(query(id, -1), null);
		// The error comes back in QueryDone rather than as an exception.
		assertEquals("Unknown database id " + id, done.getErrorMessage());
	}

	@Test
	public void pauseStepResumeStop() throws Exception
	{
		// Opened by the short name "sample" instead of the full name used above.
		long id = service.openDatabase(SERVICE, "sample", "", "", none);
		// At speed 20 a pause after 300 ms lands partway through the 36 trades.
		final Query q = query(id, 20);
		final List<QueryStatus> statuses = new CopyOnWriteArrayList<QueryStatus>();
		q.addQueryListener(IQuery.PROPERTY_QUERY_STATUS_CHANGED, e -> statuses.add((QueryStatus)e.getNewValue()));
		q.start();
		Thread.sleep(300);
		q.pause();
		ScenarioServiceTest.await("paused", () -> statuses.size() > 0);
		QueryStatus paused = statuses.get(0);
		assertEquals("paused", paused.getReason());
		// Some, but not all, of the 36 trades have been played at the pause.
		assertTrue(paused.getEventCount() > 0 && paused.getEventCount() < 36);
		// One step plays exactly one more event and reports the reason eventLimit.
		q.step();
		ScenarioServiceTest.await("one step", () -> statuses.size() > 1);
		assertEquals("eventLimit", statuses.get(1).getReason());
		assertEquals(paused.getEventCount() + 1, statuses.get(1).getEventCount());
		// At -1 playback runs as fast as possible, so resuming plays the rest.
		q.setPlaySpeed(-1);
		QueryDone done = play(q, () -> q.resume());
		// An empty error message and all 36 events counted mean the query ran to completion.
		assertEquals("", done.getErrorMessage());
		assertEquals(36, done.getTotalEventCount());

		final Query stopped = query(id, 20);
		// The callable starts the query, lets it run 300 ms at speed 20 and stops it; QueryDone
		// still arrives, with a partial count.
		done = play(stopped, () -> {
			stopped.start();
			Thread.sleep(300);
			stopped.stop();
			return true;
		});
		assertTrue(done.getTotalEventCount() > 0 && done.getTotalEventCount() < 36);
		// After the stop the query is IDLE again.
		assertEquals(IQuery.STATE.IDLE, stopped.getState());
	}

	/** Every trade, played at the speed (-1 as fast as possible) in one batch. */
	private Query query(long databaseId, double speed)
	{
		Query q = new Query(service, SERVICE, databaseId, "all", "", "SELECT ID, TS, SYMBOL, PRICE, VOLUME FROM TRADE ORDER BY TS", "", "", none);
		q.setRowLimit(-1);
		q.setPlaySpeed(speed);
		return q;
	}

	/** Runs the action (start() when null) and waits for the query's QueryDone. */
	private static QueryDone play(IQuery q, java.util.concurrent.Callable<Boolean> action) throws Exception
	{
		final List<QueryDone> done = new CopyOnWriteArrayList<QueryDone>();
		// The listener is registered before the action runs, so a QueryDone that arrives at once
		// is not missed; only the first one is returned.
		q.addQueryListener(IQuery.PROPERTY_QUERY_DONE, e -> done.add((QueryDone)e.getNewValue()));
		if (action == null)
			q.start();
		else
			action.call();
		ScenarioServiceTest.await("QueryDone", () -> !done.isEmpty());
		return done.get(0);
	}
}
