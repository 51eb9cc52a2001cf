/*
 * Reports each uncaught throwable through Fenmeno.capture, then hands it to the default handler in
 * place when this object was built, or prints it like the JVM.
 */
package io.fenmeno.library;

final class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler m_previous = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(
		final Thread thread,
		final Throwable throwable)
	{
		Fenmeno.capture(throwable);

		if (m_previous != null)
		{
			m_previous.uncaughtException(thread, throwable);
		}
		else
		{
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace(System.err);
		}
	}
}
