/*
 * Stores chart sets through the GetOfflineCharts form, switches to Offline mode and walks the
 * stored charts, their object list and canvas pixels. It also checks the refusals before anything
 * is stored and after the display size changes. The helpers read a ChoiceGroup's chosen text and
 * fill the ChartSet form, returning the date as the form showed it, so later checks can build the
 * labels that About and the ChartSet list use.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import org.junit.Test;


/** The v3 offline charts: GetOfflineCharts, Online/Offline and ShowOfflineCharts. */
public class V3OfflineTest extends ChartServerTest {

	/**
	 * Returns the text of the element selected in the labelled ChoiceGroup, so values are compared
	 * exactly as the form displays them.
	 */
	private static String chosen(Phone phone, String label) {
		ChoiceGroup group = (ChoiceGroup) phone.item(label);
		return group.getString(group.getSelectedIndex());
	}

	/** GetOfflineCharts for a chart set, with the special date the form offers at this hour and minute. */
	private static String getOfflineCharts(Phone phone, int set, boolean specialDate, int hour, int minute) {
		phone.press(">GetOfflineCharts");
		phone.waitForTitle("Enter ChartSet");
		phone.choose("ChartSet: ", set, true);
		// The unlabelled group's first element switches the special date on or off; when it is
		// off, ChartServer stamps the set with its current UTC time instead of the form's date.
		phone.choose("", 0, specialDate);
		phone.choose("Special-Hour: ", hour, true);
		phone.choose("Special-Minute: ", minute, true);
		// Year, month and day keep what the form preselected, so the date is read back from the
		// form rather than built from the arguments; it is returned even when the special date is
		// off.
		String date = chosen(phone, "Special-Year: ") + "-" + chosen(phone, "Special-Month: ") + "-"
				+ chosen(phone, "Special-Day: ") + " " + chosen(phone, "Special-Hour: ") + ":"
				+ chosen(phone, "Special-Minute: ");
		phone.press("OK");
		phone.waitForText("Save OfflineCharts complete!\n*Choose Option Offline");
		return date;
	}

