/*
 * Turns a Bluetooth service record into an entry holding the connection URL without its scheme and
 * options, the device address, the port and the device name. fromRecord returns the entry only if
 * parseRecord accepts the record, and null otherwise.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class ServiceEntry
{
    public String connectionUrl;
    public String deviceAddress;
    public String deviceName;
    public String port;


    public static ServiceEntry fromRecord(ServiceRecord sr)
    {
        ServiceEntry ret = new ServiceEntry();
        if(ret.parseRecord(sr)) { return ret; }
        else { return null; }
    }

    private boolean parseRecord(ServiceRecord sr)
    {
        try
        {
            String url = getConnectionUrl(sr);
            this.connectionUrl = url.substring(0, url.indexOf(";")).substring("btspp://".length());

            deviceAddress = connectionUrl.substring(
                0, connectionUrl.indexOf(":")).toUpperCase();
            // The address must be exactly twelve characters that filterHex leaves unchanged.
            if (deviceAddress == null || deviceAddress.length() != 12
                || !MicroUtil.filterHex(deviceAddress, 12).equals(deviceAddress))
            { return false; }

            port = connectionUrl.substring(connectionUrl.indexOf(":")+1);
            // The port must lie between the first and last values of RenraZoMidlet.portNumbers,
            // both included; a non-numeric port throws and is rejected.
            if (port != null
                && Integer.parseInt(port) >= Integer.parseInt(RenraZoMidlet.portNumbers[0])
                && Integer.parseInt(port) <= Integer.parseInt(RenraZoMidlet.portNumbers[RenraZoMidlet.portNumbers.length-1]))
            { deviceName = getDeviceName(sr.getHostDevice()); }
            else { return false; }
        }
        catch (Exception e) { return false; }
        return true;
    }

    public static String getDeviceName(RemoteDevice node)
    {
        // With false the name may come from the stack's cache instead of asking the device; an
        // IOException yields "unknown".
        try { return node.getFriendlyName(false); }
        catch (IOException ie) { return "unknown"; }
    }

    public static String getConnectionUrl(ServiceRecord sr)
    {
        return sr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }
}
