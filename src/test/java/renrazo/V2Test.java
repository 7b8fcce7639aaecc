/*
 * Drives the v2 MIDlet through its menus, forms, lists and chart canvas, with the ChartServer that
 * ChartServerTest runs on port 8080. Each test gets its Phone from V2.started or V2.loggedOn,
 * which point Host at localhost. Every press, select or key is followed by a wait for a title, a
 * text or a chart Details text before the next step. Charts are recognised only by a part of their
 * Details alert, which Phone.waitForChart reads and dismisses again.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;


/** The v2 MIDlet's jobs against the chart server stand-in. */
public class V2Test extends ChartServerTest {

	/**
	 * Logs on as stargazer and waits for the first chart, so the canvas is current when the caller
	 * gets the Phone.
	 */
	private static Phone onChart() throws Exception {
		Phone phone = V2.loggedOn("stargazer", "orion");
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		return phone;
	}

	@Test
	public void mainSettingsAreKeptAcrossARestart() throws Exception {
		Phone phone = new Phone("RenraZoMidlet");
		phone.waitForText("Please logon!");
		phone.press("Main Settings");
		phone.waitForTitle("Main Settings");
		// Passing a null label finds the form's item that has no label or an empty one; here that
		// is the flags choice group, whose second flag is on by default.
		ChoiceGroup flags = (ChoiceGroup) phone.item(null);
		assertEquals("limit NightSky to size of display", flags.getString(0));
		assertTrue(flags.isSelected(1));
		phone.choose(null, 0, false);
		phone.choose(null, 1, false);
		phone.type("Host", "sky.example.org");
		phone.type("GpsPort", "COM7");
		phone.type("GPSBaudrate", "9600");
		phone.press("OK");
		phone.waitForTitle("*RenraZo*");

		// The restart keeps the record stores, so the unticked flags and the three typed fields
		// must come back from storage.
		phone.restart();
		phone.waitForText("Please logon!");
		phone.press("Main Settings");
		phone.waitForTitle("Main Settings");
		flags = (ChoiceGroup) phone.item(null);
		assertFalse(flags.isSelected(0));
		assertFalse(flags.isSelected(1));
		assertEquals("sky.example.org", ((TextField) phone.item("Host")).getString());
		assertEquals("COM7", ((TextField) phone.item("GpsPort")).getString());
		assertEquals("9600", ((TextField) phone.item("GPSBaudrate")).getString());

		phone.type("Host", "ab");
		phone.press("OK");
		phone.waitForTitle("*RenraZo*");
		phone.press("About");
		phone.waitForTitle("About");
		assertTrue(phone.text(), phone.text().contains("\n*Conn:http://www.renrazo.example\n"));
	}

	@Test
	public void logonChecksAndLogoff() throws Exception {
		Phone phone = V2.started();
		phone.press(">Logon");
		phone.waitForTitle(">Logon");
		phone.type("User", "stargazer");
		phone.press("OK");
		// Only the user is filled in, so the MIDlet refuses with an alert before any connection is
		// made.
		phone.waitForScreen(Alert.class);
		assertEquals("User/Password incomplete", phone.text());
		phone.press("OK");
		phone.waitForTitle(">Logon");
		phone.type("Password", "wrong");
		phone.press("OK");
		phone.waitForText(">Logon error!\nWrong password for user stargazer");
		// waitForText only checks for the prefix "Unknown user ", so how the server sends back the
		// Cyrillic name is not checked.
		phone.logOn("Юрий", "orion");
		phone.waitForText(">Logon error!\nUnknown user ");

		phone.logOn("stargazer", "orion");
		phone.waitForText(">Logon complete!\nWelcome stargazer!\nChoose Option >Go... to view the NightSky");
		assertTrue(phone.commands().containsAll(Arrays.asList(">Go Now", ">Go Best Now", ">Go Solarsystem",
				">Go Catalog", ">Go Constellation", ">Go Local Sky", ">Logoff")));
		phone.press(">Logoff");
		phone.waitForTitle(">Logoff");
		assertTrue(phone.text().startsWith("Confirm logoff stargazer with Option 'Ok'"));
		phone.press("OK");
		phone.waitForText(">Logoff complete!\nGoodbye stargazer!");
		assertTrue(phone.commands().contains(">Logon"));
		assertFalse(phone.commands().contains(">Go Now"));
	}

