/*
 * Keeps five settings strings, each cached in a midlet field (storedUser to storedGpsPort) and persisted as one
 * writeUTF record in the RenraZoDB record store. Each string starts with its key prefix, 1: to
 * 5:, and holds tag:value pairs ended by semicolons, such as 5:G:COM1;B:9600;. Save methods
 * rebuild the cached string, then replace the record whose string starts with that prefix or add a
 * new one; getters parse only the cached strings. The static midlet must be set before any call,
 * and openStore must run before saves reach storage.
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

/**
 * SettingsDb
 * 
 * store settings in RMS and retrieve them.
 */
public final class SettingsDb implements RecordComparator
{
	/**
	 * Holds the cached settings strings; every getter and save dereferences it.
	 */
	static RenraZoMidlet midlet = null;
	
	/** RecordStore for storing settings **/
	static RecordStore store = null;

	public SettingsDb()
	{
	}

	/**
	 * getUser
	 * 
	 * @return String User
	 */
	static String getUser()
	{
		return extractValue(midlet.storedUser, "U:");
	}

	/**
	 * getHost
	 * 
	 * @return String Host
	 */
	static String getHost()
	{
		return extractValue(midlet.storedHost, "H:");
	}

	/**
	 * getPort
	 * 
	 * @return String GPS port
	 */
	static String getPort()
	{
		return extractValue(midlet.storedGpsPort, "G:");
	}

	/**
	 * getBaudRate
	 * 
	 * @return String BaudRate
	 */
	static String getBaudRate()
	{
		return extractValue(midlet.storedGpsPort, "B:");
	}

	/**
	 * extractValue
	 * private helper
	 * 
	 * @return String value
	 */
	private static String extractValue(String conf,String tag)
	{
		// Cuts from the first occurrence of the tag to the next semicolon after it: with
		// 5:G:COM1;B:9600; and tag B:, this gives B:9600; and then 9600. A missing tag or
		// semicolon makes substring throw StringIndexOutOfBoundsException, and a value that
		// contains ; is cut short.
		String value = conf.substring(conf.indexOf(tag));
		value = value.substring(tag.length(),value.indexOf(";"));
		return value;
	}

	/**
	 * isSizeLimited
	 * 
	 * @return boolean flag
	 */
	static boolean isSizeLimited()
	{
		return extractBoolean(midlet.storedSize, "L:");
	}

	/**
	 * isFastConnection
	 * 
	 * @return boolean flag
	 */
	static boolean isFastConnection()
	{
		return extractBoolean(midlet.storedFastConnection, "F:");
	}

	/**
	 * extractBoolean
	 * private helper
	 * 
	 * @return boolean value
	 */
	private static boolean extractBoolean(String conf,String tag)
	{
		String value = conf.substring(conf.indexOf(tag));
		value = value.substring(tag.length(),value.indexOf(";"));
		
		// Only the exact text false gives false; any other value, even an empty one, counts as
		// true.
		if(value.equals("false"))
		{
			return false;
		}
		else return true;
	}

	/**
	 * readRecord
	 *    private helper
	 * 
	 * @param index - the index to read
	 * @return byte[] - the record as bytes
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	private synchronized static byte[] readRecord(int index)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
	{
		// Synchronized on the class, like the other record helpers, so their record store calls do
		// not interleave.
		return store.getRecord(index);
	}

	/**
	 * saveUser
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	static void saveUser(String user, String pass)
	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
	{
		// Built in the same prefix and tag layout that the getters parse. The cache changes even
		// when no store is open.
		midlet.storedUser = "1:U:" + user + ";" + "P:" + pass + ";";
		saveEntry("1:", midlet.storedUser );
	}

	/**
	 * saveSizeLimited
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	static void saveSizeLimited(boolean limited)
	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
	{
		// Boolean.toString gives true or false, which extractBoolean reads back.
		midlet.storedSize = "2:L:" + new Boolean(limited).toString() + ";";
		saveEntry("2:", midlet.storedSize);
	}

	/**
	 * saveFastConnection
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	static void saveFastConnection(boolean flag)
	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
	{
		midlet.storedFastConnection = "3:F:" + new Boolean(flag).toString() + ";";
		saveEntry("3:", midlet.storedFastConnection);
	}

	/**
	 * saveHost
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	static void saveHost(String host)
	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
	{
		midlet.storedHost = "4:H:" + host + ";";
		saveEntry("4:", midlet.storedHost);
	}

	/**
	 * saveGps
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	static void saveGps(String port, String baudRate)
	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
	{
		// Port and baud rate share record 5, so both are always rewritten together.
		midlet.storedGpsPort = "5:G:" + port + ";" + "B:" + baudRate + ";";
		saveEntry("5:", midlet.storedGpsPort);
	}

	/**
	 * saveEntry
	 * updates the record of a matching entity or adds a new one
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws InvalidRecordIDException 
	 * @throws RecordStoreNotOpenException 
	 */
	private static void saveEntry(String entity, String conf)
	throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, IOException
	{
		// With no open store nothing is written, and the change lives only in the midlet's cached
		// string.
		if(store != null)
		{
			final RecordEnumeration re = enumerate();
	
			// remember position of matchning entity record in enumerated RecordStore
			int index = 0;
	
			while (true)
			{
				if(re.hasNextElement())
				{
					// The enumeration has no comparator, so record order is up to the
					// implementation, and the first record starting with the prefix is the one
					// replaced.
					index = re.nextRecordId();
					byte[] record = readRecord(index);
					String firstEntity = readKey(record);
					
					if(firstEntity.startsWith(entity))
					{
						updateRecord(index, conf);
						break;
					}
				}
				else
				{
					// Reached only after every record has been checked without a match.
					addRecord(conf);
					break;
				}
			}	
			re.destroy();
		}
	}

