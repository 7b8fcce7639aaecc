/*
 * Part of the GPS receiver stand-ins: the NMEA sentences of a track file, sent line by line and
 * over again, as a receiver sends its sentences for as long as it is on. The file is named by the
 * system property gps.track.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class NmeaTrack extends InputStream {

	/** Pause between two sentences, in milliseconds. */
	static final int PAUSE = 20;

	private final List<String> sentences;
	private int next = 0;
	private byte[] line = new byte[0];
	private int position = 0;
	private volatile boolean closed = false;

	public NmeaTrack(File file) throws IOException {
		sentences = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
		if (sentences.isEmpty()) {
			throw new IOException("empty track " + file);
		}
	}

	/** The track file that the receivers send, or null when no receiver is on. */
	public static File named() {
		String name = System.getProperty("gps.track");
		return name == null || name.trim().length() == 0 ? null : new File(name.trim());
	}

	public int read() throws IOException {
		if (closed) {
			return -1;
		}
		if (position == line.length) {
			try {
				Thread.sleep(PAUSE);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
			line = (sentences.get(next++ % sentences.size()) + "\r\n").getBytes(StandardCharsets.US_ASCII);
			position = 0;
		}
		return line[position++] & 0xff;
	}

	public void close() {
		closed = true;
	}
}
