/*
 * Runs the query player as a child JVM on the test's own classpath, captures its combined output
 * in a temp file and checks the exit code and printed text. run builds and launches the command,
 * and assertRun checks the exit-code prefix and one substring of what run returns. The tests that
 * play queries start a StandIn, read its port back with getPort and pass it with -p. The last test
 * stops the StandIn from a background thread while a query is still playing.
 */
package com.raldemex.services.adbc;

import static org.junit.Assert.assertTrue;

import com.raldemex.services.adbc.queryconfig.Main;
import com.raldemex.standin.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The query player program (queryconfig.Main) run in its own JVM with examples/queries.xml: its
 * argument and configuration errors, and playing a plain and a named query against the stand-in.
 */
public class QueryPlayerTest
{
	private static final String CONFIG = "examples/queries.xml";

	/** Runs the program; gives its exit code, a newline, then everything it printed. */
	private static String run(String... args) throws Exception
	{
		// Uses the running JVM's own java binary and passes java.class.path, so the child finds
		// Main and everything the test itself can load.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("queryplayer", ".txt");
		try
		{
			// Merging stderr into stdout puts error messages in the captured text too, and writing
			// to a file instead of a pipe means the child never blocks on unread output.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
			// After 60 s the child is killed and waited for again, so exitValue below does not
			// throw IllegalThreadStateException on a process that is still running.
			if (!p.waitFor(60, TimeUnit.SECONDS))
			{
				p.destroyForcibly().waitFor();
			}
			// Gives for example "1\nUnknown argument --bogus ...", the form assertRun matches
			// against.
			return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		}
		finally
		{
			out.delete();
		}
	}

	private static void assertRun(int exitCode, String expected, String... args) throws Exception
	{
		String result = run(args);
		// The trailing newline makes the prefix exact, so exit code 1 does not match an output
		// that starts with 10; on failure the whole output is the assertion message.
		assertTrue(result, result.startsWith(exitCode + "\n") && result.contains(expected));
	}

	@Test
	public void argumentAndConfigurationErrors() throws Exception
	{
		// Help exits 0, and the argument errors below exit 1, while the returnType and unknown
		// query cases expect 2.
		assertRun(0, "Usage: adbc_management --query <queryName> --configFile", "-h");
		assertRun(1, "Missing value after -p | --port argument", "--query", "allTrades", "-p");
		assertRun(1, "Unknown argument --bogus", "--bogus");
		assertRun(1, "--query <queryName> argument must be specified", "--configFile", CONFIG);
		assertRun(1, "nothere.xml does not exist.", "--configFile", "nothere.xml", "--query", "allTrades");
		assertRun(2, "Unknown returnType value - Bogus", "--returnType", "Bogus");
		assertRun(2, "Cannot find queryName - nothere.", "--configFile", CONFIG, "--query", "nothere");
	}

	@Test
	public void playsPlainAndNamedQuery() throws Exception
	{
		// The StandIn is created with port 0, and getPort is read after start for the port
		// actually passed to the player.
		StandIn standIn = new StandIn(0);
		standIn.start();
		try
		{
			String port = String.valueOf(standIn.getPort());
			String plain = run("--configFile", CONFIG, "--query", "allTrades", "-p", port);
			assertTrue(plain, plain.startsWith("0\n") && plain.contains("Connecting to correlator...") && plain.contains("Connection established!")
					&& plain.contains("Query Status:\n    Number of events received : ") && plain.contains("Query Done:\n    Total events :36\n")
					&& plain.contains("Closing database - "));
			// The named query must deliver 12 events, compared with 36 for allTrades.
			String named = run("--configFile", CONFIG, "--query", "globexTrades", "--speed", "0", "-p", port);
			assertTrue(named, named.startsWith("0\n") && named.contains("Query Done:\n    Total events :12\n"));
		}
		finally
		{
			standIn.stop();
		}
	}

	@Test
	public void endsWhenTheCorrelatorGoes() throws Exception
	{
		final StandIn standIn = new StandIn(0);
		standIn.start();
		// After 5 s, or at once if interrupted, the StandIn is stopped while the query plays at
		// --speed 1, and the player is expected to exit 2 with its disconnect message.
		new Thread(() -> {
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				// stop now
			}
			standIn.stop();
		}).start();
		assertRun(2, "Disconnected from correlator/ADBC Adapter.  Program end.", "--configFile", CONFIG, "--query", "allTrades", "--speed", "1",
				"-p", String.valueOf(standIn.getPort()));
	}
}
