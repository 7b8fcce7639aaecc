/*
 * Groups stateless static helpers: splitting delimited strings, checking and padding hex text,
 * formatting sizes and error text, and reading or writing length-prefixed data through
 * `DataInputStream` and `DataOutputStream`. The two stream readers share `readFully`, which loops
 * until the requested byte count has arrived and throws otherwise, so a short stream never yields
 * a partly filled array. No method keeps state between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Collection of general-purpose utilities including string handling,
 * I/O helpers, number formatting, and data serialization.
 */
public final class MicroUtil {

	/**
	 * The digits are uppercase only, so `isHexDigit` rejects 'a' to 'f' and `filterHex` leaves '0' in
	 * their place.
	 */
	public static final char[] hexDigits = {
		'0', '1', '2', '3',
		'4', '5', '6', '7',
		'8', '9', 'A', 'B',
		'C', 'D', 'E', 'F'
	};

	/**
	 * Splits a string at its first two colons into an array of 3 elements.
	 */
	public static String[] splitCoordinate(String coordinate) {
		String[] parts = new String[3];
		// Example: "a:b:c:d" gives {"a", "b", "c:d"}. With fewer
		// than two colons, `indexOf` returns -1 and `substring` throws
		// `StringIndexOutOfBoundsException`.
		parts[0] = coordinate.substring(0, coordinate.indexOf(':')); // find first colon
		String rest = coordinate.substring(coordinate.indexOf(':') + 1); // after first colon
		parts[1] = rest.substring(0, rest.indexOf(':')); // find second colon
		parts[2] = rest.substring(rest.indexOf(':') + 1); // after second colon
		return parts;
	}

	/**
	 * Builds the prefix of an exception message for the given location.
	 */
	public static String errorPrefix(String location) {
		return new StringBuffer("Exception in ").append(location).append(": ").toString();
	}

	/**
	 * A linear scan of the 16 table entries. Callers pass a char, which widens to the int
	 * parameter.
	 */
	private static boolean isHexDigit(int c) {
		for (int i = 0; i < hexDigits.length; i++) {
			if (hexDigits[i] == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies a hex string into a zero-filled buffer of the given size;
	 * characters that are not valid hex digits stay '0'.
	 */
	public static String filterHex(String hex, int size) {
		char[] buf = new char[size];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = '0';
		}
		// Input character i lands at position i, so a string longer than `size` throws
		// `ArrayIndexOutOfBoundsException`. Example: `filterHex("1g3", 5)` gives "10300".
		for (int i = 0; i < hex.length(); i++) {
			if (isHexDigit(hex.charAt(i))) {
				buf[i] = hex.charAt(i);
			}
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			result.append(buf[i]);
		}
		return result.toString().trim();
	}

	/**
	 * Matching is exact and case-sensitive, so "True" or " true" throws `RuntimeException`.
	 */
	public static boolean parseFlag(String value) {
		if (value.equals("false")) {
			return false;
		} else if (value.equals("true")) {
			return true;
		} else {
			throw new RuntimeException(new StringBuffer("RenraZoUtil: getBooleanValueFromString: invalid value ").append(value).toString());
		}
	}

	/**
	 * Splits a string into tokens using the given separator character.
	 * Empty tokens are discarded.
	 */
	public static String[] split(String input, char separator) {
		Vector tokens = new Vector();
		StringBuffer current = new StringBuffer();

		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == separator) {
				// Each token is trimmed and blank ones are dropped, so `split("a, ,b ", ',')`
				// gives {"a", "b"}.
				String token = current.toString().trim();
				if (token.length() > 0) {
					tokens.addElement(token);
				}
				current = new StringBuffer();
			} else {
				current.append(input.charAt(i));
			}
		}

		String lastToken = current.toString().trim();
		if (lastToken.length() > 0) {
			tokens.addElement(lastToken);
		}

		if (tokens.size() > 0) {
			String[] result = new String[tokens.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = (String) tokens.elementAt(i);
			}
			return result;
		}

		// Returns null, not an empty array, when the input is empty or holds only separators and
		// whitespace.
		return null;
	}

	/**
	 * Formats a byte count as kilobytes, rounding up.
	 */
	public static String formatSize(int bytes) {
		// Rounds up: 1025 bytes gives ceil(1.0009) = "2 kb", 1024 gives "1 kb" and 0 gives "0 kb".
		return new StringBuffer(
				String.valueOf((int) Math.ceil(bytes / 1024.0))).append(" kb").toString();
	}

