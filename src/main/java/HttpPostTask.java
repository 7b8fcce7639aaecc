/*
 * Runs one form-encoded HTTP POST on its own thread for a midlet. It builds the URL and body from
 * the midlet's request state, sends them with any stored session cookie, reads the whole reply
 * into a byte array and passes it to midlet.handleResponse. Callers poll getStatus, which also
 * turns a request still in progress after 30 seconds into a timeout. Run checks state between
 * steps, so a timed-out or failed task stops and delivers nothing. The cookie is static, so every
 * task shares the last one a server set.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPostTask
    extends Thread
{
    /**
     * Counts every task constructed; nothing shown decreases it.
     */
    static int instanceCount = 0;

    /**
     * Shared by all tasks: the name=value part of the last Set-Cookie header, sent back on later
     * requests; null until a server sets one.
     */
    static String cookie = null;
    RenraZoMidlet midlet;
    StringBuffer postData;
    StringBuffer url;
    HttpConnection httpConnection;
    InputStream is;
    OutputStream os;
    long startTime;

    public static final short REQUEST_IN_PROGRESS = 0;
    public static final short RESPONSE_RECEIVED = 1;
    public static final short ERROR_OCCURED = 2;
    public static final short TIMEOUT_REACHED = 3;

    /**
     * Written by run and by getStatus callers; once it leaves REQUEST_IN_PROGRESS, run neither
     * changes it again nor reports a result or error.
     */
    short state = REQUEST_IN_PROGRESS;

    public HttpPostTask(RenraZoMidlet midlet)
    {
        super();
        instanceCount++;
        this.midlet = midlet;
    }

    public final short getStatus()
    {
        // The timeout is detected lazily and not by a timer, so only a call here moves the state;
        // for example, 31000 ms after startTime an in-progress request becomes TIMEOUT_REACHED and
        // run then drops its result.
        if(state == REQUEST_IN_PROGRESS && (System.currentTimeMillis() - startTime > 30000L)) // 30s timeout
        {
            state = TIMEOUT_REACHED;
        }
        return state;
    }

    /**
     * Indexed by character code; true marks letters, digits, space and - _ . * as sent unescaped,
     * and every other character is percent-encoded.
     */
    static boolean[] urlSafe = new boolean[256];

    static {
        for (int i = 'a'; i <= 'z'; ++i) {
            urlSafe[i] = true;
        }
        for (int i = 'A'; i <= 'Z'; ++i) {
            urlSafe[i] = true;
        }
        for (int i = '0'; i <= '9'; ++i) {
            urlSafe[i] = true;
        }

        // non alphanumeric ascii characters ( ' '(space) goes to '+')
        urlSafe[' '] = true;
        urlSafe['-'] = true;
        urlSafe['_'] = true;
        urlSafe['.'] = true;
        urlSafe['*'] = true;
    }

    private static String encodeChar(char c) {
        if (c < urlSafe.length && urlSafe[c]) {
            return (c == ' ') ? "+" : new StringBuffer().append(c).toString();
        } else {
            // Shifting left 8, truncating to char and shifting back clears the high byte, so only
            // the low 8 bits are encoded.
            int i = (char)((char)(c << 8) >>> 8); // keep the low byte only
            String s = Integer.toHexString(i).toUpperCase();
            // Hex is padded to two digits, e.g. '/' (0x2F) gives "%2F" and a newline (0x0A) gives
            // "%0A".
            return (s.length() < 2) ? "%0" + s : "%" + s;
        }
    }

    private static String encode(String s) {
        // Doubling the length is only an initial capacity; StringBuffer grows if the encoding is
        // longer.
        StringBuffer retval = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            retval.append(encodeChar(s.charAt(i)));
        }
        return retval.toString();
    }

    public final void run()
    {
        // Any failure while the stage is 1, including a non-200 response code, is reported as a
        // connection failure naming the server URL.
        int connectionStage = 0; // 1 = connecting, 2 = connected
        try
        {
            startTime = System.currentTimeMillis();
            // Must come first because it creates url and postData.
            addParams();
            connectionStage = 1;
            httpConnection = (HttpConnection)Connector.open(url.toString());
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            if (cookie != null)
            {
                httpConnection.setRequestProperty("Cookie", cookie);
            }
            os = httpConnection.openOutputStream();
            os.write(postData.toString().getBytes());

            // Asking for the response code sends the request and waits for the status line.
            int responseCode = httpConnection.getResponseCode();

            // Any status except 200 goes through the catch block as an error.
            if(responseCode != HttpConnection.HTTP_OK)
                throw new IOException("RC=" + Integer.toString(responseCode));

            connectionStage = 2;
            is = httpConnection.openDataInputStream();
            String setCookie = httpConnection.getHeaderField("Set-Cookie");
            if (setCookie != null)
            {
                int cookieEnd = setCookie.indexOf(';');
                // Keeps only the text before the first ';', e.g. "id=42; Path=/" becomes "id=42".
                cookie = (cookieEnd < 0) ? setCookie : setCookie.substring(0, cookieEnd);
            }

            // A length of -1 means the server gave none, so the body is read byte by byte until
            // end of stream.
            int bufSize = (int)httpConnection.getLength();
            byte[] buf;
            int bufIndex = 0;
            if (bufSize == -1)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int reply1;
                // Checking state on each byte lets a timeout end the loop between reads.
                while (state == REQUEST_IN_PROGRESS && ((reply1 = is.read()) != -1))
                {
                    bos.write(reply1);
                }
                buf = bos.toByteArray();
            }
            else
            {
                buf = new byte[bufSize];
                while (bufIndex != bufSize && state == REQUEST_IN_PROGRESS)
                {
                    int transfered = is.read(buf, bufIndex, bufSize - bufIndex);
                    if (transfered == -1)
                    {
                        break;
                    }
                    bufIndex += transfered;
                }
                // A short body counts as an error only while the request is still current; after a
                // timeout it falls through silently.
                if (state == REQUEST_IN_PROGRESS && bufIndex != bufSize)
                {
                    throw new RuntimeException("Wrong transfer size");
                }
            }
            // State is set before the handler runs, so pollers see RESPONSE_RECEIVED during
            // handling.
            if (state == REQUEST_IN_PROGRESS)
            {
                // We got response
                state = RESPONSE_RECEIVED;
                midlet.handleResponse(buf);
            }
        }
        catch (Exception x)
        {
            // Exceptions arriving after a timeout are swallowed so the user sees no second error.
            if (state == REQUEST_IN_PROGRESS)
            {
                state = ERROR_OCCURED;
                String errorMsg = x.getMessage();
                if(connectionStage == 1)
                    errorMsg = "Could not connect " + RenraZoMidlet.buildServerUrl() + "; " + errorMsg;
                midlet.showRequestError(midlet.currentState, errorMsg);
            }
        }
        finally
        {
            // Runs on every path, including timeouts and errors.
            try
            {
                if (httpConnection != null)
                {
                    httpConnection.close();
                }
                if (os != null)
                {
                    os.close();
                }
                if(is != null)
                {
                    is.close();
                }
            }
            catch (IOException x)
            {
                // ignored
            }
        }
    }

    private void addParams()
    {
        // State 1 sends the typed user and password; 2 sends only the stored user; every other
        // state sends the display size, the needsRefresh flag, the view settings when needsRefresh is false,
        // and one state-specific field.
        if (midlet.requestState == 1)
        {
            initRequest(midlet.userField.getString());
            addParam("u", encode(midlet.userField.getString()));
            addParam("p", encode(midlet.passwordField.getString()));
        }
        else if (midlet.requestState == 2)
        {
            initRequest(SettingsDb.getUser());
            addParam("u", encode(SettingsDb.getUser()));
        }
        else
        {
            initRequest(SettingsDb.getUser());
            addParam("u", encode(SettingsDb.getUser()));
            addParam("w", encode(Integer.toString(midlet.canvasWidth)));
            addParam("h", encode(Integer.toString(midlet.canvasHeight)));
            addParam("f", encode((new Boolean(midlet.needsRefresh)).toString()));

            if (!midlet.needsRefresh)
            {
                addParam("z", encode(Integer.toString(midlet.zoomValue)));
                addParam("HL", encode(Integer.toString(midlet.hoursLater)));
                addParam("SL", encode(Integer.toString(midlet.selectedLocationValue)));
                addParam("SV", encode(Integer.toString(midlet.starMagnitude)));
                // Adds one SB<id> pair per object type; the two arrays are read in parallel, so
                // objectTypeFlags must be at least as long as objectTypeIds.
                for (int i = 0; i < midlet.objectTypeIds.length; ++i)
                {
                    addParam("SB" + midlet.objectTypeIds[i],
                        encode((new Boolean(midlet.objectTypeFlags[i])).toString()));
                }
                addParam("cs", encode(Integer.toString(midlet.colorScheme)));
                addParam("SM", encode(Integer.toString(midlet.objectMagLimit)));
                addParam("GS", encode(Integer.toString(midlet.greyScaleQuality)));
                addParam("SE", encode(Integer.toString(midlet.eyepieceValue)));
                addParam("MI", encode(Integer.toString(midlet.locationValues[3])));
                addParam("LT",
                    encode(RenraZoMidlet.joinCoordinate(midlet.latitudeHemisphere,
                    midlet.latitudeParts)));
                addParam("LN",
                    encode(RenraZoMidlet.joinCoordinate(midlet.longitudeHemisphere,
                    midlet.longitudeParts)));
                addParam("TZ", encode(Integer.toString(midlet.timezoneOffset)));
            }

            if (midlet.requestState == 5 ||
                midlet.requestState == 4)
            {
                addParam("x", encode(Integer.toString(midlet.skyCanvas.cursorX)));
                addParam("y", encode(Integer.toString(midlet.skyCanvas.cursorY)));
            }
            else if (midlet.requestState == 7)
            {
                addParam("o", encode(midlet.selectedObject));
            }
            else if (midlet.requestState == 6)
            {
                addParam("c", encode(midlet.selectedLocation));
            }
            else if (midlet.requestState == 9)
            {
                addParam("a", encode(midlet.selectedDirection));
            }
        }
    }

    /**
     * Resets url and postData, so it must run before any addParam call; the user also appears
     * encoded in the URL path.
     */
    private void initRequest(String user)
    {
        url = new StringBuffer();
        url.append(RenraZoMidlet.buildServerUrl());
        url.append("/skyserver/midlet/image/");
        url.append(encode(user));
        url.append('/');
        url.append("Mobile_1.png");

        postData = new StringBuffer();
        // s, v and pf lead every request body.
        addParam("s", encode((new Short(midlet.requestState)).toString()));
        addParam("v", encode("2.1.1"));
        addParam("pf", encode(midlet.platform));
    }

    private void addParam(String key, String value)
    {
        // Every pair begins with '&', so the body starts with one, e.g. "&s=3&v=2.1.1"; values
        // must arrive already encoded, keys are appended as given.
        postData.append('&');
        postData.append(key);
        postData.append('=');
        postData.append(value);
    }
}