	/**
	 * addRecord
	 * private helper
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws RecordStoreFullException 
	 * @throws RecordStoreNotOpenException 
	 */
	private synchronized static void addRecord(String val)
	throws IOException, RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// writeUTF writes a two-byte length before the modified UTF-8 bytes, so a string that
		// encodes to more than 65535 bytes throws UTFDataFormatException; readKey reverses the
		// encoding.
		dos.writeUTF(val);
		byte[] bytes = baos.toByteArray();
		store.addRecord(bytes, 0, bytes.length);
	}

	/**
	 * updateRecord
	 * private helper
	 * 
	 * @throws IOException
	 * @throws RecordStoreException 
	 * @throws RecordStoreFullException 
	 * @throws RecordStoreNotOpenException 
	 */
	private synchronized static void updateRecord(int index, String val)
	throws IOException, RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(val);
		byte[] bytes = baos.toByteArray();
		store.setRecord(index, bytes, 0, bytes.length);
	}

	/**
	 * findRecord
	 * 
	 * @param String entity
	 * @throws RecordStoreException 
	 * @throws RecordStoreNotOpenException 
	 * @throws InvalidRecordIDException 
	 * @returns value for specified entry
	 */
	static String findRecord(String entity)
	throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, IOException
	{
		byte[] data = null;
		
		if (store != null)
		{
			final RecordEnumeration re = enumerate();
	
			while (true)
			{
				if (re.hasNextElement())
				{
					// Returns the whole stored string, not a parsed value; for example, 2: gives
					// 2:L:true;. Returns null when the store is closed or no record matches.
					data = re.nextRecord();
					String thisEntity = readKey(data);
					
					if (thisEntity.startsWith(entity))
					{
						re.destroy();
						return thisEntity;
					}				
				}
				else
				{
					re.destroy();
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * openStore for write access
	 * 
	 * @throws RecordStoreFullException
	 * @throws RecordStoreNotFoundException
	 * @throws RecordStoreException
	 */
	static void openStore()
			throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException
	{
		// Creates the store if it is missing; saves and findRecord see a null store until this has
		// run.
		store = RecordStore.openRecordStore("RenraZoDB", true);
	}

	/**
	 * closeStore
	 * 
	 */
	static void closeStore()
	{
		// is there a store?
		if (store != null) 
		{
			try 
			{
				// don't leave a record store around with nothing in it!
				if (store.getNumRecords() == 0) 
				{
					// The name is read before closing because deleteRecordStore needs it and
					// requires the store to be closed.
					String name = store.getName();
					store.closeRecordStore();
					RecordStore.deleteRecordStore(name);
				} 
				else 
				{
					store.closeRecordStore();
				}
			} 
			catch (Exception ignored) 
			{
			}
			// Reset even after a failure, so later saves only touch the cache until openStore runs
			// again.
			store = null;
		}
	}

	/**
	 * enumerate - private
	 * 
	 * @throws RecordStoreNotOpenException
	 */
	private synchronized static RecordEnumeration enumerate()
	throws RecordStoreNotOpenException
	{
		// No filter and no comparator: returns every record in an order the implementation
		// chooses.
		RecordEnumeration re = store.enumerateRecords(null, null, false);
		return re;
	}

	/**
	 * compare
	 * 
	 * RecordComparator interface method
	 * @parm byte[] rec1, byte[] rec2
	 * @return int  0 = equal, 1 = rec1 > rec2, -1 = rec1 < rec2
	 */
	public final int compare(byte[] rec1, byte[] rec2)
	{
		final ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
		final DataInputStream dis1 = new DataInputStream(bais1);
		final ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
		final DataInputStream dis2 = new DataInputStream(bais2);
		try
		{
			// Orders records by their first UTF string. A malformed record surfaces as a
			// RuntimeException because compare cannot throw checked exceptions.
			int comparison = dis1.readUTF().compareTo(dis2.readUTF());
			if (comparison > 0) return RecordComparator.FOLLOWS;
			if (comparison < 0) return RecordComparator.PRECEDES;
			return RecordComparator.EQUIVALENT;
		} 
		catch (IOException e)
		{
			throw new RuntimeException("Error compare:" + e.getMessage());
		}
	}

	/**
	 * readKey
	 * 
	 * @return String entity marker
	 */
	private static String readKey(byte[] readBytes) throws IOException 
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(readBytes);
		DataInputStream dis = new DataInputStream(bais);
		// Records hold exactly one UTF string, so the key is the whole settings string.
		String key = dis.readUTF();
		return key;
	}

	/**
	 * appendRecords
	 * appends all records of the RMS data base to the buffer
	 * 
	 * @throws RecordStoreException 
	 * @throws RecordStoreNotOpenException 
	 * @throws InvalidRecordIDException 
	 */
	static void appendRecords(StringBuffer traceBuf)
	throws InvalidRecordIDException, RecordStoreNotOpenException, IOException, RecordStoreException
	{
		if(store != null)
		{
			RecordEnumeration enu = enumerate();
			
			while (enu.hasNextElement())
			{
				byte[] rec =  enu.nextRecord();
				String key = readKey(rec);
		
				// Strings are appended back to back without separators; each ends with a
				// semicolon.
				traceBuf.append(key);
			}	
		}
		else traceBuf.append("No DB");
	}
}
