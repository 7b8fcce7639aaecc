/*
 * Finds nearby Bluetooth devices that offer the serial port service class and hands their usable
 * connection URLs to the midlet. run gets the local discovery agent. runSearch then holds this
 * object's monitor while startInquiry and searchServices wait for the DiscoveryListener callbacks,
 * which fill devices, services and resultLog and call notify to wake the worker. classifyServices
 * splits the collected records into entries and invalidUrls, and run picks the result screen from
 * the final state. cancel uses the current step to stop either the inquiry or the started service
 * searches, and wakes the waiting worker.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothSearch
extends TimedThread
implements DiscoveryListener
{
    /**
     * Set in run before step 2; cancel only uses it at steps 2 and 3, so it is already set by
     * then.
     */
    private DiscoveryAgent agent;
    /**
     * Remote devices found by the inquiry, each stored once; its size decides how many service
     * searches run.
     */
    private Vector devices = new Vector();
    /**
     * Service records from every searched device, pooled in arrival order.
     */
    private Vector services = new Vector();
    private ServiceEntry[] entries = new ServiceEntry[0];
    private String[] invalidUrls = new String[0];
    /**
     * Holds one transaction id per device, or -1 where the search could not start; cancel walks
     * this array at step 3.
     */
    private int[] transactionIds = new int[0];
    private UUID[] uuids = { new UUID(0x1101L) }; //serial port service class
    /**
     * Null asks searchServices for the default attribute set only.
     */
    private int[] attributeIds = null;
    /**
     * Last code passed to inquiryCompleted; startInquiry reads it after waking.
     */
    private int discType;
    private String errorMessage = new String();
    /**
     * Gets one line per finished or failed service search, shown only in the debug output.
     */
    private StringBuffer resultLog = new StringBuffer();

    public BluetoothSearch(RenraZoMidlet _midlet)
    {
        // Timeout of 60 s and maximum step 50, as taken by the TimedThread constructor.
        super(_midlet, 60000, 50);
    }

        //######### Main ##################################
	public final void run()
	{
	    try
	    {
	        //### local bluetooth ready?
	        step = 1;
	        boolean btAgentReady;
	        try
	        {
	            // Any Throwable here, including a device without Bluetooth support, leaves
	            // btAgentReady false and reports the cause.
	            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
	            btAgentReady = true;
	        }
	        catch (Throwable t) { btAgentReady = false;
	            state = STATE_ERROR;
	            midlet.showError("Can't initialize bluetooth: ", t);
	        }

	        if (btAgentReady)
	        {
    		    //### inquiry & service-search!
                try
                {
                    // classifyServices runs whatever the outcome, so a search that timed out still
                    // shows the services found so far.
                    runSearch();
                    classifyServices();
                    switch (state)
                    {
                        case STATE_FINISHED:
                        {
                            // Steps 5 and 6 only mark the final screen; cancel acts on steps 2 and
                            // 3 only.
                            step = 5;
		                    midlet.progress.setStatus("complete");
		                    if (!midlet.debugMode)
		                    {
                                midlet.showSearchResult("complete", entries, invalidUrls.length,
                                    devices.size());
                            }
                            else
                            {
                                midlet.showMessage("complete", false, buildDebugInfo());
                            }
                            break;
                        }
                        case STATE_ERROR:
                        {
		                    // The message is prefixed with the step reached, e.g. "Step:3," when a
		                    // service search failed.
		                    midlet.showError(describeStep() + errorMessage, null);
                            break;
                        }
                        case STATE_TIMEOUT:
                        {
                            step = 6;
                            if (!midlet.debugMode)
                            {
    		                    midlet.showSearchResult("finished due timeout", entries,
	                                invalidUrls.length, devices.size());
                            }
                            else
                            {
                                midlet.showMessage("finished due timeout", false, buildDebugInfo());
                            }
                            break;
                        }
                        // Any state other than the three above is turned into an error that names
                        // the value.
                        default:
                        {
                            errorMessage = "invalid finishState "+state;
                            state = STATE_ERROR;
		                    midlet.showError(describeStep() + errorMessage, null);
                        }
                    } //end_switch
                }
                catch (Throwable t)
                {
                    state = STATE_ERROR;
                    midlet.showError(describeStep()+"BTSearchRun", t);
                }
	        }
	        else
	        {
	            state = STATE_ERROR;
	            midlet.showError("Bluetooth is not ready", null);
	        }
        }
        finally { midlet.bluetoothSearchDone(); }
	}

	/**
	 * For step 2 this gives "Step:2,".
	 */
	private final String describeStep()
        { return "Step:"+step+','; }

    //#### inquiry #############################################
    private synchronized void runSearch()
    {
        // Both waits below call this.wait(), which needs the monitor this synchronized method
        // holds; the callbacks and cancel notify under the same lock.
        if (startInquiry())
        {
            this.searchServices();
        }
    }

    private boolean startInquiry()
    {
        step = 2;
        // GIAC runs a general inquiry; deviceDiscovered and inquiryCompleted are called back on
        // the stack's own thread.
        try { agent.startInquiry(DiscoveryAgent.GIAC, this); }
        catch (BluetoothStateException ex)
        {
            errorMessage = "Can't start inquiry;" + Utils.describe(ex);
            state = STATE_ERROR;
            return false;
        }

        // Waits only if nothing has ended the run yet; inquiryCompleted or cancel wakes it.
        if (state == STATE_RUNNING)
        { try { this.wait(); } catch (InterruptedException ie) {}; }

        // If a timeout or an error changed state while waiting, this returns false and leaves
        // errorMessage unchanged.
        if (state == STATE_RUNNING)
        {
            // Only INQUIRY_COMPLETED leads on to the service search.
            switch (discType)
            {
                case DiscoveryListener.INQUIRY_COMPLETED:
                { return true; }
                case DiscoveryListener.INQUIRY_TERMINATED:
                {
                    errorMessage = "Inquiry terminated";
                    state = STATE_ERROR;
                    return false;
                }
                case DiscoveryListener.INQUIRY_ERROR:
                {
                    errorMessage = "Device discovering error";
                    state = STATE_ERROR;
                    return false;
                }
                default:
                {
                    errorMessage = "Unexpected device discovery code: "+discType;
                    state =STATE_ERROR;
                    return false;
                }
            }
        }
        else { return false; }
    }

    //#### Service Search/Discovery #############################################
    private void searchServices()
    {
        step = 3;
        // Sized before the loop, so devices that are never reached because the loop stopped early
        // keep id 0.
        transactionIds = new int[devices.size()];
        for (int d = 0;
            d < transactionIds.length && state == STATE_RUNNING; d++)
        {
            RemoteDevice rd = (RemoteDevice) devices.elementAt(d);
            try
            {
                // One-second pause before each device's search.
                try { Thread.sleep(1000); }
                catch (InterruptedException ie) {}
                transactionIds[d] = agent.searchServices(attributeIds, uuids,
                    rd, this);
                // Blocks until serviceSearchCompleted for this device, or cancel, calls notify, so
                // only one search runs at a time.
                try { this.wait(); } catch (InterruptedException ie) {};
            } //try
            catch (BluetoothStateException ex)
            {
                // A BluetoothStateException skips only this device; the loop goes on with the next
                // one.
                transactionIds[d] = -1;
                resultLog.append("\n" + transactionIds[d] +
                    ": Dev[" + d + "]:BTExc");
            }
            catch (Throwable t)
            {
                // Any other Throwable aborts the whole search; the message adds five null checks,
                // e.g. "true,true,false,true,true".
                errorMessage = "SearchServices: " + Utils.describe(t) +"\n"
                    +(transactionIds != null)+','
                    +(agent != null)+','
                    +(attributeIds != null)+','
                    +(uuids != null)+','
                    +(rd != null);
                state = STATE_ERROR;
                return;
            }
        } //for

        // Only a loop that ends while still RUNNING yields FINISHED; a timeout or error set
        // meanwhile is kept.
        if (state != STATE_RUNNING) { return; }
        else if (state == STATE_RUNNING) { state = STATE_FINISHED; }
    }

    //######## DiscoveryListener ############################################
    /*
        @see javax.bluetooth.DiscoveryListener#deviceDiscovered
    */
    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
    {
        // Vector.indexOf compares with equals, so a device reported twice is stored once; nothing
        // is added once the run has left RUNNING.
        if (state == STATE_RUNNING && devices.indexOf(btDevice) == -1)
        { devices.addElement(btDevice); }
    }

    public final void inquiryCompleted(int _discType)
    {
        // Stored before notify, so startInquiry sees the code as soon as it wakes.
        discType = _discType;
        synchronized(this) { this.notify(); }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] arr)
    {
        // transId is ignored, so records from all devices go into one list.
        if (state == STATE_RUNNING)
        { for (int s = 0; s < arr.length; s++) { services.addElement(arr[s]); } }
    }

    public final void serviceSearchCompleted(int transId, int result)
    {
        // Each entry reads like "\n4:NO_RECORDS".
        resultLog.append("\n" + transId + ':');
        String resStr;
        switch(result)
        {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
            { resStr = "COMPLETED"; break; }
            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
            { resStr = "TERMINATED"; break; }
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
            { resStr = "ERROR"; break; }
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
            { resStr = "NO_RECORDS"; break; }
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
            { resStr = "DEVICE_NOT_REACHABLE"; break; }
            default: { resStr = "UNKNOWN"; }
        }
        resultLog.append(resStr);
        // Wakes searchServices so it can move on to the next device.
        synchronized(this) { this.notify(); }
    }

    //####### control #################################################
    /** cancel current inquiry or servicesearchdiscovery
    */
    public final void cancel()
    {
        synchronized(this)
        {
            // At step 2 the inquiry is cancelled; at step 3 every recorded id is cancelled,
            // including searches that have already ended.
            if (step == 2) { agent.cancelInquiry(this); }
            else if(step == 3) { for (int s = 0; s < transactionIds.length; s++)
                { agent.cancelServiceSearch(transactionIds[s]); } }
	        // Also wakes the worker directly, even when no further callback arrives.
	        this.notify();
        }
    }

    //########## helpers #################################################
    /** checks services and fills vecValidServices & vecInvalidServices with
        services which may be validated/used for gps-connection!
    */
    private void classifyServices()
    {
        Vector vecValidServices = new Vector();
        Vector vecInvalidServices = new Vector();

        for (int k = 0; k < services.size(); k++)
        {
            ServiceRecord sr = (ServiceRecord) services.elementAt(k);
            // fromRecord gives null when the address or port check fails; such records are kept
            // only as their URL text.
            ServiceEntry btsspEntry = ServiceEntry.fromRecord(sr);
            if (btsspEntry != null) { vecValidServices.addElement(btsspEntry); }
            else { vecInvalidServices.addElement(ServiceEntry.getConnectionUrl(sr)); }
        }
        // Copies both vectors into arrays in the same order for the result screen.
        entries = new ServiceEntry[vecValidServices.size()];
        for (int k = 0; k < entries.length; k++)
        {
            entries[k] = (ServiceEntry) vecValidServices.elementAt(k);
        }
        invalidUrls = new String[vecInvalidServices.size()];
        for (int k = 0; k < invalidUrls.length; k++)
        { invalidUrls[k] = (String) vecInvalidServices.elementAt(k); }
    }

    /**
     * Lists the device addresses and names, service counts, valid and invalid URLs, transaction
     * ids and resultLog in one text block.
     */
    private String buildDebugInfo()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("\n*** debugInfo ***\n");
        buf.append(devices.size() + " devices found");
        for (int d = 0; d < devices.size(); d++)
        {
            RemoteDevice rd = (RemoteDevice) devices.elementAt(d);
            buf.append("\n" + rd.getBluetoothAddress() + "\n" +
                "   " + ServiceEntry.getDeviceName(rd));
        } //for
        buf.append("\n===============\n");

        buf.append(services.size() + " Services found");
        buf.append("\n---------------\n");
        buf.append(entries.length + " valid btssp-Urls" + ':');
        for (int k = 0; k < entries.length; k++)
        { buf.append("\n" + entries[k].connectionUrl); }
        buf.append("\n---------------\n");
        buf.append(invalidUrls.length + " invalid btssp-Urls" + ':');
        for (int k = 0; k < invalidUrls.length; k++)
        { buf.append("\n" + invalidUrls[k]); }
        buf.append("\n===============\n");
        buf.append("ServiceTransIds:");
        for (int k = 0; k < transactionIds.length; k++)
        { buf.append("\n" + transactionIds[k]); }
        buf.append("\n---------------\n");
        buf.append("ServiceResults:");
        buf.append(resultLog.toString());
        buf.append("\n===============\n");

        return buf.toString();
    }

} //class
