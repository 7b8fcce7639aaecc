package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class HttpTask extends BaseTask {
  public HttpConnection connection;
  public OutputStream output;
  public InputStream input;
  public StringBuffer query;
  public StringBuffer url;
  public static String cookie = null;

  public HttpTask(RenraZoMidlet paramRenraZoMidlet) { super(paramRenraZoMidlet, 90000, 30); }

  public final void run() {
    int i = 0;
    byte[] arrayOfByte = null;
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

      int j;
      if ((j = this.connection.getResponseCode()) != 200) {
        throw new IOException("RC=" + Integer.toString(j));
      }
      this.step = 2;
      this.input = this.connection.openDataInputStream();
      String str;
      if ((str = this.connection.getHeaderField("Set-Cookie")) != null) {
        int semicolon = str.indexOf(';');
        cookie = semicolon == -1 ? str : str.substring(0, semicolon);
      }

      int length;
      if ((length = (int)this.connection.getLength()) == -1)
      {
        // unknown length: read until end of stream
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        while ((this.status == 0) && ((j = this.input.read()) != -1)) {
          localByteArrayOutputStream.write(j);
        }
        arrayOfByte = localByteArrayOutputStream.toByteArray();
      } else {
        arrayOfByte = new byte[length];
        while ((i != length) && (this.status == 0) && ((j = this.input.read(arrayOfByte, i, length - i)) != -1)) {
          i += j;
        }
        if ((this.status == 0) && (i != length))
          throw new RuntimeException("Wrong transfer size");
      }
      if (this.status != 0) return;
      this.status = 1;
      this.step = 3;
      this.midlet.receiveResponse(arrayOfByte); 
      } catch (Throwable localThrowable) {
        if (this.status != 3)
        {
          String text = "";
          this.status = 2;
          if (this.step == 1)
            text = "Could not connect " + this.midlet.buildBaseUrl();
          this.midlet.showError("Step " + this.step + ':' + text, localThrowable);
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
      } catch (IOException localIOException) {
      }
      this.midlet.clearChartPending();
    }
  }
  
  private void addRequestParams()
  {
    if (this.midlet.lastServiceId == 1) {
      initRequest(this.midlet.userField.getString());
      addParam("u", urlEncode(this.midlet.userField.getString()));
      addParam("p", urlEncode(this.midlet.passwordField.getString()));
    } else if (this.midlet.lastServiceId == 2) {
      initRequest(this.midlet.userName);
      addParam("u", urlEncode(this.midlet.userName));
    }
    else {
      initRequest(this.midlet.userName);
      addParam("u", urlEncode(this.midlet.userName));
      addParam("w", urlEncode(Integer.toString(((Displayable)this.midlet.skyCanvas).getWidth())));
      addParam("h", urlEncode(Integer.toString(((Displayable)this.midlet.skyCanvas).getHeight())));
      addParam("f", urlEncode(new Boolean(this.midlet.chartFresh).toString()));
      if (!this.midlet.chartFresh) {
        addParam("z", urlEncode(Integer.toString(this.midlet.zoomValue)));
        addParam("HL", urlEncode(Integer.toString(this.midlet.hoursLater)));
        addParam("SL", urlEncode(Integer.toString(this.midlet.location)));
        addParam("SV", urlEncode(Integer.toString(this.midlet.starMagnitude)));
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
      if ((this.midlet.lastServiceId == 5) || (this.midlet.lastServiceId == 4)) {
        addParam("x", urlEncode(Integer.toString(this.midlet.skyCanvas.targetX)));
        addParam("y", urlEncode(Integer.toString(this.midlet.skyCanvas.targetY)));
      } else if (this.midlet.lastServiceId == 7) {
        addParam("o", urlEncode(this.midlet.selectedObjectName));
      } else if (this.midlet.lastServiceId == 6) {
        addParam("c", urlEncode(this.midlet.selectedFilter));
      } else if (this.midlet.lastServiceId == 9) {
        addParam("a", urlEncode(this.midlet.objectType));
      } else if (this.midlet.lastServiceId == 12) {
        addParam("st", urlEncode(this.midlet.searchText));
      } else if (this.midlet.lastServiceId == 13) {
        addParam("od", urlEncode(new Boolean(this.midlet.useSpecialDate).toString()));
        addParam("os", urlEncode(this.midlet.specialDate));
      }
    }
  }

  private void initRequest(String paramString) {
    this.url = new StringBuffer();
    this.url.append(this.midlet.buildBaseUrl());
    this.url.append("/skyserver/renrazo3/image/");
    this.url.append(urlEncode(paramString));
    this.url.append('/');
    this.url.append("Mobile_1.png");

    this.query = new StringBuffer();
    addParam("s", urlEncode(new Short(this.midlet.lastServiceId).toString()));
    addParam("v", urlEncode("3.1.2"));
    addParam("pf", urlEncode(this.midlet.platform));
  }

  private void addParam(String paramString1, String paramString2) {
    this.query.append('&');
    this.query.append(paramString1);
    this.query.append('=');
    this.query.append(paramString2);
  }

  public static boolean[] safeChars = new boolean['Ā'];

  static {
    char c;
    for (c = 'a'; c <= 'z'; c = (char)(c + '\001')) {
      safeChars[c] = true;
    }

    for (c = 'A'; c <= 'Z'; c = (char)(c + '\001')) {
      safeChars[c] = true;
    }

    for (c = '0'; c <= '9'; c = (char)(c + '\001')) {
      safeChars[c] = true;
    }

    safeChars[' '] = true;
    safeChars['-'] = true;
    safeChars['_'] = true;
    safeChars['.'] = true;
    safeChars['*'] = true;
  }

  private static String urlEncode(String paramString) {
    StringBuffer localStringBuffer = new StringBuffer(2 * paramString.length());

    for (int i = 0; i < paramString.length(); i++) {
      localStringBuffer.append(encodeChar(paramString.charAt(i)));
    }
    return localStringBuffer.toString();
  }

  private static String encodeChar(char paramChar) {
    char c = 0;
    Object localObject = null;
    if (paramChar < safeChars.length && safeChars[paramChar])
    {
      if (paramChar == ' ')
        localObject = "+";
      else
        localObject = new StringBuffer().append(paramChar).toString();
    }
    else {
      // only the low byte of the character is percent-encoded
      c = (char)(paramChar & 0xFF);
      String str = Integer.toHexString(c);
      str = str.toUpperCase();
      localObject = str.length() < 2 ? new StringBuffer("%0") : new StringBuffer("%");
      ((StringBuffer)localObject).append(str);
      localObject = ((StringBuffer)localObject).toString();
    }
    return (String)localObject;
  }
}
