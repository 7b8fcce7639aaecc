/*
 * Runs GetGPSData in the v3 MIDlet against GpsReceiver over emulated Bluetooth and against a
 * serial port, with ChartServer running. Tests pick the receiver in MainSettings before or after
 * logging on, fetch a fix from a chart's Settings or from the debug main menu, and check the
 * received NMEA position. They also check how it lands in My MobileLocation and Use Location, and
 * the errors for a missing receiver or a track without a fix.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GpsReceiver;

/** GetGPSData in the v3 MIDlet, from the GPS receiver stand-ins over Bluetooth and a serial port. */
public class V3GpsTest extends ChartServerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// The emulator offers exactly these two serial ports, so choice index 0 is COM1 and index
		// 1 is COM2.
		System.setProperty("microedition.commports", "COM1,COM2");
		GpsReceiver.useEmulatedBluetooth();
	}

	/** Main Settings for a Bluetooth receiver at "ADDRESS:CHANNEL". */
	private static void useBluetooth(Phone phone, String receiver, boolean keepOpen) {
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		phone.choose(null, 1, keepOpen);
		// The receiver string is a 12-character address, a colon and a channel. For
		// "0B10000000FF:3", the address is the first 12 characters, and channel 3 selects choice
		// index 2 of GPS-BT-Port.
		phone.type("GPS-BT-DeviceAddress", receiver.substring(0, 12));
		phone.choose("GPS-BT-Port", Integer.parseInt(receiver.substring(13)) - 1, true);
		phone.press("OK");
		phone.waitForText("MainSettings complete!");
	}

	private static void useSerialPort(Phone phone, int port) {
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		phone.choose("GPS-Type: ", 1, true);
		// Choice 1 of GPS-Type switches to the serial port; the port index picks from the system
		// property's list.
		phone.choose("Gps-Serial-Port", port, true);
		phone.press("OK");
		phone.waitForText("MainSettings complete!");
	}

	/** From the chart's Settings: GPS -> My MobileLocation, GetGPSData. */
	private static void getGpsData(Phone phone) {
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		phone.select("GPS -> My MobileLocation");
		phone.waitForTitle("GPS -> My MobileLocation");
		phone.press("GetGPSData");
	}

	private static void assertMyLocation(Phone phone, String latitude, String longitude) {
		phone.press("OK");
		phone.waitForTitle(">Settings");
		phone.select("My MobileLocation");
		phone.waitForTitle("My MobileLocation");
		// Only the first two entries, latitude and longitude, are compared. A fetched fix must
		// also make My MobileLocation the selected Use Location.
		assertEquals(Arrays.asList(latitude, longitude), phone.entries().subList(0, 2));
		phone.press("OK");
		phone.waitForTitle(">Settings");
		phone.select("Use Location");
		phone.waitForTitle("Use Location");
		assertEquals("My MobileLocation", phone.entries().get(phone.selectedIndex()));
	}

	@Test
	public void bluetoothReceiverFillsMyMobileLocationAndAKeptConnectionReadsAgain() throws Exception {
		String receiver = GpsReceiver.start(new File("stubs/track-vienna.nmea"));
		Phone phone = V3.started();
		useBluetooth(phone, receiver, true);
		phone.logOn("stargazer", "orion");
		phone.waitForText("Welcome stargazer!");
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		getGpsData(phone);
		phone.waitForText("GetGPSData complete!\nNMEA received\nLat: N4812.500\nLong: E01622.333");
		// N4812.500 is 48 degrees and 12.5 minutes, shown as +48:12:30. E01622.333 gives 0.333 ×
		// 60 = 19.98 seconds, shown as 19. East longitudes come out negative in this list.
		assertMyLocation(phone, "Lat. +48:12:30", "Long. -16:22:19");

		// With the connection kept open, a second GetGPSData on the same receiver must read a
		// position again.
		phone.press("Back");
		phone.waitForTitle(">Settings");
		phone.select("GPS -> My MobileLocation");
		phone.waitForTitle("GPS -> My MobileLocation");
		phone.press("GetGPSData");
		phone.waitForText("GetGPSData complete!\nNMEA received\nLat: N4812.500");
	}

	@Test
	public void serialReceiverFillsMyMobileLocation() throws Exception {
		System.setProperty("gps.track", "stubs/track-sydney.nmea");
		Phone phone = V3.started();
		useSerialPort(phone, 0);
		phone.logOn("maria", "vega42");
		phone.waitForText("Welcome maria!");
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		getGpsData(phone);
		phone.waitForText("GetGPSData complete!\nNMEA received\nLat: S3351.800\nLong: E15112.600");
		// S3351.800 turns into -33:51:48 (0.8 × 60 = 48 seconds), and E15112.600 into -151:12:36.
		assertMyLocation(phone, "Lat. -33:51:48", "Long. -151:12:36");
	}

	@Test
	public void withDebugOnTheMainMenuShowsTheRawSentence() throws Exception {
		String receiver = GpsReceiver.start(new File("stubs/track-vienna.nmea"));
		Phone phone = V3.loggedOn();
		useBluetooth(phone, receiver, false);
		phone.press("DebugON");
		phone.waitForText("Toggle Debug complete!\nDebug:ON");
		phone.press("*GetGPSData");
		phone.waitForText("*GetGPSData complete!\nNMEA received\nLat: N4812.500\nLong: E01622.333\n*** debugInfo ***\n"
				+ "$GPGGA,201530,4812.500,N,01622.333,E,1,08,0.9,171.0,M,46.9,M,,*44");
		phone.press("DebugOFF");
		phone.waitForText("Debug:OFF");
		assertTrue(phone.commands().contains(">Go Now"));
	}

	@Test
	public void aReceiverThatIsNotThereGivesTheConnectError() throws Exception {
		System.setProperty("gps.track", "stubs/track-sydney.nmea");
		Phone phone = V3.loggedOn();
		// No receiver is started at this address, so the connect error names the btspp URL built
		// from it.
		useBluetooth(phone, "0B10000000FF:3", false);
		phone.press("DebugON");
		phone.press("*GetGPSData");
		phone.waitForText("*GetGPSData error!\nCould not connect - BLUETOOTH: btspp://0B10000000FF:3\n");

		useSerialPort(phone, 1);
		phone.press("*GetGPSData");
		phone.waitForText("*GetGPSData error!\nCould not connect - COMM_PORT: comm:COM2;baudrate=4800\n");
	}

	@Test
	public void aReceiverWithoutAValidSentenceTimesOut() throws Exception {
		String receiver = GpsReceiver.start(new File("stubs/track-nofix.nmea"));
		Phone phone = V3.loggedOn();
		useBluetooth(phone, receiver, false);
		phone.press("DebugON");
		phone.press("*GetGPSData");
		// The wait is stretched to 40 s from the default 20 for the timeout message. The track
		// never yields a valid sentence.
		phone.waitFor("the GPS timeout", () -> phone.text().startsWith("*GetGPSData error!\nTimout for GPS BLUETOOTH: btspp://"), 40);
	}
}