	@Test
	public void theGoListsAskForTheirCharts() throws Exception {
		Phone phone = V2.loggedOn("stargazer", "orion");
		phone.press(">Go Best Now");
		phone.waitForTitle("Best");
		// The Best list starts with the Moon. Choosing an entry by its prefix asks for that
		// object's chart and adds a command named after it.
		assertEquals("Moon", phone.entries().get(0));
		phone.select("Jupiter");
		phone.waitForChart("Object Jupiter, Planet");
		assertTrue(phone.commands().contains(">Jupiter"));

		phone.press(">Go Solarsystem");
		phone.waitForTitle(">Go Solarsystem");
		phone.select("Mars");
		phone.waitForChart("Object Mars");
		phone.press(">Go Local Sky");
		phone.waitForTitle(">Go Local Sky");
		phone.select("Low North");
		phone.waitForChart("Local sky lN");
		phone.press(">Go Constellation");
		phone.waitForTitle(">Go Constellation");
		// The constellation list is paged: after More Entries, the first entry must be Cetus
		// before Cygnus can be chosen.
		phone.press("More Entries");
		phone.waitFor("the second page", () -> phone.entries().get(0).equals("Cetus"));
		phone.select("Cygnus");
		phone.waitForChart("Constellation Cygnus");
		phone.press(">Go Brightest");
		phone.waitForTitle(">Go Brightest");
		phone.select("Vega");
		phone.waitForChart("Object Vega");
		phone.press(">Go Best");
		phone.waitForTitle("Best");
		phone.select("Deneb");
		phone.waitForChart("Object Deneb");
		phone.press(">Deneb");
		phone.waitForChart("Object Deneb");

		phone.press(">Go Catalog");
		phone.waitForTitle(">Go Catalog");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		assertEquals("Insert object number", phone.text());
		phone.press("OK");
		phone.waitForTitle(">Go Catalog");
		// The catalog field has no label, hence null. The typed number is sent with an "M "
		// prefix: 45 gives M 45, and 4 gives the server's unknown-object error for M 4.
		phone.type(null, "45");
		phone.press("OK");
		phone.waitForChart("Object M 45, Pleiades");
		phone.press(">Go Catalog");
		phone.waitForTitle(">Go Catalog");
		phone.type(null, "4");
		phone.press("OK");
		phone.waitForText("Center Object error!\nUnknown object M 4");
	}

	@Test
	public void theCanvasKeysTapsAndCommands() throws Exception {
		Phone phone = onChart();
		Canvas canvas = (Canvas) phone.current();
		// The canvas middle is where the cursor starts, and the positions asserted below are
		// offsets from it.
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		phone.key(canvas.getKeyCode(Canvas.RIGHT));
		phone.key(canvas.getKeyCode(Canvas.RIGHT));
		phone.key(canvas.getKeyCode(Canvas.DOWN));
		phone.keyRepeated(canvas.getKeyCode(Canvas.UP));
		// After two presses right, one press down and one held up, the cursor's yellow must be
		// painted at x+2, y-5. Key 5 then asks for the chart at the net move of +6 and -4.
		assertEquals("the cursor", 0xffff00, phone.pixel(phone.screen(), x + 1 + 5 - 4, y + 1 - 5 - 1));
		phone.key(Canvas.KEY_NUM5);
		phone.waitForChart("Position " + (x + 6) + "," + (y - 4));

		// The chart is asked for at 20,30, the first tap's point, so the later taps one pixel off
		// count as taps on the cursor.
		phone.tap(20, 30);
		phone.tap(21, 31);
		phone.tap(21, 31);
		phone.waitForChart("Position 20,30");
		// a second tap on the cursor over 10 s after the first is the first of a new pair
		phone.tap(40, 50);
		phone.tap(41, 51);
		// The pause is 500 ms longer than the 10 s pair window, so the next tap starts a new pair.
		Phone.sleep(10500);
		phone.tap(41, 51);
		phone.tap(41, 51);
		phone.waitForChart("Position 40,50");

		phone.key(Canvas.KEY_NUM1);
		phone.waitForChart("Zoom -1");
		phone.key(Canvas.KEY_NUM3);
		phone.waitForChart("Zoom 0");
		// Each press of 7 raises the star magnitude by one, from 0 up to 5. The sixth press gets
		// the "Max reached" alert and no new chart.
		for (int i = 1; i <= 5; i++) {
			phone.key(Canvas.KEY_NUM7);
			phone.waitForChart("Star magnitude " + i);
		}
		phone.key(Canvas.KEY_NUM7);
		phone.waitForScreen(Alert.class);
		assertEquals("Max reached", phone.text());
		phone.press("OK");
		phone.waitForCanvas();
		// Key 9 lowers the magnitude step by step from 5 to -5, eleven values in all, so the loop
		// runs from 4 down to -5. The next press gets "Min reached".
		for (int i = 4; i >= -5; i--) {
			phone.key(Canvas.KEY_NUM9);
			phone.waitForChart("Star magnitude " + i);
		}
		phone.key(Canvas.KEY_NUM9);
		phone.waitForScreen(Alert.class);
		assertEquals("Min reached", phone.text());
		phone.press("OK");
		phone.waitForCanvas();

		// Both ways back to the middle are checked: the star key followed by the Center command,
		// and Reset Cross followed by key 5. Each follows a move left.
		phone.key(canvas.getKeyCode(Canvas.LEFT));
		phone.key(Canvas.KEY_STAR);
		phone.press(">Center Positon");
		phone.waitForChart("Position " + x + "," + y);
		phone.key(canvas.getKeyCode(Canvas.LEFT));
		phone.press("Reset Cross");
		phone.key(Canvas.KEY_NUM5);
		phone.waitForChart("Position " + x + "," + y);

		// The pound key opens the Best list and key 0 opens the constellation list, each straight
		// from the canvas.
		phone.key(Canvas.KEY_POUND);
		phone.waitForTitle("Best");
		phone.press("Back");
		phone.waitForCanvas();
		phone.key(Canvas.KEY_NUM0);
		phone.waitForTitle(">Go Constellation");
		phone.select("Aries");
		phone.waitForChart("Constellation Aries");

		phone.press(">Reset Settings");
		phone.waitForChart("Settings reset");
		phone.press("About");
		phone.waitForTitle("About");
		assertTrue(phone.text(), phone.text().startsWith("RenraZo V 2.1.1\n"));
		phone.press("Back");
		phone.waitForCanvas();
		phone.press("Back");
		phone.waitForText("Hello stargazer!");
		phone.press("Exit");
		// After Exit, the emulator runs another MIDlet, or none. If none, midlet() fails its
		// assertion, which waitFor catches while it keeps polling until a MIDlet of another class
		// is current.
		phone.waitFor("the MIDlet to end", () -> !phone.midlet().getClass().getName().equals("RenraZoMidlet"));
	}

