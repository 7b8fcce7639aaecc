package renrazo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

/** A MIDlet running in MicroEmulator's headless device, used the way a person uses the phone. */
public final class Phone {

	private final Common emulator;
	private final String midletClass;

	public Phone(String midletClass) throws Exception {
		this.midletClass = midletClass;
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(new Headless());
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet", midletClass));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
	}

	/** Ends the MIDlet and starts it anew; the record stores stay, as on a phone. */
	public void restart() {
		emulator.initMIDlet(true);
	}

	public MIDlet midlet() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertNotNull("no MIDlet running", midlet);
		return midlet;
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	public Displayable current() {
		return display().getCurrent();
	}

	public String title() {
		return current().getTitle();
	}

	/** What the current screen shows as text: form strings, list entries or the alert text. */
	public String text() {
		return text(current());
	}

	private static String text(Displayable screen) {
		StringBuilder b = new StringBuilder();
		if (screen instanceof Form) {
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				if (item instanceof StringItem) {
					b.append(((StringItem) item).getText());
				} else if (item instanceof TextField) {
					b.append(item.getLabel()).append('=').append(((TextField) item).getString());
				}
				b.append('\n');
			}
		} else if (screen instanceof javax.microedition.lcdui.List) {
			for (String entry : entries((javax.microedition.lcdui.List) screen)) {
				b.append(entry).append('\n');
			}
		} else if (screen instanceof Alert) {
			b.append(((Alert) screen).getString());
		}
		return b.toString();
	}

	public static List<String> entries(javax.microedition.lcdui.List list) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			result.add(list.getString(i));
		}
		return result;
	}

	public List<String> entries() {
		return entries((javax.microedition.lcdui.List) current());
	}

	public List<String> commands() {
		List<String> labels = new ArrayList<String>();
		for (Command command : commandObjects()) {
			labels.add(command.getLabel());
		}
		return labels;
	}

	private List<Command> commandObjects() {
		List<Command> result = new ArrayList<Command>();
		Vector<?> commands = display().getCurrentUI().getCommandsUI();
		for (Object ui : commands) {
			result.add(((CommandUI) ui).getCommand());
		}
		return result;
	}

	/** Chooses the command with this label on the current screen, as the phone's soft keys do. */
	public void press(String label) {
		for (Command command : commandObjects()) {
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				return;
			}
		}
		fail("no command " + label + " on " + title() + ", only " + commands());
	}

	/** Selects the list entry that starts with this text and fires the list's select command. */
	public void select(String entry) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry + " in " + entries(list));
	}

	public int selectedIndex() {
		return ((javax.microedition.lcdui.List) current()).getSelectedIndex();
	}

	public Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			String itemLabel = form.get(i).getLabel();
			if (label == null ? itemLabel == null || itemLabel.length() == 0 : label.equals(itemLabel)) {
				return form.get(i);
			}
		}
		fail("no item " + label + " on " + title());
		return null;
	}

	/** Types into a text field as a user does; the form's listener hears of the change. */
	public void type(String label, String text) {
		TextField field = (TextField) item(label);
		field.setString(text);
		field.notifyStateChanged();
	}

	/** Sets one choice of a choice group as a user does; the form's listener hears of the change. */
	public void choose(String label, int index, boolean selected) {
		ChoiceGroup group = (ChoiceGroup) item(label);
		group.setSelectedIndex(index, selected);
		group.notifyStateChanged();
	}

	/** Key and pointer events queue for the display's event thread: give it time to take them. */
	public void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sleep(300);
	}

	public void keyRepeated(int keyCode) {
		display().keyRepeated(keyCode);
		sleep(300);
	}

	public void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sleep(300);
	}

	/** The current screen as the display paints it. */
	public Image screen() {
		Image image = Image.createImage(current().getWidth(), current().getHeight());
		display().paint(image.getGraphics());
		return image;
	}

	public int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Both MIDlets: >Logon, user and password, OK. */
	public void logOn(String user, String password) {
		press(">Logon");
		waitForTitle(">Logon");
		type("User", user);
		type("Password", password);
		press("OK");
	}

	public void waitForCanvas() {
		waitFor("the chart canvas", () -> current() instanceof Canvas);
	}

	/** The chart's Details alert text; the alert is dismissed again. */
	public String details() {
		press("Details");
		waitForScreen(Alert.class);
		String text = text();
		press("OK");
		waitForCanvas();
		return text;
	}

	/** Waits for the chart whose Details text holds this part, and returns that text. */
	public String waitForChart(String part) {
		long end = System.currentTimeMillis() + 20000;
		String details = "";
		while (System.currentTimeMillis() < end) {
			waitForCanvas();
			details = details();
			if (details.contains(part)) {
				return details;
			}
			sleep(100);
		}
		throw new AssertionError("no chart with " + part + ", last details: " + details);
	}

	public interface Check {
		boolean holds();
	}

	/**
	 * Waits up to 20 s (or as long as it is told) for a condition on what the phone shows, then a little more: a task shows its
	 * result just before it ends, and a command given before then is not taken.
	 */
	public void waitFor(String what, Check check) {
		waitFor(what, check, 20);
	}

	public void waitFor(String what, Check check, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.holds()) {
					sleep(200);
					return;
				}
			} catch (RuntimeException | AssertionError e) {
				// the screen is changing under us: look again
			}
			sleep(50);
		}
		fail("timed out waiting for " + what + "; showing " + current().getClass().getSimpleName() + " '" + title()
				+ "': " + text());
	}

	public void waitForTitle(final String title) {
		waitFor("screen " + title, new Check() {
			public boolean holds() {
				return !(current() instanceof Alert) && title.equals(title());
			}
		});
	}

	public void waitForText(final String part) {
		waitFor("text " + part, new Check() {
			public boolean holds() {
				return text().contains(part);
			}
		});
	}

	public void waitForScreen(final Class<? extends Displayable> type) {
		waitFor(type.getSimpleName(), new Check() {
			public boolean holds() {
				return type.isInstance(current());
			}
		});
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
