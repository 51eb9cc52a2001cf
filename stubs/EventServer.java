// Stand-in for the event server, which can't be had here: a small local program that takes the
// library's POSTs to /rest/event-add.jsp and /rest/trace-add.jsp and prints each one, decoded.
// Start it with: java stubs/EventServer.java [port]   (8080 when none is given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class EventServer
{
	public static void main(
		final String[] arguments) throws IOException
	{
		final int port = arguments.length > 0 ? Integer.parseInt(arguments[0]) : 8080;
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

		server.createContext("/", EventServer::handle);
		server.start();

		System.out.println("Event server stand-in listening on http://localhost:" + port);
	}

	private static synchronized void handle(
		final HttpExchange exchange) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		if (!exchange.getRequestMethod().equals("POST") || !(path.equals("/rest/event-add.jsp") || path.equals("/rest/trace-add.jsp")))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();

			return;
		}

		System.out.println("POST " + path);

		for (final String pair: body.split("&"))
		{
			final String[] parts = pair.split("=", 2);

			System.out.println("  " + URLDecoder.decode(parts[0], StandardCharsets.UTF_8) + ": " +
				(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : ""));
		}

		System.out.println();

		final byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);

		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
}
