/*
 * Java agent entry points: loading at JVM start (premain) or attaching later (agentmain) both
 * ignore the arguments and instrumentation and run the library's file-based initialize.
 */
package io.fenmeno.library;

import java.lang.instrument.Instrumentation;

public final class Agent
{
	public static void agentmain(
		final String arguments,
		final Instrumentation instrumentation)
	{
		initialize(arguments, instrumentation);
	}

	private static void initialize(
		final String arguments,
		final Instrumentation instrumentation)
	{
		Fenmeno.initialize();
	}

	public static void premain(
		final String arguments,
		final Instrumentation instrumentation)
	{
		initialize(arguments, instrumentation);
	}
}
