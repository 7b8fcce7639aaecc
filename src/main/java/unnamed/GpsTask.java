package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public final class GpsTask extends BaseTask {
  public static final char[] sentenceHeader = { '$', 'G', 'P', 'G', 'G', 'A' };

  public static InputConnection connection = null;
  public static InputStream input = null; // opened once a connection: a kept connection reads on from it

  public GpsTask(RenraZoMidlet paramRenraZoMidlet) { super(paramRenraZoMidlet, 30000, 30); }

  public final void run() {
    char[] arrayOfChar = null;
    InputStream localInputStream = null;
    String[] arrayOfString = null;
    try {
      this.step = 1;

      openConnection(this.midlet);
      this.step = 2;
      localInputStream = input != null ? input : (input = connection.openInputStream());
      while (this.status == 0) {
        arrayOfChar = readSentence(localInputStream);
        if ((arrayOfChar != null) && startsWith(sentenceHeader, arrayOfChar)
            && ((arrayOfString = parseSentence(arrayOfChar)) != null)) {
          String str1 = "NMEA received\n" + "Lat: " + arrayOfString[0] + "\n" + "Long: " + arrayOfString[1];

          this.status = 1;
          this.midlet.notifier.finish("complete");
          if (!this.midlet.debugMode)
          {
            this.midlet.parseCoordinates(arrayOfString);
            String str2 = "complete";
            this.midlet.showGpsDataForm(this.midlet.formatStatus(str2, str1));
          } 
          else this.midlet.showStatus("complete", false, str1 + debugInfo(arrayOfChar));
        }
      }
      return;
    } catch (Throwable localThrowable) {
      if (this.status != 3) {
        String str = "";
        this.status = 2;
        if (this.step == 1)
          str = "Could not connect - ";
        else if (this.step == 2) {
          str = "Could not get data - ";
        }
        closeConnection();
        this.midlet.showError(str + errorMessage(), localThrowable);
      }
    } finally {
      closeIfUnusable(this.midlet);
      this.midlet.clearGpsPending();
    }
  }

  private String[] parseSentence(char[] paramArrayOfChar)
  {
    if (!checksumOk(paramArrayOfChar)) {
      return null;
    }
    Vector localVector = splitFields(paramArrayOfChar, ',');
    if (localVector.size() < 6) {
      return null;
    }
    char[] arrayOfChar = null;
    for (int i = 0; i < 6; i++) {
      arrayOfChar = (char[])localVector.elementAt(i);
      if (arrayOfChar.length == 0) {
        return null;
      }
    }
    arrayOfChar = (char[])localVector.elementAt(1);
    String time = new String(arrayOfChar).trim();
    if (!isValidTime(time)) {
      return null;
    }
    arrayOfChar = (char[])localVector.elementAt(2);
    String str1 = new String(arrayOfChar).trim();
    if (!isValidCoordinate(str1, 4)) {
      return null;
    }
    arrayOfChar = (char[])localVector.elementAt(3);
    String str2 = new String(arrayOfChar).trim();
    if (str2.length() != 1) {
      return null;
    }
    if ((str2.charAt(0) != 'N') && (str2.charAt(0) != 'S')) {
      return null;
    }
    arrayOfChar = (char[])localVector.elementAt(4);
    String str3 = new String(arrayOfChar).trim();
    if (!isValidCoordinate(str3, 5)) {
      return null;
    }
    arrayOfChar = (char[])localVector.elementAt(5);
    String str4 = new String(arrayOfChar).trim();
    if (str4.length() != 1) {
      return null;
    }
    if ((str4.charAt(0) != 'E') && (str4.charAt(0) != 'W')) {
      return null;
    }
    return new String[] { str2 + str1, str4 + str3 };
  }

  private boolean checksumOk(char[] paramArrayOfChar)
  {
    int i = 0;
    StringBuffer localStringBuffer = new StringBuffer();
    for (int j = 1; (j < paramArrayOfChar.length) && (paramArrayOfChar[j] != 0); j++) {
      if (i != 0) {
        localStringBuffer.append(paramArrayOfChar[j]);
      }
      if (paramArrayOfChar[j] == '*') {
        i = 1;
      }
    }
    String str1 = localStringBuffer.toString().trim();
    String str2 = computeChecksum(paramArrayOfChar);
    if ((str1.length() != 0) && (!str1.equals(str2))) {
      return false;
    }
    return true;
  }

  private static boolean isValidTime(String paramString) {
    // the time may carry fractional seconds (hhmmss.ss): only its whole seconds are parsed
    if (paramString.indexOf('.') != -1) {
      paramString = paramString.substring(0, paramString.indexOf('.'));
    }
    if (paramString.length() < 6) {
      return false;
    }
    try {
      Integer.parseInt(paramString);
      return true;
    } catch (NumberFormatException localNumberFormatException) {
    }
    return false;
  }

  private static boolean isValidCoordinate(String paramString, int paramInt)
  {
    int i = 0;
    int j = 0;
    for (int k = 0; k < paramString.length(); k++) {
      if (paramString.charAt(k) == '.') {
        j++;
        i = k;
        if ((k == 0) || (j > 1))
          return false;
      }
    }
    String str = paramString.substring(0, i);
    if (str.length() != paramInt) {
      return false;
    }
    try {
      Integer.parseInt(str);
    } catch (NumberFormatException localNumberFormatException) {
      return false;
    }
    str = paramString.substring(i + 1);
    if (str.length() < 1) {
      return false;
    }
    try {
      Integer.parseInt(str);
    } catch (NumberFormatException localNumberFormatException) {
      return false;
    }
    return true;
  }

  private static String computeChecksum(char[] paramArrayOfChar) {
    byte b = 0;
    for (int i = 1; (i < paramArrayOfChar.length) && ((byte)paramArrayOfChar[i] != 42); i++) {
      b = (byte)(b ^ (byte)paramArrayOfChar[i]);
    }
    String str = Integer.toHexString(b);
    str = str.toUpperCase();
    return str.length() < 2 ? "0" + str : str;
  }

  private static Vector splitFields(char[] paramArrayOfChar, char paramChar) {
    Vector localVector = new Vector();
    int i = 0;
    char[] arrayOfChar = null;
    while (paramArrayOfChar[i] != 0) {
      arrayOfChar = new char[15];
      int j = 0;
      while ((paramArrayOfChar[i] != paramChar) && (paramArrayOfChar[i] != 0)) {
        arrayOfChar[(j++)] = paramArrayOfChar[(i++)];
      }
      localVector.addElement(arrayOfChar);
      // skip the separator
      i++;
    }
    return localVector;
  }

  private static boolean startsWith(char[] paramArrayOfChar1, char[] paramArrayOfChar2) {
    int i = 0;
    if (paramArrayOfChar2.length < paramArrayOfChar1.length) {
      return false;
    }
    for (i = 0;i < paramArrayOfChar1.length; i++) {
      if (paramArrayOfChar1[i] != paramArrayOfChar2[i]) {
        return false;
      }
    }
    return true;
  }

  private static char[] readSentence(InputStream paramInputStream) throws IOException
  {
    char[] arrayOfChar = new char[300];

    int j = 0;

    int i = 0;
    int k = 0;
    // skip input until the start of a sentence
    do {
      k = paramInputStream.read();
      if (k <= -1)
        return null;
    }
    while (k != 36);

    arrayOfChar[(i++)] = (char)k;
    j++;
    while ((k = paramInputStream.read()) > -1)
    {
      if (j >= arrayOfChar.length) {
        return null;
      }
      if (k == 10)
      {
        return arrayOfChar;
      }
      arrayOfChar[(i++)] = (char)k;
      j++;
    }

    return null;
  }

  private static String debugInfo(char[] paramArrayOfChar) {
    String str = "\n*** debugInfo ***\n";
    str = str + MicroUtil.charsToString(paramArrayOfChar);
    return str;
  }

  public final String errorMessage()
  {
    return this.midlet.gpsType + ": " + this.midlet.buildGpsUrl() + "\n" + "check GPS and MainSettings, restart GPS and Mobile Device!";
  }

  private static void openConnection(RenraZoMidlet paramRenraZoMidlet) throws IOException, ClassCastException {
    if (connection == null) {
      String str = paramRenraZoMidlet.buildGpsUrl();
      if (paramRenraZoMidlet.gpsType.equals("COMM_PORT"))
        connection = (CommConnection)Connector.open(str);
      else {
        connection = (StreamConnection)Connector.open(str);
      }
    }
  }

  public static void closeConnection()
  {
    if (connection != null)
      try {
        if (input != null) {
          input.close();
          input = null;
        }
        connection.close();
        connection = null;
      }
      catch (IOException localIOException)
      {
      }
  }

  public static void closeIfUnusable(RenraZoMidlet paramRenraZoMidlet)
  {
    if (paramRenraZoMidlet.gpsType.equals("COMM_PORT")) {
      closeConnection();
    } else if (!MicroUtil.parseFlag(paramRenraZoMidlet.keepGpsOpen))
      closeConnection();
  }
}
