/*
 * Starts each MIDlet version fresh in the headless emulator, with record stores in memory, and
 * checks its first screen, its commands and its About text. The class does not extend
 * ChartServerTest, and none of its tests logs on.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void v3StartCreatesTheDatabaseAndShowsTheLoggedOffMenu() throws Exception {
		Phone phone = new Phone("at.renrazo.RenraZoMidlet");
		phone.waitForText("Please logon!");
		assertEquals("*RenraZo*", phone.title());
		assertEquals(Arrays.asList(">Logon", "MainSettings", "About", "DeleteDB", "Exit"), phone.commands());

		phone.press("About");
		phone.waitForText("*Database:");
		String about = phone.text();
		assertTrue(about, about.contains("RenraZo V 3.1.2"));
		assertTrue(about, about.contains("\n1: 3.0.1\n2: RMS created\n3: --\n4: true\n5: false\n6: true\n"
				+ "7: www.chart-server.example\n8: BLUETOOTH\n9: 000000000000\n10: 1\n"));
		assertTrue(about, about.contains("\n32: 0 b"));
	}

	@Test
	public void v3RestartLoadsTheStoredDatabase() throws Exception {
		Phone phone = new Phone("at.renrazo.RenraZoMidlet");
		phone.waitForText("Please logon!");
		// Phone.restart keeps the record stores, so the second start finds the database the first
		// one wrote. About then reports it as old rather than as created.
		phone.restart();
		phone.waitForText("Please logon!");
		phone.press("About");
		phone.waitForText("*Database:");
		assertTrue(phone.text(), phone.text().contains("\n2: Old RMS OK\n"));
	}

	@Test
	public void v2StartCreatesItsSettingsAndShowsTheMainForm() throws Exception {
		Phone phone = new Phone("RenraZoMidlet");
		phone.waitForText("Please logon!");
		assertEquals("*RenraZo*", phone.title());
		assertEquals(Arrays.asList(">Logon", "Main Settings", "About", "Exit"), phone.commands());
		// Before a logon, the v2 main form offers no chart command.
		assertFalse(phone.commands().contains(">Go Now"));

		phone.press("About");
		phone.waitForText("*Database:");
		assertTrue(phone.text(), phone.text().contains("4:H:www.renrazo.example;"));
		assertTrue(phone.text(), phone.text().contains("5:G:COM1;B:4800;"));
	}
}
