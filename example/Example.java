import io.fenmeno.library.Fenmeno;

// A program that uses the library as a caller would. Run it with the agent, which reads fenmeno.json beside the jar:
// java -javaagent:target/fenmeno.jar -cp target/fenmeno.jar example/Example.java
public final class Example
{
	public static void main(
		final String[] arguments)
	{
		Fenmeno.setLocalLogEnabled(true);

		Fenmeno.info("Example started");

		try
		{
			Integer.parseInt("not a number");
		}
		catch (final NumberFormatException exception)
		{
			Fenmeno.error(exception);
		}

		Fenmeno.assertion(arguments.length > 0, "Example expected arguments");
		Fenmeno.assertion(true, "This passing assertion is not sent");
		Fenmeno.feedback("The example works");
		Fenmeno.trace("Example", "Reached the end of main");

		throw new IllegalStateException("Example ends with an uncaught exception");
	}
}
