package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

/** Main connecting to gps via configurated port/serial
*/
public final class GpsReader
extends TimedThread
{
    public static final char[] sentenceHeader = {'$','G','P','G','G','A'};
    public static InputConnection connection;

    public GpsReader(RenraZoMidlet _midlet)
    {
        super(_midlet, 30000, 30);
    }

    public final void run()
    {
        InputStream is = null;
        try
        {
            step = 1;
            openConnection(midlet);
            step = 2;
            is = connection.openInputStream();

            char[] sentence = null;
            while (state == STATE_RUNNING)
            {
                if ((sentence = readSentence(is)) != null)
                {
                    if (startsWith(sentenceHeader, sentence))
                    {
                        String[] values = parseSentence(sentence);
                        if (values != null)
                        {
                            String msg = "NMEA received\nLat: "+values[0]+"\n"
                                +"Long: "+values[1];
                            state = STATE_FINISHED; //finished by sending first data
                            midlet.progress.setStatus("complete");
                            if (!midlet.debugMode)
                            {
                                midlet.setPosition(values);
                                midlet.show(midlet.createMessage("complete", msg));
                                break;
                            }
                            else
                            {
                                midlet.showMessage("complete", false, msg+this.debugInfo(sentence));
                            }
                        }
                    }
                }
            } //end-while
        }
        catch (Throwable t)
        {
            if (state != STATE_TIMEOUT)
            {
                state = STATE_ERROR;
                String msg = "";
                if (step == 1) { msg = "Could not connect - "; }
                else if (step == 2) { msg = "Could not get data - "; }
                closeConnection();
                midlet.showError(msg + this.describeError(), t);
            }
        }
        finally
        {
            try { if (is!= null) { is.close(); } } catch (IOException io) {};
            this.closeIfUnused(midlet);
            midlet.gpsReaderDone();
        }
    } //run

    private String[] parseSentence(char[] sentence)
    {
        //### check Checksum
        if (!verifyChecksum(sentence)) { return null; }

        //## check seperation
        Vector fields = splitFields(sentence, ',');
        if (fields.size() < 6) { return null; }

        for (int f = 0; f < 6; f++) { if (((char[])fields.elementAt(f)).length == 0)
            { return null; } }

        String altStr;
        if (!isNumeric(altStr = new String( (char[])fields.elementAt(1) ).trim()))
        { return null; }

        String latStr;
        if (!isCoordinate(latStr = new String( (char[])fields.elementAt(2) ).trim(), 4))
        { return null; }

        String latDirection;
        if ((latDirection = new String( (char[])fields.elementAt(3) ).trim()).length() != 1
            || (latDirection.charAt(0) != 'N' && latDirection.charAt(0) != 'S'))
        { return null; }

        String longStr;
        if (!isCoordinate(longStr = new String( (char[])fields.elementAt(4) ).trim(), 5))
        { return null; }

        String longDirection;
        if ((longDirection = new String( (char[])fields.elementAt(5) ).trim()).length() != 1
            || (longDirection.charAt(0) != 'E' && longDirection.charAt(0) != 'W'))
        { return null; }

        return new String[]{latDirection + latStr, longDirection + longStr};
    } //parseSentence

    private boolean verifyChecksum(char[] s)
    {
        boolean checkSum = false;
        StringBuffer cksb = new StringBuffer();
        for (int c = 1; c < s.length && s[c] != '\u0000'; c++)
        {
            if (checkSum) { cksb.append(s[c]); }
            if (s[c] == '*') { checkSum = true; }
        }
        String chk = cksb.toString().trim();
        String ck = computeChecksum(s);

        if (chk.length() != 0 && !chk.equals(ck))
        { return false; }
        return true;
    }

    private static boolean isNumeric(String s)
    {
        // the time may carry fractional seconds (hhmmss.ss): only its whole seconds are parsed
        if (s.indexOf('.') != -1) { s = s.substring(0, s.indexOf('.')); }
        if (s.length() < 6) { return false; }
        try { Integer.parseInt(s); } catch (NumberFormatException nfe) { return false; }
        return true;
    }

    private static boolean isCoordinate(String s, int leadingLength)
    {
        int dots = 0, dotIdx = 0;
        for (int c = 0; c < s.length(); c++)
        {
            if (s.charAt(c) == '.')
            {
                dots++; dotIdx = c;
                if (c == 0 || dots > 1) { return false; }
            }
        }
        String lead = s.substring(0, dotIdx);
        if (lead.length() != leadingLength) { return false; }
        try { Integer.parseInt(lead); } catch (NumberFormatException nfe) { return false; }
        String trail = s.substring(dotIdx+1);
        if (trail.length() < 1) { return false; }
        try { Integer.parseInt(trail); } catch (NumberFormatException nfe) { return false; }
        return true;
    }

    /** compute checksum
    */
    private static String computeChecksum(char[] s)
    {
        byte computed = 0;
        for(int c = 1;c < s.length;c++)
        {
            byte bt = (byte)s[c];
            if(bt == (byte)'*') { break; }
            computed ^= bt;
        }
        String hex = Integer.toHexString(computed)
            .toUpperCase();
        return hex.length() < 2 ? "0" + hex : hex;
    }

    /** split gps-data-row by separator
    */
    private static Vector splitFields(char[] s, char separator)
    {
        Vector fields = new Vector();
        for(int c = 0;c < s.length && s[c]!=(char)0;c++)
        {
            int end = c;
            while(end < s.length && s[end]!=separator && s[end]!=(char)0) { end++; }
            char[] fa = new char[Math.max(15, end - c)];
            int i=0;
            while(c < end) { fa[i++] = (char)s[c++]; }
            fields.addElement((Object)fa);
        }
       return fields;
    }

    private static boolean startsWith(char[] a, char[] s)
    {
        if(s.length < a.length) { return false; }
        for (int c = 0; c < a.length; c++)
        { if(a[c] != s[c]) { return false; } }
        return true;
    }

    private static char[] readSentence(InputStream ins) throws IOException
    {
        char[] sentence = new char[300];
        int count = 0,c = 0;
        while(true)
        {
            //getting the end of previous sentence and the beginning of this one...
            if((c = ins.read()) <= -1) { return null;   }
            if(c != (char)'$') { continue; }
            //a sentence has been detected...
            sentence[count++]=(char)c;
            while(true)
            {
                c = ins.read();
                //sentence too long or inputStream read error
                if(c <= -1 || count >= sentence.length) { return null; }
                if(c == 10) { return sentence; }
                sentence[count++] = (char)c;
            }
        } //while
    }

    private String debugInfo(char[] msg)
    {
        StringBuffer b = new StringBuffer(15);
        b.append("\n*** debugInfo ***\n");
        b.append(Utils.toText(msg));
        return b.toString();
    }


    //#### helpers #######################################################
    public final String describeError()
    {
        return midlet.connectionType+": " + midlet.getGpsUrl()+"\n"+
            "check GPS and MainSettings, restart GPS and Mobile Device!";
    }

    private static void openConnection(RenraZoMidlet midlet)
        throws IOException,ClassCastException
    {
        if (connection == null)
        {
            String url = midlet.getGpsUrl();
            connection = midlet.connectionType.equals("COMM_PORT") ?
                (InputConnection)(CommConnection)Connector.open(url) :
                (InputConnection)(StreamConnection)Connector.open(url);
        }
    }

    public static void closeConnection()
    {
        if (connection != null)
        {
            try{ connection.close(); connection = null; } catch (IOException io) {}
        }
    }

    public static void closeIfUnused(RenraZoMidlet midlet)
    {
        if(midlet.connectionType.equals("COMM_PORT")
            || !Utils.isTrue(midlet.keepConnection))
            { closeConnection(); }
    }

} //class