	@Test
	public void theSettingsListAndMyMobileLocationSendTheirChanges() throws Exception {
		Phone phone = V2.loggedOn("maria", "vega42");
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		// The Settings list must hold eleven entries; the loop below changes eight of them.
		assertEquals(11, phone.entries().size());
		phone.select("Chart");
		phone.waitForTitle("Chart");
		// This group's label is empty rather than null, and item("") matches only an empty label.
		// Ticking choice 6 must leave choice 7 unticked.
		phone.choose("", 6, true);
		assertFalse(((ChoiceGroup) phone.item("")).isSelected(7));
		phone.press("OK");
		phone.waitForTitle(">Settings");
		// Each pair is a Settings entry and the value to pick in its sub-list, which has the same
		// title. Picking the value goes straight back to >Settings without an OK.
		for (String[] change : new String[][] {{"Zoom", "Zoom in 3"}, {"Star Mag Change", "-2"},
				{"Object Mag Limit", "8"}, {"Grey Scale Quality", "3 low"}, {"Hours Later", "+12"},
				{"Use Location", "Sydney"}, {"Use Eyepiece", "6 mm"}, {"Use Color Scheme", "Grey"}}) {
			phone.select(change[0]);
			phone.waitForTitle(change[0]);
			phone.select(change[1]);
			phone.waitForTitle(">Settings");
		}
		phone.select("My MobileLocation");
		phone.waitForTitle("My MobileLocation");
		// Degree 90 is refused with an alert, which must be dismissed. Then 12 is typed and +/-
		// flips the sign. Minutes and seconds keep 12 and 30, so the entry reads -12:12:30.
		phone.select("Lat.");
		phone.waitForTitle("Latitude (+)");
		phone.type("Degree", "90");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		phone.press("OK");
		phone.waitForTitle("Latitude (+)");
		phone.type("Degree", "12");
		phone.press("+/-");
		phone.waitForTitle("Latitude (-)");
		phone.press("OK");
		phone.waitForTitle("My MobileLocation");
		phone.select("Tz.");
		phone.waitForTitle("Timezone");
		phone.select("-5");
		phone.waitForTitle("My MobileLocation");
		assertEquals(Arrays.asList("Lat. -12:12:30", "Long. -016:22:20", "Tz. GMT -5 hours"), phone.entries());
		phone.press("OK");
		phone.waitForTitle(">Settings");
		phone.press("OK");
		// Only the final OK on the Settings list sends the changes. The chart's Details must then
		// show the chosen zoom 3 and Sydney.
		String details = phone.waitForChart("Settings changed");
		assertTrue(details, details.contains("Zoom 3\nLocation Sydney"));

		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		phone.select("Object Mag Limit");
		phone.waitForTitle("Object Mag Limit");
		assertEquals("8", phone.entries().get(phone.selectedIndex()));
		phone.press("Back");
		phone.waitForTitle(">Settings");
		phone.select("My MobileLocation");
		phone.waitForTitle("My MobileLocation");
		assertEquals(Arrays.asList("Lat. -12:12:30", "Long. -016:22:20", "Tz. GMT -5 hours"), phone.entries());
		// The OK command appears only once Use as current has done its work. Afterwards Use
		// Location must have My MobileLocation selected.
		phone.press("Use as current");
		phone.waitFor("OK", () -> phone.commands().contains("OK"));
		phone.press("OK");
		phone.waitForTitle(">Settings");
		phone.select("Use Location");
		phone.waitForTitle("Use Location");
		assertEquals("My MobileLocation", phone.entries().get(phone.selectedIndex()));
	}

	@Test
	public void aServerThatIsNotThereGivesTheConnectError() throws Exception {
		Phone phone = V2.started();
		phone.press("Main Settings");
		phone.waitForTitle("Main Settings");
		// Port 1 on localhost gets no connection. The flags group's second choice is also unticked
		// before the logon is tried.
		phone.type("Host", "localhost:1");
		phone.choose(null, 1, false);
		phone.press("OK");
		phone.waitForTitle("*RenraZo*");
		phone.logOn("stargazer", "orion");
		phone.waitForText(">Logon error!\nCould not connect http://localhost:1; ");
	}
}