	@Test
	public void offlineIsRefusedBeforeAChartSetIsStored() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press("Offline");
		phone.waitForText("Toggle Online/Offline error!\nOffline-Mode not possible yet.\n*Choose Option >GetOfflineCharts");
		assertTrue(phone.commands().contains("Offline"));
		assertFalse(phone.commands().contains("ShowOfflineCharts"));
	}

	@Test
	public void chartSetsAreStoredAndShownOffline() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">GetOfflineCharts");
		phone.waitForTitle("Enter ChartSet");
		ChoiceGroup hours = (ChoiceGroup) phone.item("Special-Hour: ");
		assertEquals(24, hours.size());
		assertEquals("00", hours.getString(0));
		assertEquals("23", hours.getString(23));
		assertEquals("22", hours.getString(hours.getSelectedIndex()));
		phone.press("Back");
		phone.waitForTitle("*RenraZo*");

		String date = getOfflineCharts(phone, 0, true, 0, 30);
		// For the 00:30 special date the string must end in today's local month and day, for
		// example -06-14 00:30; the year is not compared.
		assertTrue(date, date.endsWith(new SimpleDateFormat("-MM-dd").format(new Date()) + " 00:30"));
		String setA = "ChartSetA " + date + " UTC";
		getOfflineCharts(phone, 1, false, 0, 0);
		// Set B has no special date, so its label carries ChartServer's UTC time of the request;
		// only the hour is formatted here and the list check uses startsWith, so the minutes don't
		// matter.
		SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd HH");
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		String setB = "ChartSetB " + now.format(new Date());

		phone.press("About");
		phone.waitForText("*Database:");
		String about = phone.text();
		// Entries 13 to 15 of the database hold the three strings ChartServer writes after a set's
		// charts: the time, the owner with the view's latitude and longitude, and the object count
		// with the requested width*height.
		assertTrue(about, about.contains("\n13: " + setA + "\n14: Charts of stargazer at +48:12:30 -016:22:20\n"
				+ "15: 26 objects, 176*220\n16: "));
		assertTrue(about, about.contains("\n23: " + setB));
		phone.press("Back");
		phone.waitForTitle("*RenraZo*");

		phone.press("Offline");
		phone.waitForText("Toggle Online/Offline complete!\nMode:Offline\n");
		assertEquals(Arrays.asList("ShowOfflineCharts", "Online", "About", "Exit"), phone.commands());
		phone.press("ShowOfflineCharts");
		phone.waitForTitle("Choose ChartSet");
		assertEquals(2, phone.entries().size());
		assertEquals(setA, phone.entries().get(0));
		assertTrue(phone.entries().get(1), phone.entries().get(1).startsWith(setB));
		phone.select(setA);
		String details = phone.waitForChart("*Overview of " + setA + "\n\nCharts of stargazer");
		assertTrue(details, details.contains("Mode:Offline\nChartSize:176*220"));
		assertEquals(Arrays.asList("Details", "Go Best", "Go Overview", "Go Zenit", "Go South", "Go West", "Go North",
				"Go East", "About", "Back"), phone.commands());
		// The centre pixel, 88,110 for a 176*220 chart, has ChartServer's fill colour Color(0, 0,
		// 40), which is 0x000028.
		assertEquals(0x000028, phone.pixel(phone.screen(), 88, 110));

		for (String view : new String[] {"Zenit", "South", "West", "North", "East"}) {
			phone.press("Go " + view);
			phone.waitForChart("*" + view + " of " + setA);
		}

		phone.press("Go Best");
		phone.waitForTitle("Best");
		// The offline Best list holds all 26 objects stored with the set, the count About showed
		// in entry 15.
		assertEquals(26, phone.entries().size());
		phone.select("Capella");
		details = phone.waitForChart("*Zenit of " + setA + "\n\nStar in Auriga");
		assertTrue(phone.commands().containsAll(Arrays.asList("Capella", "ZoomOut")));
		Image screen = phone.screen();
		// Gauge pixels are probed near the edges: the altitude gauge at 78,217 (176/2-10, 220-3)
		// and the azimuth gauge at 173,107 (176-3, 220/2-3).
		assertEquals("the altitude gauge", 0xdbc900, phone.pixel(screen, 176 / 2 - 10, 220 - 3));
		assertEquals("the azimuth gauge", 0xdbc900, phone.pixel(screen, 176 - 3, 220 / 2 - 3));

		phone.press("ZoomOut");
		phone.waitForChart("*Overview of " + setA + "\n\nStar in Auriga");
		assertTrue(phone.commands().contains("ZoomIn"));
		phone.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
		phone.waitForChart("*Zenit of " + setA + "\n\nStar in Auriga");
		phone.key(V3.keyCode(phone, javax.microedition.lcdui.Canvas.LEFT));
		phone.press("Capella");
		phone.waitForChart("*Zenit of " + setA + "\n\nStar in Auriga");
		phone.press("Go East");
		phone.waitForChart("*East of " + setA + "\n\nCharts");
		assertFalse(phone.commands().contains("Capella"));

		phone.press("Back");
		phone.waitForTitle("*RenraZo*");
		phone.press("Online");
		phone.waitForText("Toggle Online/Offline complete!\nMode:Online\n");
		assertTrue(phone.commands().contains(">Go Now"));
	}

	@Test
	public void aStoredChartSmallerThanTheDisplayGivesItsError() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		// Element 2 of the unlabelled MainSettings group is off while the set is stored and turned
		// on again afterwards; the alert and the later error show that the stored chart size no
		// longer matches the display.
		phone.choose(null, 2, false);
		phone.press("OK");
		phone.waitForText("MainSettings complete!");
		getOfflineCharts(phone, 0, false, 0, 0);

		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		phone.choose(null, 2, true);
		phone.waitForScreen(Alert.class);
		assertTrue(phone.text(), phone.text().startsWith("Stored RenraZo-Charts may be not viewable anymore"));
		phone.press("OK");
		phone.waitForTitle("MainSettings");
		phone.press("OK");
		phone.waitForText("MainSettings complete!");

		phone.press("Offline");
		phone.waitForText("Mode:Offline");
		phone.press("ShowOfflineCharts");
		phone.waitForTitle("Choose ChartSet");
		phone.select("ChartSetA");
		phone.waitForText("Show");
		assertTrue(phone.text(), phone.text().startsWith(
				"ShowOfflineCharts error!\nA/0 stored size of chart doesn't fit to size of display anymore."));
		assertTrue(phone.commands().contains("Offline"));
	}
}
