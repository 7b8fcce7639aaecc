/*
 * Reads NMEA data from a GPS receiver until one valid GGA sentence yields a latitude and
 * longitude, then hands them to the midlet and shows them, or shows the raw sentence as well in
 * debug mode. run opens the shared connection, reads sentences from '$' to newline, checks header
 * and checksum, splits the comma fields and validates time and both coordinates. connection and
 * input are static, so a later run reuses them unless closeIfUnusable shut them. step records how
 * far run got, for the error text.
 */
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

  public GpsTask(RenraZoMidlet midlet) { super(midlet, 30000, 30); }

  public final void run() {
    char[] sentence = null;
    InputStream in = null;
    String[] position = null;
    try {
      this.step = 1;

      openConnection(this.midlet);
      this.step = 2;
      in = input != null ? input : (input = connection.openInputStream());
      // Loops until status leaves 0, which happens here on the first valid position; sentences
      // that are missing, of another type or invalid are skipped and the next one is read.
      while (this.status == 0) {
        sentence = readSentence(in);
        if ((sentence != null) && startsWith(sentenceHeader, sentence)
            && ((position = parseSentence(sentence)) != null)) {
          String message = "NMEA received\n" + "Lat: " + position[0] + "\n" + "Long: " + position[1];

          this.status = 1;
          this.midlet.notifier.finish("complete");
          if (!this.midlet.debugMode)
          {
            this.midlet.parseCoordinates(position);
            this.midlet.showGpsDataForm(this.midlet.formatStatus("complete", message));
          } 
          else this.midlet.showStatus("complete", false, message + debugInfo(sentence));
        }
      }
      return;
    } catch (Throwable t) {
      // Status 3 skips the error report; any other failure closes the shared connection, so the
      // next run opens it anew.
      if (this.status != 3) {
        String text = "";
        this.status = 2;
        if (this.step == 1)
          text = "Could not connect - ";
        else if (this.step == 2) {
          text = "Could not get data - ";
        }
        closeConnection();
        this.midlet.showError(text + errorMessage(), t);
      }
    } finally {
      closeIfUnusable(this.midlet);
      this.midlet.clearGpsPending();
    }
  }

  /**
   * GGA fields: 0 header, 1 UTC time, 2 latitude ddmm.mmmm, 3 N/S, 4 longitude dddmm.mmmm, 5 E/W.
   * Returns each hemisphere letter joined to its value, e.g. 4807.038,N,01131.000,E gives
   * {"N4807.038","E01131.000"}; any failed check gives null.
   */
  private String[] parseSentence(char[] sentence)
  {
    if (!checksumOk(sentence)) {
      return null;
    }
    Vector fields = splitFields(sentence, ',');
    if (fields.size() < 6) {
      return null;
    }
    char[] field = null;
    for (int i = 0; i < 6; i++) {
      field = (char[])fields.elementAt(i);
      if (field.length == 0) {
        return null;
      }
    }
    field = (char[])fields.elementAt(1);
    // trim also strips the zero padding that splitFields leaves after each field's characters.
    String time = new String(field).trim();
    if (!isValidTime(time)) {
      return null;
    }
    field = (char[])fields.elementAt(2);
    String latitude = new String(field).trim();
    if (!isValidCoordinate(latitude, 4)) {
      return null;
    }
    field = (char[])fields.elementAt(3);
    String northSouth = new String(field).trim();
    if (northSouth.length() != 1) {
      return null;
    }
    if ((northSouth.charAt(0) != 'N') && (northSouth.charAt(0) != 'S')) {
      return null;
    }
    field = (char[])fields.elementAt(4);
    String longitude = new String(field).trim();
    if (!isValidCoordinate(longitude, 5)) {
      return null;
    }
    field = (char[])fields.elementAt(5);
    String eastWest = new String(field).trim();
    if (eastWest.length() != 1) {
      return null;
    }
    if ((eastWest.charAt(0) != 'E') && (eastWest.charAt(0) != 'W')) {
      return null;
    }
    return new String[] { northSouth + latitude, eastWest + longitude };
  }

  /**
   * Collects the text after the first '*' up to the zero after the sentence and compares it,
   * trimmed, with computeChecksum; a sentence with no '*' or nothing after it passes unchecked.
   */
  private boolean checksumOk(char[] sentence)
  {
    int afterStar = 0;
    StringBuffer given = new StringBuffer();
    for (int index = 1; (index < sentence.length) && (sentence[index] != 0); index++) {
      if (afterStar != 0) {
        given.append(sentence[index]);
      }
      if (sentence[index] == '*') {
        afterStar = 1;
      }
    }
    String givenChecksum = given.toString().trim();
    String computed = computeChecksum(sentence);
    if ((givenChecksum.length() != 0) && (!givenChecksum.equals(computed))) {
      return false;
    }
    return true;
  }

  private static boolean isValidTime(String time) {
    // the time may carry fractional seconds (hhmmss.ss): only its whole seconds are parsed
    if (time.indexOf('.') != -1) {
      time = time.substring(0, time.indexOf('.'));
    }
    if (time.length() < 6) {
      return false;
    }
    try {
      Integer.parseInt(time);
      return true;
    } catch (NumberFormatException e) {
    }
    return false;
  }

  /**
   * Requires one dot, not first, with exactly integerDigits digits before it and at least one
   * after; e.g. "4807.038" with 4 passes, while a value with no dot fails because dot stays 0 and
   * the integer part is empty.
   */
  private static boolean isValidCoordinate(String value, int integerDigits)
  {
    int dot = 0;
    int dots = 0;
    for (int index = 0; index < value.length(); index++) {
      if (value.charAt(index) == '.') {
        dots++;
        dot = index;
        if ((index == 0) || (dots > 1))
          return false;
      }
    }
    String part = value.substring(0, dot);
    if (part.length() != integerDigits) {
      return false;
    }
    try {
      Integer.parseInt(part);
    } catch (NumberFormatException e) {
      return false;
    }
    part = value.substring(dot + 1);
    if (part.length() < 1) {
      return false;
    }
    try {
      Integer.parseInt(part);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * XORs every char after the leading '$' up to the '*', then renders two uppercase hex digits,
   * e.g. a sum of 10 gives "0A".
   */
  private static String computeChecksum(char[] sentence) {
    byte checksum = 0;
    for (int i = 1; (i < sentence.length) && ((byte)sentence[i] != '*'); i++) {
      checksum = (byte)(checksum ^ (byte)sentence[i]);
    }
    String hex = Integer.toHexString(checksum);
    hex = hex.toUpperCase();
    return hex.length() < 2 ? "0" + hex : hex;
  }

  /**
   * Each field is a zero-padded 15-char array; the sentence must end with a zero, which
   * readSentence ensures, and an empty field still adds an entry.
   */
  private static Vector splitFields(char[] sentence, char separator) {
    Vector fields = new Vector();
    int index = 0;
    char[] field = null;
    while (sentence[index] != 0) {
      field = new char[15];
      int length = 0;
      while ((sentence[index] != separator) && (sentence[index] != 0)) {
        field[(length++)] = sentence[(index++)];
      }
      fields.addElement(field);
      // skip the separator
      index++;
    }
    return fields;
  }

  private static boolean startsWith(char[] prefix, char[] text) {
    int i = 0;
    if (text.length < prefix.length) {
      return false;
    }
    for (i = 0;i < prefix.length; i++) {
      if (prefix[i] != text[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Skips to the next '$', then collects chars until a newline, which is not stored. Returns null
   * at end of stream or once 300 chars are held without a newline, so a returned buffer always has
   * zeros after the sentence.
   */
  private static char[] readSentence(InputStream in) throws IOException
  {
    char[] buffer = new char[300];

    int length = 0;
    int ch = 0;
    // skip input until the start of a sentence
    do {
      ch = in.read();
      if (ch <= -1)
        return null;
    }
    while (ch != '$');

    buffer[(length++)] = (char)ch;
    while ((ch = in.read()) > -1)
    {
      if (length >= buffer.length) {
        return null;
      }
      if (ch == '\n')
      {
        return buffer;
      }
      buffer[(length++)] = (char)ch;
    }

    return null;
  }

  private static String debugInfo(char[] sentence) {
    String info = "\n*** debugInfo ***\n";
    info = info + MicroUtil.charsToString(sentence);
    return info;
  }

  public final String errorMessage()
  {
    return this.midlet.gpsType + ": " + this.midlet.buildGpsUrl() + "\n" + "check GPS and MainSettings, restart GPS and Mobile Device!";
  }

  /**
   * Opens only when no connection is kept; the cast throws ClassCastException if Connector returns
   * a connection of another type than the one gpsType asks for.
   */
  private static void openConnection(RenraZoMidlet midlet) throws IOException, ClassCastException {
    if (connection == null) {
      String url = midlet.buildGpsUrl();
      if (midlet.gpsType.equals("COMM_PORT"))
        connection = (CommConnection)Connector.open(url);
      else {
        connection = (StreamConnection)Connector.open(url);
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
      catch (IOException e)
      {
      }
  }

  /**
   * Comm port connections are always closed; others stay open only when MicroUtil.parseFlag
   * accepts keepGpsOpen.
   */
  public static void closeIfUnusable(RenraZoMidlet midlet)
  {
    if (midlet.gpsType.equals("COMM_PORT")) {
      closeConnection();
    } else if (!MicroUtil.parseFlag(midlet.keepGpsOpen))
      closeConnection();
  }
}
