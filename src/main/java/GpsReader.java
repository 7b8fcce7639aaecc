/*
 * Opens a serial comm connection built from the stored port and baud rate settings and scans the
 * NMEA stream for GGA sentences on its own thread. The first GGA sentence that has both latitude
 * and longitude passes hemisphere-prefixed strings to midlet.handleResultData and ends the run.
 * Any exception reports an error instead. The state field, which a watcher polls through getStatus,
 * records reading, done, error or timeout, and the read loop stops as soon as it leaves 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

/**
 * GpsReader
 * 
 * reads GGA sentences of a GPS receiver from a serial comm port
 */	
public final class GpsReader extends Thread
{
	static final char[] header = new char[] {'$', 'G', 'P' , 'G', 'G', 'A'};

	// main midlet
	RenraZoMidlet midlet;
	String url;

	InputConnection conn;
	InputStream is;
	DataInputStream dais;

	long startTime;

	short state = 0;

	// state
	// 0=reading
	// 1=done
	// 2=error
	// 3=timeout
	
	public GpsReader(RenraZoMidlet midlet)
	{
		this.midlet = midlet;
		
		// Produces a URL such as comm:COM1;baudrate=9600 from the G: and B: values of settings
		// record 5.
		this.url = new StringBuffer("comm:").append(SettingsDb.getPort()).
			append(";baudrate=").append(SettingsDb.getBaudRate()).toString();
	}

	public final void run()
	{
		char[] result = null;

		startTime = System.currentTimeMillis();

		try
		{
			this.conn = (StreamConnection)Connector.open(url);
			this.is = conn.openInputStream();
			this.dais = new DataInputStream(is);

			// The loop ends at end of stream, or after the next sentence once getStatus has
			// switched the state to timeout.
			while ((result = readSentence()) != null && (state == 0))
			{	
				if (matchesHeader(header, result))
				{
					// $GPGGA,time,latitude,N/S,longitude,E/W,...
					// fields 2 and 4 hold latitude and longitude, 3 and 5 their hemispheres

					final Vector parts = splitFields(result, ',');

					// Empty fields arrive as all-zero tokens, and trim reduces these to an empty
					// string, so the length check below skips a GGA sentence without position
					// data and reading goes on.
					final String lat  = new String((char[])(parts.elementAt(2))).trim();
					final String lon  = new String((char[])(parts.elementAt(4))).trim();
					
					if((lat.length() > 0) && (lon.length() > 0))
					{
						// Prefixes each value with the first character of its hemisphere field,
						// for example N or S before the latitude.
						final String[] data =  new String[] { String.valueOf(((char[])parts.elementAt(3))[0]) + lat, 
								                              String.valueOf(((char[])parts.elementAt(5))[0]) + lon };

						state = 1;
						midlet.handleResultData("complete","NMEA Lat " + data[0] + 
								                            " Long " + data[1] + " received", data);
						
					}
				}
			}
		}
		catch (Exception e)
		{
			String info = null;

			state = 2;

			// Every failure ends with state 2, including an index error from a sentence with too
			// few fields. A null dais means the connection or its stream never opened.
			if (e instanceof ConnectionNotFoundException)
			{
				info = "Conn. not found: " + url;
			}
			else if (dais == null)
			{
				info = "Could not connect: " + url;
			}
			else
			{
				info = e.getMessage();
			}
			midlet.handleResultData("error",info,null);
		}
		finally
		{
			try
			{
				if (conn != null) conn.close();
				if (dais != null) dais.close();
				if (is   != null) is.close();
			}
			catch(IOException e2)
			{
				// do nothing - we're in the finally method
			}
		}
	}
	
	/**
	 * getStatus
	 * 
	 * @return short State of Reader
	 */	
	public final short getStatus()
	{
		// Timeout is decided only when a caller polls: a reader still in state 0 after more than
		// 20000 ms moves to state 3.
		if ((state == 0) && (System.currentTimeMillis() - startTime > 20000))
		{
			state = 3;
		}
		return state;
	}
	
	// reads one sentence from $ up to and including LF into a zero padded buffer
	private char[] readSentence() throws IOException
	{
		// A fresh zeroed buffer for each call; the limit of 99 stored characters keeps a
		// terminating zero, which splitFields stops on.
		final char[] buffer = new char[100];
		int len = 0;
		int ch = 0;
		
		while (true)
		{
			// find start of sentence
			do
			{
				if ((ch = dais.read()) <= -1) return null;
			}
			while (ch != '$');

			len = 0;

			// keep at least one zero behind the sentence
			while (ch > -1 && len < buffer.length - 1)
			{
				buffer[len] = (char)ch;
				if (ch == 0x0A)
				{
					return buffer;
				}
				ch = dais.read();
				len++;
			}

			if (ch <= -1) return null;

			// sentence too long, discard it and look for the next one
			for (int i = 0; i < len; i++)
			{
				// Zeroing keeps the padding intact for the next attempt, which writes again from
				// index 0.
				buffer[i] = 0;
			}
		}
	}	

	private static boolean matchesHeader(char[] header, char[] test) 
	{
		// Compares only the first five characters, $GPGG, against the start of the sentence.
		for (int i = 0; i < 5; i++) 
		{
			if (header[i] != test[i]) 
			{
				return false;
			}
		}
		return true;
	}

	private static Vector splitFields(char[] buffer, char aFieldDelimiter)
	{
		final Vector vTokens = new Vector();

		// Each field becomes a zero-padded 15-char token, and longer fields are cut. The outer i++
		// skips the delimiter, so an empty field gives an empty token and field positions stay
		// aligned.
		for(int i=0; i < buffer.length && buffer[i] != 0; i++)
		{
			int p = 0;
			final char[] token = new char[15];
			
			while(i < buffer.length && buffer[i] != aFieldDelimiter && buffer[i] != 0)
			{
				if (p < token.length)
				{
					token[p++] = buffer[i];
				}
				i++;
			}

			vTokens.addElement(token);
		}
		return vTokens;
	}
}
