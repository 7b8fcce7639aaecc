/*
 * Stand-in for a GPS receiver on a serial port. MicroEmulator opens "comm:" URLs through a class
 * org.microemu.cldc.comm.Connection, which it lacks; this is that class. The receiver is plugged
 * into the port named by the system property gps.serial (default: the first port of
 * microedition.commports) and sends the NMEA track file named by gps.track; on any other port,
 * or with no track named, there is no receiver.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

import stubs.NmeaTrack;

public class Connection implements ClosedConnection, CommConnection {

	private int baudRate;
	private NmeaTrack track;

	/** "comm:PORT;baudrate=N" */
	public javax.microedition.io.Connection open(String name) throws IOException {
		String[] parts = name.substring("comm:".length()).split(";");
		String port = parts[0];
		File file = NmeaTrack.named();
		if (file == null || !port.equals(receiverPort())) {
			throw new IOException("No GPS receiver at " + port);
		}
		Connection connection = new Connection();
		connection.baudRate = 9600;
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].startsWith("baudrate=")) {
				connection.baudRate = Integer.parseInt(parts[i].substring("baudrate=".length()));
			}
		}
		connection.track = new NmeaTrack(file);
		return connection;
	}

	/** The port the serial receiver is plugged into. */
	public static String receiverPort() {
		String ports = System.getProperty("microedition.commports", "COM1");
		return System.getProperty("gps.serial", ports.split(",")[0].trim());
	}

	public InputStream openInputStream() {
		return track;
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(track);
	}

	/** The receiver takes no commands: what is written goes nowhere. */
	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) {
			}
		};
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudRate) {
		int previous = this.baudRate;
		this.baudRate = baudRate;
		return previous;
	}

	public void close() {
		track.close();
	}
}