	/**
	 * Returns the exception message if available, otherwise the class name.
	 */
	public static String errorText(Throwable e) {
		String msg = e.getMessage();
		// A null or empty message falls back to the class name, so the result is never empty.
		return msg != null && msg.length() > 0 ? e.getMessage() : e.getClass().getName();
	}

	/**
	 * Converts a null-terminated character array to a trimmed string.
	 */
	public static String charsToString(char[] buffer) {
		StringBuffer sb = new StringBuffer();
		// Stops at the first NUL character, so anything after it in the buffer is ignored.
		for (int i = 0; i < buffer.length && buffer[i] != 0; i++) {
			sb.append(buffer[i]);
		}
		return sb.toString().trim();
	}

	/**
	 * Reads a short-prefixed string from the stream.
	 */
	public static String readString(DataInputStream input) throws IOException {
		// The length prefix is a signed 16-bit value. A negative prefix makes the array allocation
		// throw `NegativeArraySizeException`. Bytes are decoded with the platform default charset.
		byte[] buf = readFully(input, input.readShort());
		return new String(buf);
	}

	/**
	 * Reads an int-prefixed byte array from the stream.
	 */
	public static byte[] readBytes(DataInputStream input) throws IOException {
		return readFully(input, input.readInt());
	}

	/**
	 * Reads exactly the given number of bytes from the stream into a buffer.
	 * Throws RuntimeException if the stream ends before all bytes are read.
	 */
	private static byte[] readFully(DataInputStream input, int size) throws IOException {
		byte[] buf = new byte[size];
		int totalRead = 0;

		// `read` may return fewer bytes than requested, so the offset advances until `size` bytes
		// have arrived or the stream signals its end with -1.
		while (totalRead != size) {
			int read = input.read(buf, totalRead, size - totalRead);
			if (read == -1) {
				break;
			}
			totalRead += read;
		}

		if (totalRead != size) {
			throw new RuntimeException(
					new StringBuffer("readStreamIntoBuffer: could not read whole stream: ")
					.append(totalRead).append('/').append(size).toString());
		}

		return buf;
	}

	/**
	 * Reads a UTF string from the byte array.
	 */
	public static String fromBytes(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		try {
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);
			return dataStream.readUTF();
		} finally {
			// Each close has its own try, so a failure closing one stream neither skips closing
			// the other nor replaces the returned value.
			try {
				byteStream.close();
			} catch (Exception ignored) {
			}
			try {
				dataStream.close();
			} catch (Exception ignored) {
			}
		}
	} // end fromBytes

	/**
	 * Writes a string to a byte array using UTF encoding.
	 */
	public static byte[] toBytes(String data) throws IOException {
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try {
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			// `writeUTF` writes a two-byte length before the modified UTF-8 bytes, which is the
			// layout `fromBytes` reads back.
			dataStream.writeUTF(data);
			// The bytes are taken inside the try, before the `finally` block closes the streams.
			return byteStream.toByteArray();
		} finally {
			try {
				byteStream.close();
			} catch (Exception ignored) {
			}
			try {
				dataStream.close();
			} catch (Exception ignored) {
			}
		}
	} // end toBytes

	/**
	 * Reads a short-prefixed pipe-separated list of strings into an array.
	 */
	public static String[] readStringArray(DataInputStream input) throws IOException {
		// Expected layout: a short element count, then a short-prefixed string in which every
		// element, including the last, ends with '|'. Example: count 2 and "ab|c|" give {"ab",
		// "c"}. A missing terminator makes `indexOf` return -1 and `substring` throw.
		int count = input.readShort();
		String[] result = new String[count];

		String combined = readString(input);
		int pos = 0; // read position

		for (int i = 0; i < result.length; i++) {
			int delimiterIndex = combined.indexOf("|", pos);
			result[i] = combined.substring(pos, delimiterIndex);
			pos = delimiterIndex + 1; // advance past the "|"
		}

		return result;
	}

	/**
	 * Zero-pads a number to 2 digits: 1 becomes "01".
	 */
	public static String twoDigits(int number) {
		StringBuffer sb = new StringBuffer();
		sb.append(number);
		// Pads only: 7 gives "07", while 123 and -5 are returned unchanged because they already
		// have two or more characters.
		while (sb.length() < 2) {
			sb.insert(0, "0");
		}
		return sb.toString();
	}
}
