/*
 * Stand-in for a Bluetooth GPS receiver: a device on BlueCove's emulated Bluetooth stack that
 * offers the serial port service (UUID 0x1101) and sends the NMEA track file named by gps.track
 * to whoever connects. Its main starts the emulated stack's in-process server and the receiver,
 * prints the receiver's address and channel, then runs the program it is given (MicroEmulator) in
 * the same JVM, so that the MIDlet reaches the receiver through its btspp:// URL.
 *
 * Start: mvn -q test-compile exec:exec -Dgps.track=stubs/track-vienna.nmea
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class GpsReceiver extends Thread {

	private final File track;
	private String address;
	private IOException failure;

	private GpsReceiver(File track) {
		this.track = track;
		setDaemon(true);
	}

	private static Object phoneAdapter;

	/**
	 * The emulated stack, with its server in this JVM. Each receiver is a device of its own, on its own
	 * thread; every other thread, the MIDlet's among them, uses the phone's adapter.
	 */
	public static synchronized void useEmulatedBluetooth() throws BluetoothStateException {
		if (System.getProperty("bluecove.stack") == null) {
			System.setProperty("bluecove.stack", "emulator");
		}
		if (System.getProperty("bluecove.emu.rmiRegistryPort") == null) {
			System.setProperty("bluecove.emu.rmiRegistryPort", "0");
		}
		if (phoneAdapter == null) {
			phoneAdapter = BlueCoveImpl.getThreadBluetoothStackID();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(phoneAdapter);
		}
	}

	/** Switches a new receiver on; returns its Bluetooth address and channel, as "ADDRESS:CHANNEL". */
	public static synchronized String start(File track) throws IOException {
		useEmulatedBluetooth();
		GpsReceiver receiver = new GpsReceiver(track);
		synchronized (receiver) {
			receiver.start();
			while (receiver.address == null && receiver.failure == null) {
				try {
					receiver.wait();
				} catch (InterruptedException e) {
					throw new IOException("interrupted");
				}
			}
		}
		if (receiver.failure != null) {
			throw receiver.failure;
		}
		return receiver.address;
	}

	public void run() {
		StreamConnectionNotifier service;
		try {
			EmulatorTestsHelper.useThreadLocalEmulator();
			service = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + new UUID(0x1101)
					+ ";name=GPS receiver");
			ServiceRecord record = LocalDevice.getLocalDevice().getRecord(service);
			String url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			// btspp://ADDRESS:CHANNEL;...
			String where = url.substring("btspp://".length(), url.indexOf(';'));
			synchronized (this) {
				address = where.toUpperCase();
				notifyAll();
			}
		} catch (IOException e) {
			synchronized (this) {
				failure = e;
				notifyAll();
			}
			return;
		}
		while (true) {
			try {
				StreamConnection client = service.acceptAndOpen();
				send(client);
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Sends the track until the client goes away. */
	private void send(StreamConnection client) {
		try {
			NmeaTrack sentences = new NmeaTrack(track);
			OutputStream out = client.openOutputStream();
			for (int b; (b = sentences.read()) != -1;) {
				out.write(b);
				if (b == '\n') {
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/** Receiver on, then the given main class with the rest of the arguments. */
	public static void main(String[] args) throws Exception {
		File track = NmeaTrack.named();
		if (track != null) {
			String where = start(track);
			int colon = where.indexOf(':');
			System.out.println("GPS receiver stand-in sending " + track + ": Bluetooth address "
					+ where.substring(0, colon) + ", channel " + where.substring(colon + 1) + "; serial port "
					+ org.microemu.cldc.comm.Connection.receiverPort());
		} else {
			useEmulatedBluetooth();
			System.out.println("No GPS receiver: name a track file with -Dgps.track=...");
		}
		Method main = Class.forName(args[0]).getMethod("main", String[].class);
		main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
