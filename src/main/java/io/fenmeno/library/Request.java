/*
 * Collects named form parameters in insertion order and sends them as one URL-encoded POST body to
 * a fixed URL. Any failure during encoding, connecting, writing or reading is swallowed, so
 * callers get neither a result nor an error.
 */
package io.fenmeno.library;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request
{
	private final Map<String, String> m_parameters = new LinkedHashMap<String, String>();
	private final String m_url;

	public Request(
		final String url)
	{
		m_url = url;
	}

	public void execute()
	{
		try
		{
			final Map<String, String> parameters = new LinkedHashMap<String, String>();

			for (final Map.Entry<String, String> parameter: m_parameters.entrySet())
			{
				// Names and values are encoded separately, so an '&' or '=' inside them stays
				// escaped and cannot split the pairs joined below.
				parameters.put(URLEncoder.encode(parameter.getKey(), "UTF-8"), URLEncoder.encode(parameter.getValue(), "UTF-8"));
			}

			final HttpURLConnection connection = (HttpURLConnection)new URL(m_url).openConnection();

			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			final OutputStream outputStream = connection.getOutputStream();

			outputStream.write(Utility.join(parameters, "=", "&").getBytes("UTF-8"));
			outputStream.close();

			// The reply is read only so that the exchange completes; its text is not used.
			Utility.toString(connection.getInputStream());
		}
		catch (final Exception exception)
		{
			// Do nothing.
		}
	}

	/**
	 * Numbers are sent as their decimal text, so 42 becomes "42".
	 */
	public Request setParameter(
		final String name,
		final long value)
	{
		return setParameter(name, String.valueOf(value));
	}

	/**
	 * Returns this so calls can be chained. A repeated name replaces the earlier value but keeps
	 * its first position in the body.
	 */
	public Request setParameter(
		final String name,
		final String value)
	{
		m_parameters.put(name, value);

		return this;
	}
}
