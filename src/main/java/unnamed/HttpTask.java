/*
 * Sends one form-encoded POST for the midlet's current service and passes the whole response body
 * to midlet.receiveResponse. run first builds url and query through addRequestParams, whose
 * initRequest must run before any addParam since it creates the query. A session cookie taken from
 * Set-Cookie is kept in the static cookie and sent with every later request of any HttpTask. step
 * marks connect (1), read (2) and handoff (3) for the error text, and the connection and streams
 * are closed and clearChartPending called on every exit.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask extends BaseTask {
  public HttpConnection connection;
  public OutputStream output;
  public InputStream input;
  public StringBuffer query;
  public StringBuffer url;
  /**
   * Holds only the name=value part before the first ';' of the last Set-Cookie header.
   */
  public static String cookie = null;

  public HttpTask(RenraZoMidlet midlet) { super(midlet, 90000, 30); }

  public final void run() {
    int received = 0;
    byte[] data = null;
    try {
      addRequestParams();
      this.step = 1;
      this.connection = ((HttpConnection)Connector.open(this.url.toString()));
      this.connection.setRequestMethod("POST");
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      if (cookie != null) {
        this.connection.setRequestProperty("Cookie", cookie);
      }
      this.output = this.connection.openOutputStream();
      this.output.write(this.query.toString().getBytes());

      int responseCode;
      // Any response code other than 200 is treated as a failure while still at step 1.
      if ((responseCode = this.connection.getResponseCode()) != 200) {
        throw new IOException("RC=" + Integer.toString(responseCode));
      }
      this.step = 2;
      this.input = this.connection.openDataInputStream();
      String setCookie;
      if ((setCookie = this.connection.getHeaderField("Set-Cookie")) != null) {
        int semicolon = setCookie.indexOf(';');
        cookie = semicolon == -1 ? setCookie : setCookie.substring(0, semicolon);
      }

      int length;
      int read;
      // getLength gives -1 when the server sends no length; the body is then read byte by byte.
      if ((length = (int)this.connection.getLength()) == -1)
      {
        // unknown length: read until end of stream
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while ((this.status == 0) && ((read = this.input.read()) != -1)) {
          buffer.write(read);
        }
        data = buffer.toByteArray();
      } else {
        data = new byte[length];
        // read may return fewer bytes than asked, so reading repeats at offset received until
        // length is reached, the stream ends or status leaves 0; a short body while status is
        // still 0 is an error.
        while ((received != length) && (this.status == 0) && ((read = this.input.read(data, received, length - received)) != -1)) {
          received += read;
        }
        if ((this.status == 0) && (received != length))
          throw new RuntimeException("Wrong transfer size");
      }
      // If status changed while reading, the data is dropped and nothing is handed on.
      if (this.status != 0) return;
      this.status = 1;
      this.step = 3;
      this.midlet.receiveResponse(data); 
      } catch (Throwable t) {
        if (this.status != 3)
        {
          String text = "";
          this.status = 2;
          // Only a step 1 failure names the base URL, as "Step 1:Could not connect " followed by
          // it; later steps show just "Step 2:" or "Step 3:".
          if (this.step == 1)
            text = "Could not connect " + this.midlet.buildBaseUrl();
          this.midlet.showError("Step " + this.step + ':' + text, t);
        }
    } finally {
      try
      {
        if (this.connection != null)
        {
          this.connection.close();
        }
        if (this.output != null)
        {
          this.output.close();
        }
        if (this.input != null)
        {
          this.input.close();
        }
      } catch (IOException e) {
      }
      this.midlet.clearChartPending();
    }
  }
  
  /**
   * Logon sends the typed user and password, logoff only the stored user name. Every other service
   * sends canvas size and the fresh flag, the full chart settings only when chartFresh is false,
   * and one extra parameter chosen by service, such as target x and y for centring.
   */
  private void addRequestParams()
  {
    if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_LOGON) {
      initRequest(this.midlet.userField.getString());
      addParam("u", urlEncode(this.midlet.userField.getString()));
      addParam("p", urlEncode(this.midlet.passwordField.getString()));
    } else if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_LOGOFF) {
      initRequest(this.midlet.userName);
      addParam("u", urlEncode(this.midlet.userName));
    }
    else {
      initRequest(this.midlet.userName);
      addParam("u", urlEncode(this.midlet.userName));
      addParam("w", urlEncode(Integer.toString(this.midlet.skyCanvas.getWidth())));
      addParam("h", urlEncode(Integer.toString(this.midlet.skyCanvas.getHeight())));
      addParam("f", urlEncode(new Boolean(this.midlet.chartFresh).toString()));
      if (!this.midlet.chartFresh) {
        addParam("z", urlEncode(Integer.toString(this.midlet.zoomValue)));
        addParam("HL", urlEncode(Integer.toString(this.midlet.hoursLater)));
        addParam("SL", urlEncode(Integer.toString(this.midlet.location)));
        addParam("SV", urlEncode(Integer.toString(this.midlet.starMagnitude)));
        // objectTypeCodes and objectTypeSelected are read as parallel arrays: each code yields a
        // key "SB" plus that code, with its boolean as the value.
        for (int i = 0; i < this.midlet.objectTypeCodes.length; i++) {
          addParam("SB" + this.midlet.objectTypeCodes[i], urlEncode(new Boolean(this.midlet.objectTypeSelected[i]).toString()));
        }
        addParam("cs", urlEncode(Integer.toString(this.midlet.colorScheme)));
        addParam("SM", urlEncode(Integer.toString(this.midlet.objectMagLimit)));
        addParam("GS", urlEncode(Integer.toString(this.midlet.greyScaleQuality)));
        addParam("SE", urlEncode(Integer.toString(this.midlet.eyepiece)));
        addParam("MI", urlEncode(Integer.toString(this.midlet.locationValues[3])));
        addParam("LT", urlEncode(RenraZoMidlet.formatCoordinate(this.midlet.latitudeHemisphere, this.midlet.latitudeParts)));
        addParam("LN", urlEncode(RenraZoMidlet.formatCoordinate(this.midlet.longitudeHemisphere, this.midlet.longitudeParts)));
        addParam("TZ", urlEncode(Integer.toString(this.midlet.timezone)));
      }
      if ((this.midlet.lastServiceId == RenraZoMidlet.SERVICE_CENTER_POSITION) || (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_SETTINGS)) {
        addParam("x", urlEncode(Integer.toString(this.midlet.skyCanvas.targetX)));
        addParam("y", urlEncode(Integer.toString(this.midlet.skyCanvas.targetY)));
      } else if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_CENTER_OBJECT) {
        addParam("o", urlEncode(this.midlet.selectedObjectName));
      } else if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_GO_CONSTELLATION) {
        addParam("c", urlEncode(this.midlet.selectedFilter));
      } else if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_GO_LOCAL_SKY) {
        addParam("a", urlEncode(this.midlet.objectType));
      } else if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_SEARCH_OBJECT) {
        addParam("st", urlEncode(this.midlet.searchText));
      } else if (this.midlet.lastServiceId == RenraZoMidlet.SERVICE_GET_OFFLINE_CHARTS) {
        addParam("od", urlEncode(new Boolean(this.midlet.useSpecialDate).toString()));
        addParam("os", urlEncode(this.midlet.specialDate));
      }
    }
  }

  /**
   * Resets url and query for a new request: the path embeds the encoded user, and s, v and pf are
   * always the first parameters.
   */
  private void initRequest(String user) {
    this.url = new StringBuffer();
    this.url.append(this.midlet.buildBaseUrl());
    this.url.append("/skyserver/renrazo3/image/");
    this.url.append(urlEncode(user));
    this.url.append('/');
    this.url.append("Mobile_1.png");

    this.query = new StringBuffer();
    addParam("s", urlEncode(new Short(this.midlet.lastServiceId).toString()));
    addParam("v", urlEncode("3.1.2"));
    addParam("pf", urlEncode(this.midlet.platform));
  }

  /**
   * Each pair starts with '&', so the query begins "&s=..." rather than with a bare key.
   */
  private void addParam(String key, String value) {
    this.query.append('&');
    this.query.append(key);
    this.query.append('=');
    this.query.append(value);
  }

  /**
   * Characters marked true are sent as they are, except space, which becomes '+'; all others are
   * percent-encoded.
   */
  public static boolean[] safeChars = new boolean[256];

  static {
    char c;
    for (c = 'a'; c <= 'z'; c++) {
      safeChars[c] = true;
    }

    for (c = 'A'; c <= 'Z'; c++) {
      safeChars[c] = true;
    }

    for (c = '0'; c <= '9'; c++) {
      safeChars[c] = true;
    }

    safeChars[' '] = true;
    safeChars['-'] = true;
    safeChars['_'] = true;
    safeChars['.'] = true;
    safeChars['*'] = true;
  }

  private static String urlEncode(String text) {
    // Twice the input length is only a starting capacity; the buffer grows as %XX sequences need.
    StringBuffer encoded = new StringBuffer(2 * text.length());

    for (int i = 0; i < text.length(); i++) {
      encoded.append(encodeChar(text.charAt(i)));
    }
    return encoded.toString();
  }

  private static String encodeChar(char ch) {
    char lowByte = 0;
    Object result = null;
    // The bound check keeps chars above 255 from indexing past the table.
    if (ch < safeChars.length && safeChars[ch])
    {
      if (ch == ' ')
        result = "+";
      else
        result = new StringBuffer().append(ch).toString();
    }
    else {
      // only the low byte of the character is percent-encoded
      lowByte = (char)(ch & 0xFF);
      String hex = Integer.toHexString(lowByte);
      hex = hex.toUpperCase();
      // Pads single-digit hex, e.g. newline 0x0A gives "A" and so "%0A", while '/' gives "%2F".
      result = hex.length() < 2 ? new StringBuffer("%0") : new StringBuffer("%");
      ((StringBuffer)result).append(hex);
      result = ((StringBuffer)result).toString();
    }
    return (String)result;
  }
}
