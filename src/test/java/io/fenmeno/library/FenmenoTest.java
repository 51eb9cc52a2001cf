/*
 * Tests the library end to end against an in-process HTTP server bound to a free localhost port.
 * The server's handler decodes each POST body into a map, tags it with the request path and puts
 * it on a shared queue. Each test points Fenmeno at that server, triggers reports and then takes
 * the decoded events off the queue to check them. The fenmeno.json beside the Agent's code
 * location is saved before the class runs and restored or deleted afterwards, because the agent
 * tests overwrite it.
 */
package io.fenmeno.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public final class FenmenoTest
{
	/**
	 * This is the start of a stack-trace line for a frame in this class. Checking for it right
	 * after the message shows that the call stack follows the message on the next line.
	 */
	private static final String FRAME = "\n\tat io.fenmeno.library.FenmenoTest";

	/**
	 * Written by the server's handler thread and read by the test thread. Blocking polls let tests
	 * wait for events that arrive asynchronously.
	 */
	private static final BlockingQueue<Map<String, String>> s_received = new LinkedBlockingQueue<Map<String, String>>();
	private static HttpServer s_receiver;
	private static File s_settings;
	private static byte[] s_settingsBefore;

	@BeforeClass
	public static void startReceiver() throws Exception
	{
		// Port 0 lets the system pick a free port; server() reads the chosen one back.
		s_receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s_receiver.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(
				final HttpExchange exchange) throws IOException
			{
				final Map<String, String> parameters = new HashMap<String, String>();

				parameters.put("path", exchange.getRequestURI().getPath());

				for (final String pair: Utility.toString(exchange.getRequestBody()).trim().split("&"))
				{
					final String[] parts = pair.split("=", 2);

					// Each pair must contain '='. An empty value still splits into two parts, so
					// "Opaque=" gives "Opaque" and "".
					parameters.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
				}

				s_received.add(parameters);
				// A length of -1 sends the status with no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		s_receiver.start();

		// This is the directory holding the Agent class, either the jar or the classes folder,
		// which is where the agent looks for its settings.
		s_settings = new File(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "fenmeno.json");
		// A null here records that no file existed, so cleanup deletes the file rather than
		// rewriting it.
		s_settingsBefore = s_settings.exists() ? Files.readAllBytes(s_settings.toPath()) : null;
	}

	@AfterClass
	public static void stopReceiver() throws Exception
	{
		// A null server turns sending off before the receiver goes away.
		Fenmeno.initialize(null, null, null, false);
		s_receiver.stop(0);

		if (s_settingsBefore != null)
		{
			Files.write(s_settings.toPath(), s_settingsBefore);
		}
		else
		{
			s_settings.delete();
		}
	}

	private static String server()
	{
		return "localhost:" + s_receiver.getAddress().getPort();
	}

	@Before
	public void setUp()
	{
		s_received.clear();
		// The last argument, false, selects plain HTTP, which is what the local receiver speaks.
		Fenmeno.initialize(server(), "test-key", "1.2", false);
	}

	private static Map<String, String> receive() throws InterruptedException
	{
		// This waits up to 10 seconds. If nothing arrives, the test fails with "nothing arrived".
		final Map<String, String> parameters = s_received.poll(10, TimeUnit.SECONDS);

		assertNotNull("nothing arrived", parameters);

		return parameters;
	}

	/**
	 * Events are keyed by their Type. If two share a type, one overwrites the other, so the
	 * callers' key-set check fails when any type is missing or doubled.
	 */
	private static Map<String, Map<String, String>> receiveByType(
		final int count) throws InterruptedException
	{
		final Map<String, Map<String, String>> events = new HashMap<String, Map<String, String>>();

		for (int i = 0; i < count; i++)
		{
			final Map<String, String> event = receive();

			assertEquals("/rest/event-add.jsp", event.get("path"));
			events.put(event.get("Type"), event);
		}

		return events;
	}

	private static void assertNothingArrives() throws InterruptedException
	{
		// The queue must stay empty for half a second.
		assertNull(s_received.poll(500, TimeUnit.MILLISECONDS));
	}

	private static void writeSettings(
		final String json) throws IOException
	{
		Files.write(s_settings.toPath(), json.getBytes("UTF-8"));
	}

	@Test
	public void agentReadsSettingsBesideTheJar() throws Exception
	{
		// The two files spell their keys in different cases and give UseSSL once as a boolean and
		// once as the string "false". Both are expected to load, so key lookup must ignore case
		// and accept either form.
		writeSettings("{\"server\": \"" + server() + "\", \"APIKEY\": \"file-key\", \"Version\": \"2.0\", \"UseSSL\": false}");
		Agent.premain(null, null);
		Fenmeno.info("from premain");
		assertEquals("file-key", receive().get("APIKey"));

		writeSettings("{\"Server\": \"" + server() + "\", \"APIKey\": \"attach-key\", \"version\": \"3.0\", \"useSSL\": \"false\"}");
		Agent.agentmain(null, null);
		Fenmeno.info("from agentmain");
		final Map<String, String> event = receive();
		assertEquals("attach-key", event.get("APIKey"));
		assertEquals("3.0", event.get("Version"));
	}

	@Test
	public void agentStaysOffWithoutAPIKey() throws Exception
	{
		// Sending is switched off first, so only a file without APIKey is tested for leaving it
		// off.
		Fenmeno.initialize(null, null, null, false);
		writeSettings("{\"Server\": \"" + server() + "\", \"Version\": \"2.0\", \"UseSSL\": false}");
		Agent.premain(null, null);
		Fenmeno.error("not sent");
		assertNothingArrives();
	}

	@Test
	public void initializeFromCodeSendsOverHttpAndDefaultsToHttps() throws Exception
	{
		Fenmeno.info("over http");
		assertEquals("test-key", receive().get("APIKey"));

		try
		{
			Fenmeno.initialize("key", "1.0");
			// The two-argument form is expected to pick HTTPS and the public server. The finally
			// block switches sending off again.
			assertEquals("https://api.fenmeno.co", Fenmeno.s_protocol + Fenmeno.s_server);
		}
		finally
		{
			Fenmeno.initialize(null, null, null, false);
		}
	}

	/**
	 * Every report is made from this one method, so each event's first caller frame is
	 * reportAtEachLevel.
	 */
	private static void reportAtEachLevel(
		final String message)
	{
		Fenmeno.debug(message);
		Fenmeno.info(message);
		Fenmeno.warning(message);
		Fenmeno.error(message);
		Fenmeno.critical(message);
		Fenmeno.assertion(message);
		Fenmeno.capture("Custom", message);
	}

	private static void reportAtEachLevel(
		final Exception exception)
	{
		Fenmeno.debug(exception);
		Fenmeno.info(exception);
		Fenmeno.warning(exception);
		Fenmeno.error(exception);
		Fenmeno.critical(exception);
		Fenmeno.exception(exception);
		Fenmeno.capture("Custom", exception);
	}

	@Test
	public void messagesCarryTypeCallerFrameAndExtra() throws Exception
	{
		// Time is sent in seconds and must land within 10 of this value.
		final long now = System.currentTimeMillis() / 1000L;
		// The message mixes '&', '=', a non-ASCII letter and a newline, to check that encoding and
		// decoding round-trip exactly.
		final String message = "a & b = ü\nnext";

		reportAtEachLevel(message);

		final Map<String, Map<String, String>> events = receiveByType(7);

		assertEquals(new HashSet<String>(Arrays.asList("Debug", "Info", "Warning", "Error", "Critical", "Assert", "Custom")), events.keySet());

		for (final Map<String, String> event: events.values())
		{
			assertTrue(event.get("Event"), event.get("Event").startsWith(message + FRAME + ".reportAtEachLevel"));

			final JSONObject extra = new JSONObject(event.get("Extra"));

			// The CallStack in Extra must equal the Event text once it is trimmed.
			assertEquals(event.get("Event"), extra.getString("CallStack").trim());
			assertEquals(System.getProperty("java.version"), new JSONObject(extra.getString("Properties")).getString("java.version"));
			assertTrue(extra.has("Environment"));
			assertEquals("test-key", event.get("APIKey"));
			assertEquals("1.2", event.get("Version"));
			assertEquals("4", event.get("Platform"));
			assertEquals("", event.get("Opaque"));
			assertTrue(event.containsKey("Locale"));
			assertTrue(Math.abs(Long.parseLong(event.get("Time")) - now) < 10);
		}
	}

	@Test
	public void exceptionsCarryTheirStackTrace() throws Exception
	{
		reportAtEachLevel(new Exception("boom"));

		final Map<String, Map<String, String>> events = receiveByType(7);

		assertEquals(new HashSet<String>(Arrays.asList("Debug", "Info", "Warning", "Error", "Critical", "Exception", "Custom")), events.keySet());

		for (final Map<String, String> event: events.values())
		{
			// For exceptions, the Event begins with the exception's own text and its trace. Its
			// first frame is where the exception was created, which is this method and not
			// reportAtEachLevel.
			assertTrue(event.get("Event").startsWith("java.lang.Exception: boom" + FRAME + ".exceptionsCarryTheirStackTrace"));
		}
	}

	@Test
	public void assertionSendsOnlyWhenFalse() throws Exception
	{
		// A true condition sends nothing; only the false one produces an Assert event.
		Fenmeno.assertion(true, "holds");
		Fenmeno.assertion(false, "fails");

		final Map<String, String> event = receive();

		assertEquals("Assert", event.get("Type"));
		assertTrue(event.get("Event").startsWith("fails" + FRAME));
		assertNothingArrives();
	}

	@Test
	public void feedbackSendsMessageAloneWithoutCallStack() throws Exception
	{
		Fenmeno.feedback("nice library");

		final Map<String, String> event = receive();

		assertEquals("Feedback", event.get("Type"));
		assertEquals("nice library", event.get("Event"));
		// Feedback carries the bare message, with no frame appended and no CallStack.
		assertFalse(new JSONObject(event.get("Extra")).has("CallStack"));
	}

	@Test
	public void traceGoesToTraceAdd() throws Exception
	{
		// The message repeats the encoding mix to check that trace parameters round-trip too.
		Fenmeno.trace("Category", "a & b = ü");

		final Map<String, String> trace = receive();

		assertEquals("/rest/trace-add.jsp", trace.get("path"));
		assertEquals("Category", trace.get("Category"));
		assertEquals("a & b = ü", trace.get("Message"));
		assertEquals("test-key", trace.get("APIKey"));
		assertEquals("1.2", trace.get("Version"));
		assertEquals("4", trace.get("Platform"));
		assertTrue(trace.containsKey("Time"));
	}

	@Test
	public void uncaughtExceptionIsReportedAndStillPrinted() throws Exception
	{
		// The thread sets no handler of its own, so its exception reaches the default handler. The
		// test expects it to be both reported and printed in the JVM's format, so System.err is
		// captured here and restored in finally.
		final PrintStream err = System.err;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				throw new IllegalStateException("nobody catches this");
			}
		}, "worker");

		System.setErr(new PrintStream(printed, true, "UTF-8"));

		try
		{
			thread.start();
			// Joining makes sure the handler has finished printing before System.err is put back.
			thread.join();
		}
		finally
		{
			System.setErr(err);
		}

		final Map<String, String> event = receive();

		assertEquals("Exception", event.get("Type"));
		assertTrue(event.get("Event").startsWith("java.lang.IllegalStateException: nobody catches this" + FRAME));
		assertTrue(printed.toString("UTF-8").startsWith("Exception in thread \"worker\" java.lang.IllegalStateException: nobody catches this"));
	}

	@Test
	public void localLogPrintsEventText() throws Exception
	{
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();

		System.setOut(new PrintStream(printed, true, "UTF-8"));

		try
		{
			Fenmeno.setLocalLogEnabled(true);
			Fenmeno.feedback("printed here");
			// This blocks until the event arrives, before System.out is put back.
			receive();
		}
		finally
		{
			System.setOut(out);
		}

		assertTrue(printed.toString("UTF-8").contains("printed here"));
	}

	@Test
	public void nothingIsSentBeforeSetUp() throws Exception
	{
		// With a null server, nothing may arrive, even with a key and version set and every
		// reporting call made.
		Fenmeno.initialize(null, "key", "1.0", false);

		reportAtEachLevel("not sent");
		reportAtEachLevel(new Exception("not sent"));
		Fenmeno.assertion(false, "not sent");
		Fenmeno.feedback("not sent");
		Fenmeno.trace("Category", "not sent");
		assertNothingArrives();
	}
}
