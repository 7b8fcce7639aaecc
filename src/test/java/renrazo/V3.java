package renrazo;

import javax.microedition.lcdui.Canvas;

/** The v3 MIDlet's ways in, as a user goes them, against the chart server stand-in. */
final class V3 {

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

	static Phone loggedOn() throws Exception {
		return loggedOn("stargazer", "orion");
	}

	/** The chart server stand-in keeps each user's view settings: a test that changes them has its own user. */
	static Phone loggedOn(String user, String password) throws Exception {
		Phone phone = started();
		phone.logOn(user, password);
		phone.waitForText("Welcome " + user + "!");
		return phone;
	}

	static int keyCode(Phone phone, int gameAction) {
		return ((Canvas) phone.current()).getKeyCode(gameAction);
	}
}
