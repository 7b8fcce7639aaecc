/*
 * Drives the v3 chart canvas with keys, taps and commands, each test logged on as stargazer with
 * ChartServer running. Each change is checked through the Details text of the chart it asks for.
 * Because the canvas eases toward its target, keys go through the local helper, which pauses
 * before Phone.key, and Phone.key itself pauses after.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;


/** The v3 chart canvas: its keys, taps and commands, against the chart server stand-in. */
public class V3CanvasTest extends ChartServerTest {

	private static Phone onChart() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		return phone;
	}

	/** Presses a key once the canvas has drawn the last move: the canvas eases toward its target. */
	private static void key(Phone phone, int keyCode) {
		// Together with Phone.key's 300 ms pause, this puts presses about 400 ms apart, close
		// enough to count as quick repeats on the cursor.
		Phone.sleep(100);
		phone.key(keyCode);
	}

	@Test
	public void cursorKeysMoveFasterWhenPressedQuicklyOrHeldAndKey5CentresThere() throws Exception {
		Phone phone = onChart();
		Canvas canvas = (Canvas) phone.current();
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		int right = V3.keyCode(phone, Canvas.RIGHT);
		key(phone, right);
		key(phone, right);
		key(phone, right);
		key(phone, V3.keyCode(phone, Canvas.UP));
		phone.keyRepeated(V3.keyCode(phone, Canvas.LEFT));
		key(phone, Canvas.KEY_NUM5);
		// right 1, then 2 and 2 for quick presses; up 1; held left 10
		phone.waitForChart("Position " + (x + 1 + 2 + 2 - 10) + "," + (y - 1));

		phone.press("Reset Cross");
		phone.press(">Center Positon");
		phone.waitForChart("Position " + x + "," + y);
	}

	@Test
	public void aDoubleTapCentresTheTappedPosition() throws Exception {
		Phone phone = onChart();
		// In v3, the chart is centred on the second tap's point, 42,51. A tap two pixels from the
		// first still completes the double tap.
		phone.tap(40, 50);
		phone.tap(42, 51);
		phone.waitForChart("Position 42,51");
	}

	@Test
	public void numberKeysZoomChangeStarMagnitudeRecentreAndOpenLists() throws Exception {
		Phone phone = onChart();
		key(phone, Canvas.KEY_NUM1);
		phone.waitForChart("Zoom -1");
		key(phone, Canvas.KEY_NUM1);
		phone.waitForChart("Zoom -2");
		key(phone, Canvas.KEY_NUM3);
		phone.waitForChart("Zoom -1");

		key(phone, Canvas.KEY_NUM7);
		phone.waitForChart("Settings changed");
		// No chart is waited for after these two presses, so fixed sleeps give each time to be
		// sent. From 0, two presses of 7 and one of 9 leave Star Mag Change at +1.
		key(phone, Canvas.KEY_NUM7);
		Phone.sleep(1000);
		key(phone, Canvas.KEY_NUM9);
		Phone.sleep(1000);
		phone.press(">Settings");
		phone.waitForTitle(">Settings");
		phone.select("Star Mag Change");
		phone.waitForTitle("Star Mag Change");
		assertEquals("+1", phone.entries().get(phone.selectedIndex()));
		phone.press("Back");
		phone.waitForTitle(">Settings");
		phone.press("Back");
		phone.waitForCanvas();

		// The star key returns the cursor to the middle after the move down, so key 5 asks for the
		// chart at the canvas centre.
		key(phone, V3.keyCode(phone, Canvas.DOWN));
		key(phone, Canvas.KEY_STAR);
		key(phone, Canvas.KEY_NUM5);
		phone.waitForChart("Position " + phone.current().getWidth() / 2 + "," + phone.current().getHeight() / 2);

		key(phone, Canvas.KEY_POUND);
		phone.waitForTitle("Best");
		phone.press("Back");
		phone.waitForCanvas();
		key(phone, Canvas.KEY_NUM0);
		phone.waitForTitle(">Go Constellation");
		phone.select("Aquila");
		phone.waitForChart("Constellation Aquila");
	}

	@Test
	public void chartCommandsAskForTheirChartsAndResetSettingsPutsTheDefaultsBack() throws Exception {
		Phone phone = onChart();
		// Key 3 zooms in one step from the default 0 to Zoom 1. Reset Settings must bring the zoom
		// back to 0.
		key(phone, Canvas.KEY_NUM3);
		phone.waitForChart("Zoom 1");

		phone.press(">Go Brightest");
		phone.waitForTitle(">Go Brightest");
		assertEquals("Moon", phone.entries().get(0));
		phone.select("Vega");
		phone.waitForChart("Object Vega, Star in Lyra");
		assertTrue(phone.commands().contains(">Vega"));

		phone.press(">Go Best");
		phone.waitForTitle("Best");
		phone.select("Polaris");
		phone.waitForChart("Object Polaris");
		// The cursor is moved before the object command, which still asks for the Polaris chart.
		key(phone, V3.keyCode(phone, Canvas.LEFT));
		phone.press(">Polaris");
		phone.waitForChart("Object Polaris, Pole star\n");
		phone.press(">Go Local Sky");
		phone.waitForTitle(">Go Local Sky");
		phone.select("Low East");
		phone.waitForChart("Local sky lE");

		phone.press(">Reset Settings");
		String details = phone.waitForChart("Settings reset");
		assertTrue(details, details.contains("Zoom 0"));

		phone.press("Back");
		phone.waitForText("Hello stargazer!");
		assertEquals("*RenraZo*", phone.title());
	}
}
