/*
 * Static helpers for the library: case-insensitive lookup, hex MD5 and SHA-1 digests, joining and
 * splitting strings, copying and reading streams, reflective field reads, sleeping and byte-size
 * formatting. Most of them catch every exception and return a neutral value ("", 0, false) instead
 * of throwing.
 */
package io.fenmeno.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Utility
{
	/**
	 * Compares lowercase forms in the default locale; a null needle or element throws
	 * NullPointerException.
	 */
	public static final boolean containsInsensitive(
		final List<String> list,
		final String needle)
	{
		final String needleLowerCase = needle.toLowerCase();

		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).toLowerCase().equals(needleLowerCase))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Two lowercase hex digits per byte, high nibble first; the do-while runs exactly twice. For
	 * byte -1, b >>> 4 on the sign-extended int gives 0x0FFFFFFF, the mask leaves 15 ('f'), then b
	 * & 0x0F gives 'f', so "ff".
	 */
	public static final String convertToHex(
		final byte[] bytes)
	{
		final StringBuffer hexString = new StringBuffer();

		for (final byte b: bytes)
		{
			int halfByte = (b >>> 4) & 0x0F;
			int twoHalves = 0;

			do
			{
				if (0 <= halfByte && halfByte <= 9)
				{
					hexString.append((char)('0' + halfByte));
				}
				else
				{
					hexString.append((char)('a' + (halfByte - 10)));
				}

				halfByte = b & 0x0F;
			}
			while (twoHalves++ < 1);
		}

		return hexString.toString();
	}

	/**
	 * The delimiter depends on buffer length, not index, so leading empty elements add none: ["",
	 * "a"] joined with "," gives "a", while ["a", ""] gives "a,".
	 */
	public static final String join(
		final List<String> source,
		final String delimiter)
	{
		final StringBuffer stringBuffer = new StringBuffer();

		for (int i = 0; i < source.size(); i++)
		{
			if (stringBuffer.length() > 0)
			{
				stringBuffer.append(delimiter);
			}

			stringBuffer.append(source.get(i));
		}

		return stringBuffer.toString();
	}

	/**
	 * Delimiter sits between key and value, separator between pairs: {a=1, b=2} with "=" and "&"
	 * gives "a=1&b=2", in the map's iteration order.
	 */
	public static final String join(
		final Map<String, ?> source,
		final String delimiter,
		final String separator)
	{
		final StringBuffer stringBuffer = new StringBuffer();

		for (final String key: source.keySet())
		{
			if (stringBuffer.length() > 0)
			{
				stringBuffer.append(separator);
			}

			stringBuffer.append(key);
			stringBuffer.append(delimiter);

			stringBuffer.append(source.get(key));
		}

		return stringBuffer.toString();
	}

	/**
	 * Unlike the list version, it puts a delimiter between every element, empty ones included:
	 * ["", "a"] gives ",a".
	 */
	public static final String join(
		final String[] source,
		final String delimiter)
	{
		final StringBuffer stringBuffer = new StringBuffer();

		if (source.length > 0)
		{
			for (int index = 0; index < source.length - 1; index++)
			{
				stringBuffer.append(source[index]);
				stringBuffer.append(delimiter);
			}

			stringBuffer.append(source[source.length - 1]);
		}

		return stringBuffer.toString();
	}

	public static String MD5(
		final File file)
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("MD5");

			// Reading through the DigestInputStream feeds each 8 KB chunk to the digest; the bytes
			// themselves are discarded.
			try (final InputStream inputStream = new DigestInputStream(new FileInputStream(file), digest))
			{
				final byte[] buffer = new byte[8192];

				while (inputStream.read(buffer) != -1)
				{
					// Do nothing.
				}
			}

			return convertToHex(digest.digest());
		}
		catch (final Exception exception)
		{
			// Any failure, such as a missing or unreadable file, yields "".
			return "";
		}
	}

	public static final String MD5(
		final String source)
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("MD5");

			// ISO-8859-1 encoding turns characters above U+00FF into '?', so such strings hash as
			// if they held '?'.
			digest.update(source.getBytes("iso-8859-1"));

			return convertToHex(digest.digest());
		}
		catch (final Exception exception)
		{
			return "";
		}
	}

	/**
	 * Copies until end of stream, flushing after each chunk; locking on source keeps two pipes
	 * from reading the same stream at once. Neither stream is closed, and false can come after a
	 * partial write.
	 */
	public static final boolean pipe(
		final InputStream source,
		final OutputStream sink)
	{
		try
		{
			byte[] buffer = new byte[65536];

			synchronized (source)
			{
				int count = -1;

				while ((count = source.read(buffer, 0, buffer.length)) >= 0)
				{
					sink.write(buffer, 0, count);
					sink.flush();
				}
			}

			sink.flush();

			buffer = null;

			return true;
		}
		catch (final Exception exception)
		{
			return false;
		}
	}

	/**
	 * getDeclaredField finds only fields declared in the object's own class, not inherited ones;
	 * without setAccessible an inaccessible field throws, giving 0.
	 */
	public static int reflectInt(
		final Object object,
		final String variable)
	{
		try
		{
			return object.getClass().getDeclaredField(variable).getInt(object);
		}
		catch (final Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Returns "" on any failure, including a field that is not a String, and null when the field
	 * holds null.
	 */
	public static String reflectString(
		final Object object,
		final String variable)
	{
		try
		{
			return (String)object.getClass().getDeclaredField(variable).get(object);
		}
		catch (final Exception exception)
		{
			return "";
		}
	}

	public static final String SHA1(
		final String source)
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");

			digest.update(source.getBytes("iso-8859-1"));

			return convertToHex(digest.digest());
		}
		catch (final Exception exception)
		{
			return "";
		}
	}

	/**
	 * An interrupt is swallowed, and the thread's interrupted flag stays cleared.
	 */
	public static final void sleep(
		final long period)
	{
		try
		{
			Thread.sleep(period);
		}
		catch (final Exception exception)
		{
			// Do nothing.
		}
	}

	/**
	 * Empty source gives an empty list; a trailing delimiter adds no empty token ("a,b," gives
	 * ["a", "b"]), but leading and doubled ones do (",a" gives ["", "a"], "a,,b" gives ["a", "",
	 * "b"]).
	 */
	public static final List<String> split(
		final String source,
		final String delimiter)
	{
		final List<String> tokens = new ArrayList<>();

		if (source.length() == 0)
		{
			return tokens;
		}

		// Starting at minus the delimiter length makes the first token begin at index 0.
		int delimiterIndex = -delimiter.length();

		do
		{
			final int delimiterIndexPrevious = delimiterIndex;

			// Math.max keeps an empty delimiter moving forward, splitting into single characters:
			// "ab" gives ["a", "b"].
			delimiterIndex = source.indexOf(delimiter, delimiterIndex + Math.max(delimiter.length(), 1));

			if (delimiterIndex == -1)
			{
				tokens.add(source.substring(delimiterIndexPrevious + delimiter.length()));

				break;
			}
			else if (delimiterIndex == source.length() - delimiter.length())
			{
				tokens.add(source.substring(delimiterIndexPrevious + delimiter.length(), delimiterIndex));

				break;
			}
			else
			{
				tokens.add(source.substring(delimiterIndexPrevious + delimiter.length(), delimiterIndex));
			}
		} while (true);

		return tokens;
	}

	/**
	 * Divides by 1024 until below 1024: 1536 gives 1.5 at order 1, "1.5 KB". Values under 1024
	 * take %,f with six decimals, e.g. "512.000000 B"; both formats follow the default locale.
	 */
	public static String toByteSize(
		final long bytes)
	{
		final String[] sizes = new String[]{"B", "KB", "MB", "GB", "TB", "PB"};

		int orderOfMagnitude = 0;

		double adjustedValue = bytes;

		while (adjustedValue >= 1024)
		{
			adjustedValue /= 1024;

			orderOfMagnitude++;
		}

		String formattedValue;

		if (orderOfMagnitude > 0)
		{
			formattedValue = new DecimalFormat("#,###.#").format(adjustedValue);
		}
		else
		{
			formattedValue = String.format("%,f", adjustedValue);
		}

		return formattedValue + " " + sizes[orderOfMagnitude];
	}

	/**
	 * Decodes UTF-8 line by line and ends every line with "\n", so CRLF becomes LF and a final
	 * newline is added. The stream is always closed; a read error prints its trace and returns
	 * what was read so far.
	 */
	public static String toString(
		final InputStream inputStream)
	{
		final StringBuffer data = new StringBuffer();

		try
		{
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192);

			try
			{
				String line;

				while ((line = bufferedReader.readLine()) != null)
				{
					data.append(line).append("\n");
				}
			}
			catch (final Exception exception)
			{
				exception.printStackTrace();
			}
			finally
			{
				try
				{
					inputStream.close();
				}
				catch (final Exception exception)
				{
					// Do nothing.
				}
			}
		}
		catch (final Exception exception)
		{
			// Do nothing.
		}

		return data.toString();
	}
}
