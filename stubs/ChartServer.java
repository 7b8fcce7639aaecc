/*
 * Stand-in for the chart server that both RenraZo MIDlets talk to: a renderer and sign-in service
 * that can't be had here. It speaks the protocol the MIDlets' code speaks (shared PROTOCOL.md) on
 * 127.0.0.1, port 8080 by default, for the v3 path "renrazo3" and the v2 path "midlet". It draws
 * no sky: each chart is a plain PNG of the requested size. Users come from users.txt, objects
 * from objects.txt beside this file; everything else is computed from the request.
 *
 * Start: mvn -q test-compile exec:java@chart-server   (or: java stubs.ChartServer [port] [folder])
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ChartServer {

	/** One line of objects.txt; positions are thousandths of a chart's width and height. */
	static final class SkyObject {
		String name, description;
		int magnitude, altitude, azimuth, overviewX, overviewY, chart, chartX, chartY;
	}

	/** The view settings the server keeps for a user; the constructor gives the defaults. */
	static final class View {
		int zoom = 0, hoursLater = 0, location = 1, starMagnitude = 0, colorScheme = 0, objectMagLimit = 10;
		int greyScale = 4, eyepiece = 0, myLocation = 0, timezone = 1;
		String latitude = "+48:12:30", longitude = "-016:22:20";
		Map<Integer, Boolean> objectTypes = new LinkedHashMap<Integer, Boolean>();
		String lastObject;

		View() {
			int[] codes = {1, 3, 4, 5, 6, 7, 8, 9};
			boolean[] shown = {false, true, true, false, false, false, false, true};
			for (int i = 0; i < codes.length; i++) {
				objectTypes.put(codes[i], shown[i]);
			}
		}
	}

	static final String[] LOCATIONS = {"Vienna", "Greenwich", "Sydney"};
	static final String[] EYEPIECES = {"None", "25 mm", "10 mm", "6 mm"};
	static final String[] DIRECTIONS = {"Zenit", "South", "West", "North", "East"};

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final List<SkyObject> objects = new ArrayList<SkyObject>();
	private final Map<String, View> views = new HashMap<String, View>();
	private int sessions = 0;

	public ChartServer(int port, File folder) throws IOException {
		for (String line : lines(new File(folder, "users.txt"))) {
			String[] parts = line.split("\\s+");
			passwords.put(parts[0], parts[1]);
		}
		for (String line : lines(new File(folder, "objects.txt"))) {
			String[] f = line.split(";");
			SkyObject o = new SkyObject();
			o.name = f[0];
			o.description = f[1];
			o.magnitude = Integer.parseInt(f[2]);
			o.altitude = Integer.parseInt(f[3]);
			o.azimuth = Integer.parseInt(f[4]);
			o.overviewX = Integer.parseInt(f[5]);
			o.overviewY = Integer.parseInt(f[6]);
			o.chart = Integer.parseInt(f[7]);
			o.chartX = Integer.parseInt(f[8]);
			o.chartY = Integer.parseInt(f[9]);
			objects.add(o);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/skyserver/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "stubs");
		new ChartServer(port, folder);
		System.out.println("chart server stand-in listening on 127.0.0.1:" + port);
	}

	private static List<String> lines(File file) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				result.add(line.trim());
			}
		}
		return result;
	}

	/** A reply the MIDlet reads as an error, with its text. */
	static final class Refusal extends Exception {
		Refusal(String text) {
			super(text);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		// /skyserver/<path>/image/<user>/Mobile_1.png
		String[] path = exchange.getRequestURI().getPath().split("/");
		boolean v3 = path.length > 2 && "renrazo3".equals(path[2]);
		Map<String, String> request = parse(read(exchange.getRequestBody()));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		String cookie = null;
		try {
			int service = Integer.parseInt(request.get("s"));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(answer);
			synchronized (this) {
				if (service == 1) {
					cookie = logon(request, data);
				} else {
					answer(service, request, data);
				}
			}
			out.writeByte(0);
			if (v3) {
				out.writeInt(answer.size() + 5);
			}
			answer.writeTo(out);
		} catch (Refusal | RuntimeException e) {
			String text = e instanceof Refusal ? e.getMessage() : "Server error: " + e;
			out.writeByte(1);
			if (v3) {
				out.writeInt(7 + text.length());
			}
			writeString(out, text);
		}
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/skyserver");
		}
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, body.size());
		OutputStream os = exchange.getResponseBody();
		body.writeTo(os);
		os.close();
	}

	private String logon(Map<String, String> request, DataOutputStream data) throws Refusal, IOException {
		String user = request.get("u");
		String password = passwords.get(user);
		if (password == null) {
			throw new Refusal("Unknown user " + user);
		}
		if (!password.equals(request.get("p"))) {
			throw new Refusal("Wrong password for user " + user);
		}
		writeString(data, "Welcome " + user + "!");
		return "session=" + user + "-" + (++sessions);
	}

	private void answer(int service, Map<String, String> request, DataOutputStream data) throws Refusal, IOException {
		String user = request.get("u");
		View view = views.get(user);
		if (view == null || service == 11) {
			view = new View();
			views.put(user, view);
		}
		if (service == 2) {
			writeString(data, "Goodbye " + user + "!");
			return;
		}
		if ("false".equals(request.get("f"))) {
			takeSettings(request, view);
		}
		String subject;
		SkyObject object = null;
		switch (service) {
		case 3:
			subject = "Sky now";
			break;
		case 4:
			subject = "Settings changed, position " + request.get("x") + "," + request.get("y");
			break;
		case 5:
			subject = "Position " + request.get("x") + "," + request.get("y");
			break;
		case 6:
			subject = "Constellation " + request.get("c");
			break;
		case 7:
			object = find(request.get("o"));
			view.lastObject = object.name;
			subject = "Object " + object.name + ", " + object.description;
			break;
		case 8:
			if (view.lastObject == null) {
				throw new Refusal("No object chosen yet");
			}
			object = find(view.lastObject);
			subject = "Object " + object.name + ", " + object.description;
			break;
		case 9:
			subject = "Local sky " + request.get("a");
			break;
		case 10:
			writeList(data, best());
			return;
		case 11:
			subject = "Settings reset, sky now";
			break;
		case 12:
			search(request.get("st"), data);
			return;
		case 13:
			offlineCharts(request, view, data);
			return;
		default:
			throw new Refusal("Unknown service " + service);
		}
		int width = Integer.parseInt(request.get("w"));
		int height = Integer.parseInt(request.get("h"));
		writeBytes(data, png(width, height));
		writeString(data, subject + "\n" + time(view, null) + "\nZoom " + view.zoom + "\nLocation " + locationName(view)
				+ "\nStar magnitude " + view.starMagnitude);
		writeString(data, object == null ? "" : object.name);
		data.writeInt(object == null ? 999 : object.altitude);
		data.writeInt(object == null ? 999 : object.azimuth);
		writeView(data, view);
	}

	private static String locationName(View view) {
		if (view.location >= 1 && view.location <= LOCATIONS.length) {
			return LOCATIONS[view.location - 1];
		}
		return "My MobileLocation " + view.latitude + " " + view.longitude;
	}

	private void takeSettings(Map<String, String> request, View view) {
		int zoom = Integer.parseInt(request.get("z"));
		view.zoom = zoom == 999 ? 0 : Math.max(-5, Math.min(5, view.zoom + zoom));
		view.hoursLater = Integer.parseInt(request.get("HL"));
		view.location = Integer.parseInt(request.get("SL"));
		view.starMagnitude = Integer.parseInt(request.get("SV"));
		for (Integer code : view.objectTypes.keySet()) {
			view.objectTypes.put(code, Boolean.valueOf(request.get("SB" + code)));
		}
		view.colorScheme = Integer.parseInt(request.get("cs"));
		view.objectMagLimit = Integer.parseInt(request.get("SM"));
		view.greyScale = Integer.parseInt(request.get("GS"));
		view.eyepiece = Integer.parseInt(request.get("SE"));
		view.myLocation = Integer.parseInt(request.get("MI"));
		view.latitude = request.get("LT");
		view.longitude = request.get("LN");
		view.timezone = Integer.parseInt(request.get("TZ"));
	}

	/** Everything after the chart's gauge values, in the order the MIDlets read it. */
	private void writeView(DataOutputStream data, View view) throws IOException {
		writeString(data, "SM");
		data.writeInt(view.objectMagLimit);
		writeString(data, "GS");
		data.writeInt(view.greyScale);
		writeList(data, best());
		data.writeShort(EYEPIECES.length);
		for (int i = 0; i < EYEPIECES.length; i++) {
			data.writeInt(i);
			writeString(data, EYEPIECES[i]);
		}
		data.writeInt(view.eyepiece);
		writeString(data, "HL");
		data.writeInt(view.hoursLater);
		for (int i = 0; i < LOCATIONS.length; i++) {
			writeString(data, "LO");
			data.writeInt(i + 1);
			writeString(data, LOCATIONS[i]);
		}
		writeString(data, "SL");
		data.writeInt(view.location);
		writeString(data, "ML");
		data.writeInt(view.myLocation);
		writeString(data, "My MobileLocation");
		writeString(data, view.latitude);
		writeString(data, view.longitude);
		data.writeInt(view.timezone);
		writeString(data, "SV");
		data.writeInt(view.starMagnitude);
		data.writeShort(view.objectTypes.size());
		for (Map.Entry<Integer, Boolean> type : view.objectTypes.entrySet()) {
			writeString(data, "SB" + type.getKey());
			data.writeBoolean(type.getValue().booleanValue());
		}
		writeList(data, brightest());
	}

	private SkyObject find(String name) throws Refusal {
		for (SkyObject o : objects) {
			if (o.name.equalsIgnoreCase(name)) {
				return o;
			}
		}
		throw new Refusal("Unknown object " + name);
	}

	/** Objects higher than 20 degrees, brightest first. */
	private List<String> best() {
		List<SkyObject> high = new ArrayList<SkyObject>();
		for (SkyObject o : objects) {
			if (o.altitude > 20) {
				high.add(o);
			}
		}
		return names(byMagnitude(high));
	}

	/** The ten brightest objects above the horizon. */
	private List<String> brightest() {
		List<SkyObject> up = new ArrayList<SkyObject>();
		for (SkyObject o : objects) {
			if (o.altitude > 0) {
				up.add(o);
			}
		}
		List<String> names = names(byMagnitude(up));
		return names.subList(0, Math.min(10, names.size()));
	}

	private static List<SkyObject> byMagnitude(List<SkyObject> list) {
		list.sort((a, b) -> a.magnitude - b.magnitude);
		return list;
	}

	private static List<String> names(List<SkyObject> list) {
		List<String> names = new ArrayList<String>();
		for (SkyObject o : list) {
			names.add(o.name);
		}
		return names;
	}

	/** Names holding the text, any case; mode 1 ("First") when more than five match. */
	private void search(String text, DataOutputStream data) throws IOException {
		List<String> found = new ArrayList<String>();
		for (SkyObject o : objects) {
			if (o.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
				found.add(o.name);
			}
		}
		data.writeByte(found.size() > 5 ? 1 : 0);
		data.writeInt(found.size());
		writeList(data, found.subList(0, Math.min(5, found.size())));
	}

	private void offlineCharts(Map<String, String> request, View view, DataOutputStream data) throws Refusal, IOException {
		String date = null;
		if ("true".equals(request.get("od"))) {
			date = request.get("os");
			if (!date.matches("\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01]) ([01]\\d|2[0-3]):[0-5]\\d")) {
				throw new Refusal("Wrong special date " + date);
			}
		}
		int width = Integer.parseInt(request.get("w"));
		int height = Integer.parseInt(request.get("h"));
		data.writeShort(6);
		for (int i = 0; i < 6; i++) {
			writeBytes(data, png(width, height));
		}
		String when = time(view, date);
		writeString(data, when);
		writeString(data, "Charts of " + request.get("u") + " at " + view.latitude + " " + view.longitude);
		writeString(data, objects.size() + " objects, " + width + "*" + height);
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		DataOutputStream entries = new DataOutputStream(list);
		entries.writeShort(objects.size());
		for (SkyObject o : objects) {
			writeString(entries, o.name);
			writeString(entries, o.description);
			entries.writeInt(o.altitude);
			entries.writeInt(o.azimuth);
			entries.writeInt(0);
			entries.writeInt(o.overviewX * width / 1000);
			entries.writeInt(o.overviewY * height / 1000);
			entries.writeInt(o.chart);
			entries.writeInt(o.chartX * width / 1000);
			entries.writeInt(o.chartY * height / 1000);
		}
		writeBytes(data, list.toByteArray());
	}

	/** The chart's time: the special date, or now plus the user's hours later, in UTC. */
	private static String time(View view, String date) {
		if (date != null) {
			return date + " UTC";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + view.hoursLater * 3600000L)) + " UTC";
	}

	private static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0, 0, 40));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static void writeString(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** A string array: the count, then one string in which every element ends with '|'. */
	static void writeList(DataOutputStream out, List<String> items) throws IOException {
		StringBuilder joined = new StringBuilder();
		for (String item : items) {
			joined.append(item).append('|');
		}
		out.writeShort(items.size());
		writeString(out, joined.toString());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** The form body "&name=value&...", values URL-encoded. */
	static Map<String, String> parse(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return params;
	}
}
