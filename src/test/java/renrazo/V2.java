package renrazo;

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

	static Phone loggedOn(String user, String password) throws Exception {
		Phone phone = started();
		phone.logOn(user, password);
		phone.waitForText("Welcome " + user + "!");
		return phone;
	}
}
