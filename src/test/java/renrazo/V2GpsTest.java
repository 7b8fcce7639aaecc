package renrazo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;


/** GetGPS in the v2 MIDlet, from the GPS receiver stand-in on a serial port. */
public class V2GpsTest extends ChartServerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("microedition.commports", "COM1,COM2");
	}

	/** Main Settings' GPS port, a chart, then Settings, GPS -> My MobileLocation, GetGPS. */
	private static Phone getGps(String port, String track) throws Exception {
		System.setProperty("gps.track", track);
		Phone phone = V2.loggedOn("stargazer", "orion");
		phone.press("Main Settings");
		phone.waitForTitle("Main Settings");
		phone.type("GpsPort", port);
		phone.press("OK");
		phone.waitForTitle("*RenraZo*");
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		phone.select("GPS -> My MobileLocation");
		phone.waitForTitle("GPS -> My MobileLocation");
		phone.press("GetGPS");
		return phone;
	}

	@Test
	public void serialReceiverFillsMyMobileLocation() throws Exception {
		Phone phone = getGps("COM1", "stubs/track-vienna.nmea");
		phone.waitForText("GetGPS complete!\nNMEA Lat N4812.500 Long E01622.333 received");
		phone.press("OK");
		phone.waitForTitle(">Settings");
		phone.select("My MobileLocation");
		phone.waitForTitle("My MobileLocation");
		assertEquals(Arrays.asList("Lat. +48:12:30", "Long. -16:22:19"), phone.entries().subList(0, 2));
	}

	@Test
	public void aReceiverThatIsNotThereGivesTheErrorAndOneWithoutAFixIsWaitedFor() throws Exception {
		Phone phone = getGps("COM9", "stubs/track-vienna.nmea");
		phone.waitForText("GetGPS error!\nCould not connect: comm:COM9;baudrate=4800");

		// the first GGA sentence has no position, the next one has (v2 checks no checksum)
		phone = getGps("COM1", "stubs/track-nofix.nmea");
		phone.waitForText("GetGPS complete!\nNMEA Lat N4807.038 Long E01131.000 received");
	}
}
