package renrazo;

import java.io.File;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import stubs.ChartServer;

/** The v3 MIDlet's ways in, as a user goes them, against the chart server stand-in. */
final class V3 {

	static ChartServer startServer() throws IOException {
		return new ChartServer(8080, new File("stubs"));
	}

	/** A new v3 MIDlet pointed at this machine, Host "localhost" in Main Settings. */
	static Phone started() throws Exception {
		Phone phone = new Phone("at.renrazo.RenraZoMidlet");
		phone.waitForText("Please logon!");
		phone.press("MainSettings");
		phone.waitForTitle("MainSettings");
		phone.type("Host", "localhost");
		phone.press("OK");
		phone.waitForText("MainSettings complete!");
		return phone;
	}

	static void logOn(Phone phone, String user, String password) {
		phone.press(">Logon");
		phone.waitForTitle(">Logon");
		phone.type("User", user);
		phone.type("Password", password);
		phone.press("OK");
	}

	static Phone loggedOn() throws Exception {
		return loggedOn("stargazer", "orion");
	}

	/** The chart server stand-in keeps each user's view settings: a test that changes them has its own user. */
	static Phone loggedOn(String user, String password) throws Exception {
		Phone phone = started();
		logOn(phone, user, password);
		phone.waitForText("Welcome " + user + "!");
		return phone;
	}

	static void waitForCanvas(final Phone phone) {
		phone.waitFor("the chart canvas", new Phone.Check() {
			public boolean holds() {
				return phone.current() instanceof Canvas;
			}
		});
	}

	/** Waits for the chart whose Details text holds this part, and returns that text. */
	static String waitForChart(Phone phone, String part) {
		long end = System.currentTimeMillis() + 20000;
		String details = "";
		while (System.currentTimeMillis() < end) {
			waitForCanvas(phone);
			details = details(phone);
			if (details.contains(part)) {
				return details;
			}
			Phone.sleep(100);
		}
		throw new AssertionError("no chart with " + part + ", last details: " + details);
	}

	/** The chart's Details alert text; the alert is dismissed again. */
	static String details(Phone phone) {
		phone.press("Details");
		phone.waitForScreen(Alert.class);
		String text = phone.text();
		phone.press("OK");
		waitForCanvas(phone);
		return text;
	}

	static int keyCode(Phone phone, int gameAction) {
		return ((Canvas) phone.current()).getKeyCode(gameAction);
	}
}
