/*
 * Checks that Main Settings survive a restart and validate their fields, then drives the chart's
 * Settings list. Each entry opens a choice list whose preselected value is checked and replaced,
 * and OK sends everything with the next chart request. The values ChartServer returns with that
 * chart are what the lists preselect afterwards. The helpers open Settings from a Go Now chart,
 * change or only read one entry, and fetch ChoiceGroups by label.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;


/** The v3 Main Settings, the chart's Settings list and My MobileLocation. */
public class V3SettingsTest extends ChartServerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// microedition.commports is the system property listing a device's serial ports; setting
		// it before any test makes the Gps-Serial-Port group offer COM1 and COM2.
		System.setProperty("microedition.commports", "COM1,COM2");
	}

	private static ChoiceGroup group(Phone phone, String label) {
		return (ChoiceGroup) phone.item(label);
	}

	private static String chosen(Phone phone, String label) {
		ChoiceGroup group = group(phone, label);
		return group.getString(group.getSelectedIndex());
	}

	@Test
	public void mainSettingsAreSavedAndShownAgainAfterARestart() throws Exception {
		Phone phone = V3.started();
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		ChoiceGroup flags = group(phone, null);
		assertTrue(flags.isSelected(0));
		assertFalse(flags.isSelected(1));
		assertTrue(flags.isSelected(2));
		assertEquals("localhost", ((TextField) phone.item("Host")).getString());
		phone.choose(null, 0, false);
		phone.choose(null, 1, true);
		phone.choose(null, 2, false);
		phone.type("Host", "sky.example.org");
		phone.choose("GPS-Type: ", 1, true);
		phone.type("GPS-BT-DeviceAddress", "00a0c9f1b2d3");
		// Index 4 of the port list comes back as 5 after the restart, so its entries start at 1.
		phone.choose("GPS-BT-Port", 4, true);
		phone.choose("Gps-Serial-Port", 1, true);
		phone.choose("GPS-Serial-Baudrate", 1, true);
		phone.press("OK");
		phone.waitForText("MainSettings complete!\nGps-Connection closed!\n");

		phone.restart();
		phone.waitForText("Please logon!");
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		flags = group(phone, null);
		assertEquals(Arrays.asList(false, true, false),
				Arrays.asList(flags.isSelected(0), flags.isSelected(1), flags.isSelected(2)));
		assertEquals("sky.example.org", ((TextField) phone.item("Host")).getString());
		assertEquals("COMM_PORT", chosen(phone, "GPS-Type: "));
		// The address typed in lower case is stored upper-cased.
		assertEquals("00A0C9F1B2D3", ((TextField) phone.item("GPS-BT-DeviceAddress")).getString());
		assertEquals("5", chosen(phone, "GPS-BT-Port"));
		assertEquals("COM2", chosen(phone, "Gps-Serial-Port"));
		assertEquals("9600", chosen(phone, "GPS-Serial-Baudrate"));
		phone.press("Back");
		phone.waitForTitle("*RenraZo*");
		phone.press("About");
		phone.waitForText("*Database:");
		assertTrue(phone.text(), phone.text().contains("\nhttp://sky.example.org\ncomm:COM2;baudrate=9600\n"));
	}

	@Test
	public void mainSettingsRefuseABadBluetoothAddressAndTakeTheDefaultForAShortHost() throws Exception {
		Phone phone = V3.started();
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		// G is not a hex digit: after the alert the field holds 120400000000, with the G turned
		// into 0 and the rest filled with zeros to 12 characters.
		phone.type("GPS-BT-DeviceAddress", "12G4");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		assertEquals("GPS-BT-DeviceAddress must contain 12 characters: 0 - 9 and  A - F!", phone.text());
		phone.press("OK");
		phone.waitForTitle("MainSettings");
		assertEquals("120400000000", ((TextField) phone.item("GPS-BT-DeviceAddress")).getString());

		phone.type("Host", "ab");
		phone.press("OK");
		phone.waitForText("MainSettings complete!");
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		assertEquals("www.host.example", ((TextField) phone.item("Host")).getString());
		assertEquals("120400000000", ((TextField) phone.item("GPS-BT-DeviceAddress")).getString());
	}

	/**
	 * Logs the user on, opens a Go Now chart and opens its Settings list, the starting point of
	 * both Settings tests.
	 */
	private static Phone onChart(String user, String password) throws Exception {
		Phone phone = V3.loggedOn(user, password);
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		return phone;
	}

	/** Opens a Settings entry, checks the value shown as chosen and chooses another. */
	private static void change(Phone phone, String entry, String shown, String choice) {
		phone.select(entry);
		phone.waitForTitle(entry);
		// The entries are added to the failure message, so a mismatch shows the whole list.
		assertEquals(entry + phone.entries(), shown, phone.entries().get(phone.selectedIndex()));
		phone.select(choice);
		phone.waitForTitle(">Settings");
	}

	/**
	 * Leaves with Back, so reading a value changes nothing.
	 */
	private static String shown(Phone phone, String entry) {
		phone.select(entry);
		phone.waitForTitle(entry);
		String value = phone.entries().get(phone.selectedIndex());
		phone.press("Back");
		phone.waitForTitle(">Settings");
		return value;
	}

	@Test
	public void okSendsTheChangedSettingsAndTheChartBringsThemBack() throws Exception {
		Phone phone = onChart("stargazer", "orion");
		assertEquals(Arrays.asList("Chart", "Zoom", "Star Mag Change", "Object Mag Limit", "Grey Scale Quality",
				"Hours Later", "GPS -> My MobileLocation", "My MobileLocation", "Use Location", "Use Eyepiece",
				"Use Color Scheme"), phone.entries());
		assertTrue(phone.commands().contains("Back"));

		phone.select("Chart");
		phone.waitForTitle("Chart");
		// Elements 6 and 7 exclude each other: ticking one clears the other, as the next asserts
		// show in both directions.
		ChoiceGroup types = group(phone, "");
		assertEquals("Show only selected object", types.getString(6));
		assertEquals("Show all objects", types.getString(7));
		assertTrue(types.isSelected(7));
		phone.choose("", 6, true);
		assertTrue(types.isSelected(6));
		assertFalse(types.isSelected(7));
		phone.choose("", 7, true);
		assertFalse(types.isSelected(6));
		phone.choose("", 6, true);
		phone.choose("", 0, true);
		phone.press("OK");
		phone.waitForTitle(">Settings");
		assertTrue(phone.commands().contains("OK"));

		// The shown values are ChartServer's View defaults: mag limit 10, grey scale 4, location 1
		// (Vienna) and eyepiece 0 (None).
		change(phone, "Zoom", "No change", "Zoom in 2");
		change(phone, "Star Mag Change", "0", "+2");
		change(phone, "Object Mag Limit", "10", "12");
		change(phone, "Grey Scale Quality", "4 medium", "6 highest");
		change(phone, "Hours Later", "Current date", "+3");
		change(phone, "Use Location", "Vienna", "Greenwich");
		change(phone, "Use Eyepiece", "None", "10 mm");
		change(phone, "Use Color Scheme", "Standard", "Green");
		phone.press("OK");
		String details = phone.waitForChart("Settings changed");
		// takeSettings adds the zoom step to the stored zoom and clamps it to -5..5, so 0 + 2
		// gives Zoom 2; Greenwich is location 2, LOCATIONS[1].
		assertTrue(details, details.contains("Zoom 2\nLocation Greenwich"));

		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		// These values come from the chart answer, where writeView sends back what takeSettings
		// stored.
		assertEquals("+2", shown(phone, "Star Mag Change"));
		assertEquals("12", shown(phone, "Object Mag Limit"));
		assertEquals("6 highest", shown(phone, "Grey Scale Quality"));
		assertEquals("+3", shown(phone, "Hours Later"));
		assertEquals("Greenwich", shown(phone, "Use Location"));
		assertEquals("10 mm", shown(phone, "Use Eyepiece"));
		phone.select("Chart");
		phone.waitForTitle("Chart");
		types = group(phone, "");
		// The eight elements follow View's eight SB flags in order, whose defaults are false,
		// true, true, false, false, false, false, true; element 0 was ticked and 6 took over from
		// 7, giving this list.
		assertEquals(Arrays.asList(true, true, true, false, false, false, true, false), Arrays.asList(
				types.isSelected(0), types.isSelected(1), types.isSelected(2), types.isSelected(3),
				types.isSelected(4), types.isSelected(5), types.isSelected(6), types.isSelected(7)));
		phone.press("Back");
		phone.waitForTitle(">Settings");

		// The value is changed again and sent, then Settings is left with Back; reopening must
		// still show 5, the value the last chart brought back.
		change(phone, "Object Mag Limit", "12", "5");
		phone.press("OK");
		phone.waitForChart("Settings changed");
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		phone.press("Back");
		phone.waitForCanvas();
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		assertEquals("5", shown(phone, "Object Mag Limit"));
	}

	@Test
	public void myMobileLocationEditsCoordinatesTimezoneAndUseAsCurrent() throws Exception {
		Phone phone = onChart("maria", "vega42");
		phone.select("My MobileLocation");
		phone.waitForTitle("My MobileLocation");
		// These are View's default latitude and longitude, and timezone 1 shown as GMT +1 hours.
		assertEquals(Arrays.asList("Lat. +48:12:30", "Long. -016:22:20", "Tz. GMT +1 hours"), phone.entries());
		assertTrue(phone.commands().contains("Use as current"));

		phone.select("Lat.");
		phone.waitForTitle("Latitude (+)");
		// 95 is outside the 0..89 degrees allowed for latitude.
		phone.type("Degree", "95");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		assertEquals("Allowed values for\nDegree:0..89\nMinutes:0..59\nSeconds:0..59", phone.text());
		phone.press("OK");
		phone.waitForTitle("Latitude (+)");
		phone.type("Degree", "51");
		phone.type("Minutes", "28");
		phone.type("Seconds", "4");
		phone.press("+/-");
		phone.waitForTitle("Latitude (-)");
		phone.press("OK");
		phone.waitForTitle("My MobileLocation");

		phone.select("Long.");
		phone.waitForTitle("Longitude (-)");
		// 150 degrees pass for longitude; the alert comes from minutes 60, beyond 0..59, and its
		// text is not checked here.
		phone.type("Degree", "150");
		phone.type("Minutes", "60");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		phone.press("OK");
		phone.waitForTitle("Longitude (-)");
		phone.type("Minutes", "7");
		phone.press("OK");
		phone.waitForTitle("My MobileLocation");

		phone.select("Tz.");
		phone.waitForTitle("Timezone");
		assertEquals("+1", phone.entries().get(phone.selectedIndex()));
		phone.select("+10");
		phone.waitForTitle("My MobileLocation");
		// Seconds 4 shows as 04 and the latitude is negative after +/-; the longitude keeps its
		// old 20 seconds, giving -150:07:20.
		assertEquals(Arrays.asList("Lat. -51:28:04", "Long. -150:07:20", "Tz. GMT +10 hours"), phone.entries());
		phone.press("Use as current");
		phone.waitFor("Use as current to go", () -> !phone.commands().contains("Use as current"));
		phone.press("OK");
		phone.waitForTitle(">Settings");
		phone.press("OK");
		String details = phone.waitForChart("Settings changed");
		// A location outside 1..3 makes locationName report My MobileLocation with the view's
		// latitude and longitude.
		assertTrue(details, details.contains("Location My MobileLocation -51:28:04 -150:07:20"));

		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		phone.select("Use Location");
		phone.waitForTitle("Use Location");
		assertEquals(Arrays.asList("Vienna", "Greenwich", "Sydney", "My MobileLocation"), phone.entries());
		// My MobileLocation is added as the fourth location and is selected, at index 3.
		assertEquals(3, phone.selectedIndex());
	}
}
