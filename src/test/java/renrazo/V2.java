package renrazo;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

/** The v2 MIDlet's ways in, as a user goes them, against the chart server stand-in. */
final class V2 {

	/** A new v2 MIDlet pointed at this machine, Host "localhost" in Main Settings. */
	static Phone started() throws Exception {
		Phone phone = new Phone("RenraZoMidlet");
		phone.waitForText("Please logon!");
		phone.press("Main Settings");
		phone.waitForTitle("Main Settings");
		phone.type("Host", "localhost");
		phone.press("OK");
		phone.waitForTitle("*RenraZo*");
		return phone;
	}

	static Phone loggedOn() throws Exception {
		Phone phone = started();
		phone.press(">Logon");
		phone.waitForTitle(">Logon");
		phone.type("User", "stargazer");
		phone.type("Password", "orion");
		phone.press("OK");
		phone.waitForText("Welcome stargazer!");
		return phone;
	}

	static void waitForCanvas(final Phone phone) {
		phone.waitFor("the chart canvas", () -> phone.current() instanceof Canvas);
	}

	/** Waits for the chart whose Details text holds this part, and returns that text. */
	static String waitForChart(Phone phone, String part) {
		long end = System.currentTimeMillis() + 20000;
		String details = "";
		while (System.currentTimeMillis() < end) {
			waitForCanvas(phone);
			phone.press("Details");
			phone.waitForScreen(Alert.class);
			details = phone.text();
			phone.press("OK");
			waitForCanvas(phone);
			if (details.contains(part)) {
				return details;
			}
			Phone.sleep(100);
		}
		throw new AssertionError("no chart with " + part + ", last details: " + details);
	}
}
