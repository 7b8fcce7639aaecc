/*
 * Keeps the application's settings as text records in one RMS record store and mirrors each one in
 * a string field of the shared midlet. Each save method builds a string such as
 * "5:G:COM1;B:9600;", where the leading number is the record type and each value ends with ";". It
 * stores that string on the midlet and passes it to upsertRecord, which overwrites the first
 * record whose text starts with that type or adds a new one. The getters parse only the midlet
 * strings and never read the store. openStore must run before anything is written, and closeStore
 * removes the store when it is empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SettingsStore implements RecordComparator {

    /**
     * Must be set before any getter or save method runs, since all of them dereference it.
     */
    static RenraZoMidlet midlet = null;

    //Settings of the application
    static RecordStore store = null;

    static String getUser() {
        return extractValue(midlet.storedUser, "U:");
    }

    static String getHost() {
        return extractValue(midlet.storedHost, "H:");
    }

    static String getPort() {
        return extractValue(midlet.storedGpsPort, "G:");
    }

    static String getBaudRate() {
        return extractValue(midlet.storedGpsPort, "B:");
    }

    /**
     * Cuts from the first occurrence of key up to the next ";", so "5:G:COM1;B:9600;" with key
     * "B:" gives "B:9600;" and then "9600". The key must occur with a ";" after it, or substring
     * throws.
     */
    private static String extractValue(String source, String key) {
        String o = source.substring(source.indexOf(key));
        o = o.substring(key.length(), o.indexOf(";"));
        return o;
    }

    static boolean isSizeLimited() {
        return isFlagEnabled(midlet.storedSize, "L:");
    }

    static boolean isFastConnection() {
        return isFlagEnabled(midlet.storedFastConnection, "F:");
    }

    // extract boolean
    static boolean isFlagEnabled(String source, String key) {
        // Any value other than the exact text "false" counts as enabled, so both "L:true;" and
        // "L:;" return true.
        String o = source.substring(source.indexOf(key));
        if (o.substring(key.length(), o.indexOf(";")).equals("false")) return false;
        return true;
    }

    /**
     * Synchronized on the class like the other store helpers, so reads and writes made through
     * them do not interleave.
     */
    private static synchronized byte[] readRecord(int recordID) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        return store.getRecord(recordID);
    }

    static void saveUser(String username, String password) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        // Record type "1:" holds both values, for example "1:U:bob;P:x;".
        midlet.storedUser = new StringBuffer().append("1:")
            .append("U:").append(username).append(";")
            .append("P:").append(password).append(";")
            .toString();
        // The midlet string is updated even when the store is closed, because upsertRecord then
        // returns without writing.
        upsertRecord("1:", midlet.storedUser);
    }

    static void saveSizeLimited(boolean flag) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        midlet.storedSize = new StringBuffer().append("2:")
            .append("L:").append((new Boolean(flag)).toString()).append(";")
            .toString();
        upsertRecord("2:", midlet.storedSize);
    }

    static void saveFastConnection(boolean flag) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        midlet.storedFastConnection = new StringBuffer().append("3:")
            .append("F:").append((new Boolean(flag)).toString()).append(";")
            .toString();
        upsertRecord("3:", midlet.storedFastConnection);
    }

    static void saveHost(String s) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        midlet.storedHost = new StringBuffer().append("4:")
            .append("H:").append(s).append(";")
            .toString();
        upsertRecord("4:", midlet.storedHost);

    }

    static void saveGps(String port, String baudRate) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        midlet.storedGpsPort = new StringBuffer().append("5:")
            .append("G:").append(port).append(";")
            .append("B:").append(baudRate).append(";")
            .toString();
        upsertRecord("5:", midlet.storedGpsPort);
    }

    /**
     * Decodes each record in turn and compares its prefix with type. As long as every write goes
     * through here, the store keeps one record per type.
     */
    static void upsertRecord(String type, String data) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException {
        if (store == null) return;
        RecordEnumeration re = enumerateRecords();
        
            while (re.hasNextElement()) {
                int recordID = re.nextRecordId();
                if (decodeRecord(readRecord(recordID)).startsWith(type)) {
                    writeRecord(recordID, data);
                    // The enumeration is released both on the match path and after the loop.
                    re.destroy();
                    return;
                }
            }
        re.destroy();
        // No record starts with this type prefix, so the text is appended as a new record.
        addRecord(data);
    }

    private static synchronized void addRecord(String data) throws IOException, RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        (new DataOutputStream(os)).writeUTF(data);
        byte[] recData = os.toByteArray();
        store.addRecord(recData, 0, recData.length);
    }

    private static synchronized void writeRecord(int recordID, String data) throws IOException, RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        (new DataOutputStream(os)).writeUTF(data);
        byte[] recData = os.toByteArray();
        store.setRecord(recordID, recData, 0, recData.length);
    }

    // type = 1:, 2:, .., 5:
    static String findRecord(String type) throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, IOException {
        String s;
        // With no open store there is nothing to search, so null is returned, the same result as
        // when no record matches.
        if (store == null) {
            return null;
        }
        RecordEnumeration re = enumerateRecords();
            while (re.hasNextElement()) {
                // The returned text keeps its type prefix, for example "4:H:host;".
                s = decodeRecord(re.nextRecord());
                if (s.startsWith(type)) {
                    re.destroy();
                    return s;
                }
            }
        re.destroy();
        return null;

    }

    /**
     * Opens settings store, creates if necessary
     */
    static void openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        // The second argument, true, creates the store on first use instead of throwing
        // RecordStoreNotFoundException.
        store = RecordStore.openRecordStore("RenraZoDB", true);
    }

    /**
     * Closes settings store if open, deleting it when it holds no records
     */
    static void closeStore() {
        if (store != null) {
            try {
                // An empty store is deleted, so the next openStore starts fresh. Its name is read
                // before closing because getName needs an open store.
                if (store.getNumRecords() == 0) {
                    String name = store.getName();
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                } else {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            // Any failure while closing or deleting is ignored, and the field is cleared
            // regardless.
            store = null;
        }
    }

    private static synchronized RecordEnumeration enumerateRecords() throws RecordStoreNotOpenException {
        // With no filter and no comparator, the implementation chooses the record order.
        // keepUpdated is false, so later changes do not show up in this enumeration.
        return store.enumerateRecords(null, null, false);
    }

    /**
     * Orders two records by the UTF strings they hold and maps the sign of String.compareTo to
     * FOLLOWS, PRECEDES or EQUIVALENT. Unreadable data becomes a RuntimeException.
     */
    public int compare(byte[] one, byte[] two) {
        ByteArrayInputStream byteOne = new ByteArrayInputStream(one);
        DataInputStream streamOne = new DataInputStream(byteOne);
        ByteArrayInputStream byteTwo = new ByteArrayInputStream(two);
        DataInputStream streamTwo = new DataInputStream(byteTwo);
        int dif = 0;
        try {
            dif = streamOne.readUTF().compareTo(streamTwo.readUTF());
        } catch (IOException ex) {
            throw new RuntimeException("Error compare:" + ex.getMessage());
        }
        if (dif > 0) {
            return RecordComparator.FOLLOWS;
        }
        if (dif < 0) {
            return RecordComparator.PRECEDES;
        }
        return RecordComparator.EQUIVALENT;
    }

    /**
     * Reads back a single writeUTF string; bytes that were not written that way cause an
     * IOException.
     */
    static String decodeRecord(byte[] pasRecord) throws IOException {
        ByteArrayInputStream byteRecord = new ByteArrayInputStream(pasRecord);
        return (new DataInputStream(byteRecord)).readUTF();
    }

    static void appendAllRecords(StringBuffer text) throws InvalidRecordIDException, RecordStoreNotOpenException, IOException, RecordStoreException {
        if (store != null) {
            RecordEnumeration re = enumerateRecords();
                while (re.hasNextElement()) {
                    // Records are joined with no separator, for example "1:U:a;P:b;2:L:true;".
                    text.append(decodeRecord(re.nextRecord()));
                }
        } else {
            // Marks a closed store in the output text.
            text.append("No DB");
        }
    }

}
