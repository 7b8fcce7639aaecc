/*
 * Logs the v3 MIDlet on and off and runs each online job against ChartServer. Each test checks
 * titles, list entries and commands, and the chart text, whose first line is the subject
 * ChartServer's answer writes for the requested service.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;


/** The v3 MIDlet's online jobs against the chart server stand-in. */
public class V3OnlineTest extends ChartServerTest {

	@Test
	public void logonStoresTheUserAndShowsTheMenuOfALoggedOnUser() throws Exception {
		Phone phone = V3.started();
		// The welcome names maria, so the user reached ChartServer, which echoes it unchanged,
		// without the trailing space or the capital typed here.
		phone.logOn("Maria ", "vega42");
		phone.waitForText(">Logon complete!\nWelcome maria!");
		assertTrue(phone.commands().containsAll(Arrays.asList(">Go Now", ">Go Best Now", ">Go Solarsystem",
				">Go Catalog", ">Search Object", ">Go Constellation", ">Go Local Sky", ">Logoff", "DeleteDB",
				">GetOfflineCharts", "Offline", "DebugON", "MainSettings")));
		assertFalse(phone.commands().contains(">Logon"));

		// After a restart the MIDlet greets maria and offers >Logoff, so the logon outlives the
		// session.
		phone.restart();
		phone.waitForText("Hello maria!");
		assertTrue(phone.commands().contains(">Logoff"));
	}

	@Test
	public void logonChecksUserAndPasswordAndShowsTheServersRefusal() throws Exception {
		Phone phone = V3.started();
		// An empty password is refused by an alert before the logon form comes back.
		phone.logOn("stargazer", "");
		phone.waitForScreen(Alert.class);
		assertEquals("User/Password incomplete", phone.text());
		phone.press("OK");
		phone.waitForTitle(">Logon");

		// Only the password is retyped; the user field still holds stargazer.
		phone.type("Password", "wrong");
		phone.press("OK");
		phone.waitForText(">Logon error!\nWrong password for user stargazer");
		// Only the prefix is expected: ChartServer encodes its strings as ISO-8859-1, which has no
		// Cyrillic letters, so the name cannot come back as typed.
		phone.logOn("Юрий", "x");
		phone.waitForText(">Logon error!\nUnknown user ");
		phone.logOn("nobody", "x");
		phone.waitForText(">Logon error!\nUnknown user nobody");
		assertTrue(phone.commands().contains(">Logon"));
	}

