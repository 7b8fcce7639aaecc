/*
 * Runs the v3 MIDlet with nothing usable at localhost port 8080: first with no listener at all,
 * then with a socket that takes connections but never replies, so the logon stays on its progress
 * gauge.
 */
package renrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** The v3 MIDlet without an answering chart server: its connect error, and Help and Exit while it waits. */
public class V3NoServerTest {

	@Test
	public void aServerThatIsNotThereGivesTheConnectError() throws Exception {
		Phone phone = V3.started();
		phone.logOn("stargazer", "orion");
		// This class starts no ChartServer, so the connection to localhost:8080 fails and the
		// error names step 1.
		phone.waitForText(">Logon error!\nStep 1:Could not connect http://localhost:8080\n");
		assertTrue(phone.commands().contains(">Logon"));
	}

	@Test
	public void helpOnTheProgressFormAndExitEndTheWait() throws Exception {
		// Bound but never read from or answered: connections can land in its backlog of 5, so the
		// logon request waits instead of failing.
		ServerSocket silent = new ServerSocket(8080, 5, InetAddress.getByName("localhost"));
		try {
			Phone phone = V3.started();
			phone.logOn("stargazer", "orion");
			phone.waitFor("the progress gauge", () -> phone.item("in progress") instanceof Gauge);
			assertEquals(">Logon", phone.title());
			assertTrue(phone.commands().containsAll(java.util.Arrays.asList("Help", "Exit")));
			phone.press("Help");
			phone.waitForScreen(Alert.class);
			assertEquals("*Choose Option Exit to cancel RenraZo", phone.text());
			phone.press("OK");
			phone.waitForTitle(">Logon");
			phone.press("Exit");
			phone.waitFor("the MIDlet to end", () -> !phone.midlet().getClass().getName().equals("at.renrazo.RenraZoMidlet"));
		} finally {
			silent.close();
		}
	}
}
