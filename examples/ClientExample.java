/*
 * Example of the client library: connects to a correlator (or the stand-in correlator), injects a
 * small monitorscript, sends an event and receives it through a named consumer.
 *
 * Run: java -cp <classes>:<dependencies> examples/ClientExample.java [PORT]
 */
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.beans.EngineClientFactory;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ClientExample
{
	public static void main(String[] args) throws Exception
	{
		// Port from the first argument, else 15903; a non-numeric argument throws
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 15903;
		EngineClientInterface client = EngineClientFactory.createEngineClient("localhost", port, "ClientExample");
		client.connectNow();
		System.out.println("Connected: " + client.isBeanConnected());

		String[] warnings = client.injectMonitorScript(new MonitorScript(
			"package example;\n"
			+ "event Temperature { string sensor; float celsius; }\n"
			+ "monitor Watch { action onload() { on all Temperature() as t { print t.toString(); } } }\n"));
		// Only the number of warnings is printed; an empty array means none.
		System.out.println("Injected example.Watch, warnings: " + warnings.length);

		// A consumer on the default channel (""): it receives the events sent to the engine.
		final CountDownLatch received = new CountDownLatch(1);
		// Added before sending, so the event cannot arrive before the listener is in place.
		ConsumerOperationsInterface consumer = client.addConsumer("exampleConsumer", "");
		consumer.addEventListener(new EventListenerAdapter()
		{
			@Override
			public void handleEvent(Event event)
			{
				System.out.println("Received " + event.getText() + " on channel \"" + event.getChannel() + "\"");
				received.countDown();
			}
		});

		client.sendEvents(new Event("example.Temperature(\"kitchen\",21.5)"));
		// Flush so buffered events go out before the wait starts.
		client.flushEvents();
		// await gives false after 10 s without the event; the example carries on either way.
		System.out.println("Event received: " + received.await(10, TimeUnit.SECONDS));
		System.out.println("Engine has " + client.getRemoteEngineInfo().getNumMonitors() + " monitor(s), status says "
			+ client.getRemoteStatus().getNumReceived() + " event(s) received");
		client.dispose();
	}
}