	@Test
	public void logoffAfterConfirmingPutsTheUserBack() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Logoff");
		phone.waitForTitle(">Logoff");
		assertTrue(phone.text(), phone.text().startsWith("*Choose Option OK to confirm >Logoff stargazer."));
		phone.press("OK");
		phone.waitForText(">Logoff complete!\nGoodbye stargazer!");
		assertTrue(phone.commands().contains(">Logon"));
		phone.press("About");
		phone.waitForText("*Database:");
		// Entry 3 of the database shows -- once logged off, where a logged-on user shows the name.
		assertTrue(phone.text().contains("\n3: --\n"));
	}

	@Test
	public void deleteDbMakesTheStoreAnewWithItsDefaults() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press("DeleteDB");
		phone.waitForTitle("DeleteDB");
		phone.press("OK");
		phone.waitForText("Please logon!");
		assertTrue(phone.commands().contains(">Logon"));
		phone.press("About");
		phone.waitForText("*Database:");
		assertTrue(phone.text(), phone.text().contains("\n2: RMS created\n3: --\n"));
		assertTrue(phone.text(), phone.text().contains("\n7: www.chart-server.example\n"));
	}

	@Test
	public void goNowShowsTheCurrentSkyOnTheCanvas() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Now");
		String details = phone.waitForChart("Sky now");
		// A new ChartServer View has zoom 0 and location 1, and locationName turns location 1 into
		// LOCATIONS[0], Vienna.
		assertTrue(details, details.contains("Zoom 0\nLocation Vienna"));
		// The chart size listed is the size of the screen shown now.
		assertTrue(details, details.contains("ChartSize:" + phone.current().getWidth() + "*" + phone.current().getHeight()));
		assertTrue(phone.commands().containsAll(Arrays.asList("Details", ">Settings", ">Go Best", ">Go Brightest",
				">Center Positon", ">Reset Settings", "Reset Cross", "Back")));
	}

	@Test
	public void goBestNowListsTheBestObjectsAndCentresTheChosenOne() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Best Now");
		phone.waitForTitle("Best");
		// best() keeps objects above 20 degrees, sorted by rising magnitude, so these three are
		// the brightest of them.
		assertEquals(Arrays.asList("Moon", "Jupiter", "Vega"), phone.entries().subList(0, 3));
		phone.select("Capella");
		// Service 7's subject is the object's name followed by its description.
		String details = phone.waitForChart("Object Capella, Star in Auriga");
		assertTrue(phone.commands().contains(">Capella"));

		phone.press(">Capella");
		phone.waitForChart("Object Capella");
	}

	@Test
	public void solarSystemLocalSkyAndConstellationListsAskForTheirCharts() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Solarsystem");
		phone.waitForTitle(">Go Solarsystem");
		assertEquals(Arrays.asList("Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus",
				"Neptune", "Pluto"), phone.entries());
		phone.select("Saturn");
		phone.waitForChart("Object Saturn, Planet");

		phone.press(">Go Local Sky");
		phone.waitForTitle(">Go Local Sky");
		// Seventeen directions, starting with Zenit; the chart subject echoes the request's a
		// value, so High West goes out as hW.
		assertEquals(17, phone.entries().size());
		assertEquals("Zenit", phone.entries().get(0));
		phone.select("High West");
		phone.waitForChart("Local sky hW");

		phone.press(">Go Constellation");
		phone.waitForTitle(">Go Constellation");
		List<String> page = phone.entries();
		// Constellations come in pages of 20: four full pages and a last page of 8 make 88 names;
		// the fourth page is passed over unchecked.
		assertEquals(20, page.size());
		assertEquals("Andromeda", page.get(0));
		phone.press("More Entries");
		phone.waitFor("the second page", () -> phone.entries().get(0).equals("Cetus"));
		assertEquals(20, phone.entries().size());
		phone.press("More Entries");
		phone.waitFor("the third page", () -> phone.entries().get(0).equals("Horologium"));
		phone.press("More Entries");
		phone.press("More Entries");
		phone.waitFor("the last page", () -> phone.entries().get(0).equals("Triangulum Australe"));
		assertEquals(8, phone.entries().size());
		assertFalse(phone.commands().contains("More Entries"));
		phone.select("Vulpecula");
		phone.waitForChart("Constellation Vulpecula");
	}

	@Test
	public void goCatalogCentresTheNumberedObjectAndNeedsANumber() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Catalog");
		phone.waitForTitle(">Go Catalog");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		assertEquals("Insert object number", phone.text());
		phone.press("OK");
		phone.waitForTitle(">Go Catalog");

		// ChartServer looks the name up ignoring case, so the request carried the catalogue
		// prefix: 7000 becomes NGC 7000 and 31 becomes M 31, prefixes the user never typed.
		phone.type(null, "7000");
		phone.press("OK");
		phone.waitForChart("Object NGC 7000, North America Nebula");

		phone.press(">Go Catalog");
		phone.waitForTitle(">Go Catalog");
		phone.type(null, "31");
		phone.press("OK");
		phone.waitForChart("Object M 31, Andromeda Galaxy");
	}

	@Test
	public void anUnknownObjectShowsTheServersError() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Catalog");
		phone.waitForTitle(">Go Catalog");
		phone.type(null, "999");
		phone.press("OK");
		// ChartServer's find refuses a name it doesn't know; the MIDlet shows the refusal on its
		// main screen, not a chart.
		phone.waitForText("error!\nUnknown object NGC 999");
		assertEquals("*RenraZo*", phone.title());
	}

	@Test
	public void searchObjectListsTheMatchesAndNeedsTwoCharacters() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Search Object");
		phone.waitForTitle("Search Input");
		phone.type(null, "M");
		phone.press("OK");
		phone.waitForScreen(Alert.class);
		assertEquals("Enter at least 2 characters as searchText", phone.text());
		phone.press("OK");
		phone.waitForTitle("Search Input");

		phone.type(null, "ne");
		phone.press("OK");
		// Two names contain ne in any case; with five or fewer matches ChartServer sends mode 0
		// and all of them, hence All 2.
		phone.waitForTitle("All 2 Result");
		assertEquals(Arrays.asList("Neptune", "Deneb"), phone.entries());
		phone.select("Deneb");
		phone.waitForChart("Object Deneb");

		phone.press(">Search Object");
		phone.waitForTitle("Search Input");
		phone.type(null, "M ");
		phone.press("OK");
		// Six names contain m followed by a space, more than five, so ChartServer sends mode 1,
		// the total 6 for the title and only the first five names.
		phone.waitForTitle("First 6 Result");
		assertEquals(5, phone.entries().size());
	}

	@Test
	public void aboutShowsVersionBytesUrlsModeDisplayAndDatabase() throws Exception {
		Phone phone = V3.loggedOn();
		phone.press(">Go Now");
		phone.waitForChart("Sky now");
		phone.press("About");
		phone.waitForTitle("About");
		String about = phone.text();
		assertTrue(about, about.startsWith("RenraZo V 3.1.2\n"));
		// Only the session total is fixed at 2 kb; the last request may round to 1 or 2 kb.
		assertTrue(about, about.matches("(?s).*\nLastRequest: [12] kb\nAllSession: 2 kb\nhttp://localhost:8080\n"
				+ "btspp://000000000000:1\nMode:Online\nDebug:OFF\nDisplay:176\\*220\n.*"));
		assertTrue(about, about.contains("\n3: stargazer\n"));
		phone.press("Back");
		// Back from About returns to the chart canvas it was opened from.
		phone.waitForCanvas();
	}
}
