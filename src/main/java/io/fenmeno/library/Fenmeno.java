/*
 * Static error-reporting facade whose configuration sits in static fields shared by every call.
 * Initialization must succeed first; until then each public reporting method returns without doing
 * anything. A reporting call turns a message or throwable into stack-trace text and hands it to
 * process, which posts it on a new thread to the configured server with environment variables and
 * system properties attached. Settings come either from explicit initialize calls or from a
 * fenmeno.json file next to the code's jar or class folder. Initialization also installs
 * ExceptionHandler as the JVM's default uncaught-exception handler.
 */
package io.fenmeno.library;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class Fenmeno
{
	static String s_apiKey;
	static boolean s_enableLocalLog;
	/**
	 * Cleared at the start of the four-argument initialize and set only after every field and the
	 * handler are in place; every public reporting method checks it.
	 */
	private static boolean s_initialized;
	static String s_protocol;
	static String s_server;
	static String s_version;

	/**
	 * Values sent as the Type parameter; capture(String, …) passes any caller string through
	 * instead.
	 */
	public static final String TYPE_ASSERT = "Assert";
	public static final String TYPE_CRITICAL = "Critical";
	public static final String TYPE_DEBUG = "Debug";
	public static final String TYPE_ERROR = "Error";
	public static final String TYPE_EXCEPTION = "Exception";
	public static final String TYPE_FEEDBACK = "Feedback";
	public static final String TYPE_INFO = "Info";
	public static final String TYPE_WARNING = "Warning";

	/**
	 * Reports only when the condition is false and the library is initialized.
	 */
	public static void assertion(
		final boolean assertion,
		final String message)
	{
		if (assertion)
		{
			return;
		}

		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_ASSERT, event, event);
	}

	public static void assertion(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_ASSERT, event, event);
	}

	/**
	 * Prints a fresh Exception's trace, puts the message in place of its header line and drops the
	 * next two frames (callStack itself and the public Fenmeno method), so the trace starts at the
	 * user's call. This holds only while callStack is called directly from a public method; an
	 * extra helper frame in between would stay in the output.
	 */
	private static String callStack(
		final String message)
	{
		final StringWriter writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);

		new Exception().printStackTrace(printWriter);

		final List<String> lines = new ArrayList<String>(Arrays.asList(writer.toString().split("\n")));

		lines.set(0, message);

		// Index 1 twice: after the first removal the second library frame shifts into index 1.
		lines.remove(1);
		lines.remove(1);

		return Utility.join(lines, "\n");
	}

	public static void capture(
		final String type,
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(type, exception);
	}

	public static void capture(
		final String type,
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(type, event, event);
	}

	/**
	 * Accepts any Throwable, Errors included, and always reports it as TYPE_EXCEPTION.
	 */
	protected static void capture(
		final Throwable throwable)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_EXCEPTION, throwable);
	}

	public static void critical(
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_CRITICAL, exception);
	}

	public static void critical(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_CRITICAL, event, event);
	}

	public static void debug(
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_DEBUG, exception);
	}

	public static void debug(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_DEBUG, event, event);
	}

	public static void error(
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_ERROR, exception);
	}

	public static void error(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_ERROR, event, event);
	}

	public static void exception(
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_EXCEPTION, exception);
	}

	public static void feedback(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		// Message sent as is, with no stack; the null call stack means Extra gets no CallStack
		// entry.
		process(TYPE_FEEDBACK, message, null);
	}

	public static void info(
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_INFO, exception);
	}

	public static void info(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_INFO, event, event);
	}

	/**
	 * Finds the directory holding this code via its code-source URL path, percent-decoded so that
	 * spaces and similar characters resolve, and reads fenmeno.json there; Utility.toString closes
	 * the stream.
	 */
	public synchronized static void initialize()
	{
		try
		{
			final FileInputStream inputStream = new FileInputStream(
				new File(
					URLDecoder.decode(Agent.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8")).getParentFile().getPath() +
						File.separator +
							"fenmeno.json");

			final JSONObject options = new JSONObject(Utility.toString(inputStream));

			String server = null;
			String apiKey = null;
			boolean useSSL = true;
			String version = null;

			final Iterator<String> keys = options.keys();

			while (keys.hasNext())
			{
				final String key = keys.next();

				// Keys match case-insensitively; if two keys differ only by case, whichever is
				// iterated last wins.
				if (key.equalsIgnoreCase("Server"))
				{
					server = options.optString(key);
				}
				else if (key.equalsIgnoreCase("APIKey"))
				{
					apiKey = options.optString(key);
				}
				else if (key.equalsIgnoreCase("Version"))
				{
					version = options.optString(key);
				}
				else if (key.equalsIgnoreCase("UseSSL"))
				{
					// Accepts the string "true" in any case or a JSON true; any other value, such
					// as "yes", turns SSL off, and an absent key leaves it on.
					useSSL = options.optString(key).equalsIgnoreCase("true") || options.optBoolean(key);
				}
			}

			// Without Server the default server over HTTPS is used and UseSSL is ignored; a
			// missing APIKey or Version, a missing file or bad JSON leaves the library as it was,
			// since every exception is swallowed.
			if (server != null && apiKey != null && version != null)
			{
				initialize(server, apiKey, version, useSSL);
			}
			else if (apiKey != null && version != null)
			{
				initialize(apiKey, version);
			}
		}
		catch (final Exception exception)
		{
			// Do nothing.
		}
	}

	public synchronized static void initialize(
		final String apiKey,
		final String version)
	{
		initialize("api.fenmeno.co", apiKey, version, true);
	}

	public synchronized static void initialize(
		final String server,
		final String apiKey,
		final String version,
		final boolean useSSL)
	{
		// Reset first so that null arguments leave the library disabled rather than
		// half-configured; local logging is switched off on every initialize, so
		// setLocalLogEnabled must be called afterwards.
		s_initialized = false;
		s_enableLocalLog = false;

		if (server == null || apiKey == null || version == null)
		{
			return;
		}

		s_server = server;
		s_apiKey = apiKey;
		s_version = version;

		s_protocol = useSSL ? "https://" : "http://";

		// The instanceof check keeps repeated initialization from stacking handlers; a handler
		// installed by other code is replaced.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}

		s_initialized = true;
	}

	/**
	 * Each event gets its own thread making a blocking request, and every failure, thread creation
	 * included, is swallowed so reporting never throws to the caller. The static fields are read
	 * when the thread runs, so an initialize in between changes where the event goes.
	 */
	private static void process(
		final String type,
		final String event,
		final String callStack)
	{
		try
		{
			final Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (s_enableLocalLog && event != null)
						{
							System.out.println(event.trim());
						}

						final JSONObject extra = new JSONObject();

						// If collecting environment or properties fails, the event is still sent
						// with whatever Extra already holds.
						try
						{
							if (callStack != null)
							{
								extra.put("CallStack", callStack);
							}

							final JSONObject environment = new JSONObject();

							for (final String key: System.getenv().keySet())
							{
								environment.put(key, System.getenv().get(key));
							}

							// Environment and Properties are stored as JSON text nested inside the
							// Extra JSON, not as objects.
							extra.put("Environment", environment.toString());

							final JSONObject properties = new JSONObject();

							for (final Object key: System.getProperties().keySet())
							{
								// A property key that is not a String throws ClassCastException
								// here; the catch below then drops Properties.
								properties.put((String)key, System.getProperties().get(key));
							}

							extra.put("Properties", properties.toString());
						}
						catch (final Throwable throwable)
						{
							// Do nothing.
						}

						// Time is Unix seconds; Locale reads like "en-US", or "en-" when the
						// locale has no country.
						new Request(s_protocol + s_server + "/rest/event-add.jsp")
							.setParameter("APIKey", s_apiKey)
							.setParameter("Event", event != null ? event.trim() : "")
							.setParameter("Extra", extra.toString())
							.setParameter("Locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry())
							.setParameter("Opaque", "")
							.setParameter("Platform", 4L)
							.setParameter("Time", System.currentTimeMillis() / 1000L)
							.setParameter("Type", type)
							.setParameter("Version", s_version)
							.execute();
					}
					catch (final Throwable throwable)
					{
						// Do nothing.
					}
				}
			});

			thread.start();
		}
		catch (final Throwable throwable)
		{
			// Do nothing.
		}
	}

	/**
	 * Uses the full printed trace, cause chain included, as both event and call stack; it does not
	 * check s_initialized, and a null throwable throws NullPointerException in the caller's
	 * thread.
	 */
	protected static void process(
		final String type,
		final Throwable throwable)
	{
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);

		throwable.printStackTrace(printWriter);

		final String callStack = stringWriter.toString();

		process(type, callStack, callStack);
	}

	/**
	 * Read by each event thread when it runs; the next initialize resets it to false.
	 */
	public static void setLocalLogEnabled(
		final boolean enableLocalLog)
	{
		s_enableLocalLog = enableLocalLog;
	}

	/**
	 * Posts to a separate endpoint with category and message only: no Extra, no Type, no local
	 * echo. Unlike process, run does not catch exceptions from the request.
	 */
	public static void trace(
		final String category,
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final Thread thread = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					new Request(s_protocol + s_server + "/rest/trace-add.jsp")
						.setParameter("APIKey", s_apiKey)
						.setParameter("Category", category != null ? category.trim() : "")
						.setParameter("Message", message != null ? message.trim() : "")
						.setParameter("Platform", 4L)
						.setParameter("Time", System.currentTimeMillis() / 1000L)
						.setParameter("Version", s_version)
						.execute();
				}
			});

		try
		{
			thread.start();
		}
		catch (final Exception exception)
		{
			// Do nothing.
		}
	}

	public static void warning(
		final Exception exception)
	{
		if (!s_initialized)
		{
			return;
		}

		process(TYPE_WARNING, exception);
	}

	public static void warning(
		final String message)
	{
		if (!s_initialized)
		{
			return;
		}

		final String event = callStack(message);

		process(TYPE_WARNING, event, event);
	}

	private Fenmeno()
	{
	}
}
