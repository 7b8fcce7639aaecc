/*
 * Keeps the midlet's settings and chart data in one RMS record store of 32 records at fixed ids.
 * Each save helper puts a value into its midlet field and overwrites that record, so the store
 * must already be open; the bulk operations wrap their work in openStore and closeStore, and the
 * opened flag keeps a second openStore from opening again. openOrCreate either loads every string
 * record into the midlet or, when the store fails its validity check, rebuilds it with defaults.
 * Chart blocks are grouped by chart set A or B and picked by zoom level.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {

	/**
	 * Ids of the records stored as strings through MicroUtil.toBytes; isStoreValid and
	 * describeDatabase decode these with readString and treat every other id as raw bytes.
	 */
	public static final int[] recordIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 23, 24, 25};
	/**
	 * Row 0 holds set A's chart blocks and row 1 set B's, one id per zoom level, so zoomLevel must
	 * lie in 0 to 5.
	 */
	public static final int[][] chartRecordIds = {{17, 18, 19, 20, 21, 22}, {27, 28, 29, 30, 31, 32}};
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static RenraZoMidlet midlet = null;
	public static RecordStore store = null;
	/**
	 * Set by openStore and cleared by closeStore; while it is true, openStore returns without
	 * opening again.
	 */
	public static boolean opened = false;

	private static void saveVersionRecord() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.dbVersion = "3.0.1";
		writeRecord(1, MicroUtil.toBytes(midlet.dbVersion));
	}

	private static void saveDbStatus(String value) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.dbStatus = value;
		writeRecord(2, MicroUtil.toBytes(midlet.dbStatus));
	} /* rec. 2 = status text */

	public static void saveUserName(String name) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.userName = name;
		writeRecord(3, MicroUtil.toBytes(midlet.userName));
	} /* rec. 3 = user Name */

	public static void saveUseFullScreen(boolean useFullScreen) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.useFullScreen = new Boolean(useFullScreen).toString();
		writeRecord(6, MicroUtil.toBytes(midlet.useFullScreen));
	} /* rec. 6 = true if full screen */

	public static void saveUseFastConnection(boolean useFastConnection) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.useFastConnection = new Boolean(useFastConnection).toString();
		writeRecord(4, MicroUtil.toBytes(midlet.useFastConnection));
	} /* rec. 4 = use fast connection */

	public static void saveHost(String host) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.host = host;
		writeRecord(7, MicroUtil.toBytes(midlet.host));
	}

	/* rec. 7 = host address */
	public static void saveGpsType(String gpsType) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.gpsType = gpsType;
		writeRecord(8, MicroUtil.toBytes(midlet.gpsType));
	}

	/* rec. 8 = GPS name */
	public static void saveGpsSerialPort(String gpsSerialPort) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.gpsSerialPort = gpsSerialPort;
		writeRecord(11, MicroUtil.toBytes(midlet.gpsSerialPort));
	}

	public static void saveGpsBaudRate(String gpsBaudRate) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.gpsBaudRate = gpsBaudRate;
		writeRecord(12, MicroUtil.toBytes(midlet.gpsBaudRate));
	}

	public static void saveGpsBtAddress(String gpsBtAddress) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.gpsBtAddress = gpsBtAddress;
		writeRecord(9, MicroUtil.toBytes(midlet.gpsBtAddress));
	}

	public static void saveGpsBtPort(String gpsBtPort) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.gpsBtPort = gpsBtPort;
		writeRecord(10, MicroUtil.toBytes(midlet.gpsBtPort));
	}

	public static void saveKeepGpsOpen(boolean keepGpsOpen) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		midlet.keepGpsOpen = new Boolean(keepGpsOpen).toString();
		writeRecord(5, MicroUtil.toBytes(midlet.keepGpsOpen));
	} /* rec. 5 = keep GPS port open */

	/**
	 * Set "B" writes record 23 and any other set writes record 13; the same split puts titles at
	 * 24 or 14 and values at 25 or 15.
	 */
	private static void saveChartSetName(String set, String value) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		int index;
		if (set.equals("B")) {
			midlet.chartSetNameB = value;
			index = 23;
			value = midlet.chartSetNameB;
		} else {
			midlet.chartSetNameA = value;
			index = 13;
			value = midlet.chartSetNameA;
		}
		writeRecord(index, MicroUtil.toBytes(value));
	}

	private static void saveChartTitle(String set, String title) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		int index;
		if (set.equals("B")) {
			midlet.chartTitleB = title;
			index = 24;
			title = midlet.chartTitleB;
		} else {
			midlet.chartTitleA = title;
			index = 14;
			title = midlet.chartTitleA;
		}
		writeRecord(index, MicroUtil.toBytes(title));
	}

	private static void saveChartValue(String set, String value) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		int index;
		if (set.equals("B")) {
			midlet.chartValueB = value;
			index = 25;
			value = midlet.chartValueB;
		} else {
			midlet.chartValueA = value;
			index = 15;
			value = midlet.chartValueA;
		}
		writeRecord(index, MicroUtil.toBytes(value));
	}

	/**
	 * The extra chart record per set is 26 for "B" and 16 for anything else; neither id is in
	 * recordIds, so describeDatabase shows it by size only.
	 */
	private static void writeChartRecord(String set, byte[] data) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		writeRecord(set.equals("B") ? 26 : 16, data);
	}

	private static int chartSetIndex() {
		return midlet.chartSet.equals("B") ? 1 : 0;
	}

	/**
	 * With chartSet "B" and zoomLevel 2 this gives chartRecordIds[1][2], which is record 29.
	 */
	public static int currentChartSlot() {
		return chartRecordIds[chartSetIndex()][midlet.zoomLevel];
	}

	private static String chartSetKey(String set) {
		return new StringBuffer().append("ChartSet").append(set).toString();
	}

	/**
	 * Takes the single character after the "ChartSet" prefix, so "ChartSetB name" yields "B";
	 * input shorter than nine characters makes substring throw, and any character other than A or
	 * B throws a RuntimeException.
	 */
	public static String parseChartSet(String value) {
		String set = value.substring("ChartSet".length(), "ChartSet".length() + 1);
		if (set.equals("A") || set.equals("B")) {
			return set;
		}
		throw new RuntimeException(new StringBuffer().append("getChartSetFromIdentifier: Wrong chartSet ").append(set).toString());
	}

	public static byte[] readChartRecord() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return midlet.chartSet.equals("B") ? readRecord(26) : readRecord(16);
	}

	private static boolean isKnownRecord(int id) {
		for (int i = 0; i < recordIds.length; i++) {
			if (id == recordIds[i]) {
				return true;
			}
		}
		return false;
	}

	private static boolean isChartRecord(int id) {
		return id == 16 || id == 26;
	}

	public static void openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		if (!opened) {
			store = RecordStore.openRecordStore("RenraZo3DB", true);
			opened = true;
		}
	}

	/**
	 * Close errors are ignored; the store reference and flag are reset regardless, so the next
	 * openStore opens afresh.
	 */
	public static void closeStore() {
		if (opened) {
			try {
				store.closeRecordStore();
			} catch (Throwable e) {
			}
			store = null;
			opened = false;
		}
	}

	/**
	 * RMS refuses to delete a store that is still open, so this relies on closeStore having run;
	 * through openOrCreate, isStoreValid's finally has closed it, and its openStore call, made
	 * with create set, ensures the store exists.
	 */
	private static void deleteStore() throws RecordStoreException, RecordStoreNotFoundException {
		RecordStore.deleteRecordStore("RenraZo3DB");
	}

	public static byte[] readRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return store.getRecord(id);
	} /* parameter is record number */

	private static String readString(int id) throws RecordStoreNotOpenException, RecordStoreException, IOException {
		return MicroUtil.fromBytes(readRecord(id));
	}

	/**
	 * setRecord only replaces an existing id, so every target id must have been added first, as
	 * createDatabase does for 1 to 32.
	 */
	private static void writeRecord(int id, byte[] data) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
		store.setRecord(id, data, 0, data.length);
	}

	/**
	 * Rebuilds from scratch: the store is deleted and reopened empty, and on a new store addRecord
	 * hands out ids sequentially from 1, so thirty-two empty adds create ids 1 to 32 before the
	 * defaults are written into them. The finally closes the store even when a step throws.
	 */
	public static void createDatabase() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		try {
			deleteStore();
			openStore();

			int id = 1;

			while (id <= 32) {
				store.addRecord(EMPTY_BYTES, 0, 0);
				id++;
			}

			/* create an "empty" store = Store full of dumb records */
			saveDbStatus("RMS created");
			saveVersionRecord();
			saveUserName("--");
			saveUseFastConnection(true);
			saveKeepGpsOpen(false);
			saveUseFullScreen(true);
			saveHost("www.chart-server.example");
			saveGpsType(RenraZoMidlet.gpsConnectionTypes[0]);
			saveGpsBtAddress("000000000000");
			saveGpsBtPort(RenraZoMidlet.portNumbers[0]);
			saveGpsSerialPort(RenraZoMidlet.commPorts[0]);
			saveGpsBaudRate(RenraZoMidlet.baudRates[0]);
			saveChartSetName("A", "--");
			saveChartSetName("B", "--");
			saveChartTitle("A", "--");
			saveChartTitle("B", "--");
			saveChartValue("A", "--");
			saveChartValue("B", "--");
		} finally {
			closeStore();
		}
	}

	/**
	 * Copies every string record into the midlet; the raw chart records are not read here.
	 */
	private static void loadSettings() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		try {
			openStore();

			midlet.dbStatus = readString(2);
			midlet.dbVersion = readString(1);
			midlet.userName = readString(3);
			midlet.useFastConnection = readString(4);
			midlet.keepGpsOpen = readString(5);
			midlet.useFullScreen = readString(6);
			midlet.host = readString(7);
			midlet.gpsType = readString(8);
			midlet.gpsBtAddress = readString(9);
			midlet.gpsBtPort = readString(10);
			midlet.gpsSerialPort = readString(11);
			midlet.gpsBaudRate = readString(12);
			midlet.chartSetNameA = readString(13);
			midlet.chartTitleA = readString(14);
			midlet.chartValueA = readString(15);
			midlet.chartSetNameB = readString(23);
			midlet.chartTitleB = readString(24);
			midlet.chartValueB = readString(25);
		} finally {
			closeStore();
		}
	}

	/**
	 * Needs midlet set beforehand, because every load and save helper writes into its fields.
	 */
	public static void openOrCreate() throws Exception {
		if (isStoreValid()) {
			loadSettings();
		} else {
			createDatabase();
		}
	}

	/**
	 * Any exception while opening or reading counts as invalid, so openOrCreate then rebuilds the
	 * store. A valid store also gets its status record rewritten before true is returned.
	 */
	private static boolean isStoreValid() {
		try {
			try {
				openStore();
				/* test for correct length and version first, else no database */
				if (store.getNumRecords() == 32 && readString(1).equals("3.0.1")) {
					/* every record must still be readable */
					int i;
					// Known ids are decoded as strings and the rest are only fetched, so a record
					// that cannot be read or decoded aborts the check.
					for (i = 1; i <= 32; i++) {
						if (isKnownRecord(i)) {
							readString(i);
						} else {
							readRecord(i);
						}
					}

					saveDbStatus("Old RMS OK");
					return true;
				}
				return false;
			} finally {
				closeStore();
			}

		} catch (Exception e) {
		} /* RMS missing or unreadable */
		return false;
	}

	/**
	 * Reads from the stream in a fixed order: six byte blocks into the current set's zoom slots,
	 * then the name, title and value strings, then one more block for record 16 or 26. The name is
	 * stored with a prefix, e.g. set A and name "Alps" become "ChartSetA Alps", which
	 * parseChartSet can split again. Returns -1 when the store is full, leaving earlier writes in
	 * place, and 0 otherwise; other errors propagate after the store is closed.
	 */
	public static int importChartData(DataInputStream dis) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
		try {
			openStore();

			/* save chartdata */
			int j;
			for (j = 0; j < chartRecordIds[chartSetIndex()].length; j++) {
				writeRecord(chartRecordIds[chartSetIndex()][j], MicroUtil.readBytes(dis));
			}

			saveChartSetName(midlet.chartSet, new StringBuffer().append(chartSetKey(midlet.chartSet)).append(' ').append(MicroUtil.readString(dis)).toString());
			saveChartTitle(midlet.chartSet, MicroUtil.readString(dis));
			saveChartValue(midlet.chartSet, MicroUtil.readString(dis));
			writeChartRecord(midlet.chartSet, MicroUtil.readBytes(dis));
		} catch (RecordStoreFullException rsfe) {
			return -1;
		} finally {
			closeStore();
		}
		return 0;
	}

	/**
	 * Appends a header, the free and used sizes, then one line per record id from 1 to the record
	 * count: the decoded string for ids in recordIds and the size in bytes for the rest, e.g.
	 * "\n3: --" or "\n17: 512 b".
	 */
	public static void describeDatabase(StringBuffer buffer) throws InvalidRecordIDException, RecordStoreNotOpenException, IOException, RecordStoreException {
		try {
			openStore();
			buffer.append("*Database:");
			buffer.append(new StringBuffer().append("\n").append(MicroUtil.formatSize(store.getSizeAvailable())).append(" available").toString());
			buffer.append(new StringBuffer().append("\n").append(MicroUtil.formatSize(store.getSize())).append(" used").toString());
			int j = 1;
			while (j <= store.getNumRecords()) {
				buffer.append(new StringBuffer().append("\n").append(j).append(": ").toString());
				buffer.append(isKnownRecord(j) ? readString(j) : (isChartRecord(j) ? new StringBuffer().append(store.getRecordSize(j)).append(" b").toString() : new StringBuffer().append(store.getRecordSize(j)).append(" b").toString()));
				j++;
			}
		} finally {
			closeStore();
		}
	}
}
