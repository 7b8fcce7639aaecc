package unnamed;

import at.renrazo.RenraZoMidlet;

/** Extend Thread to allow setting a execution timeout
    and measure time passed for informing the user
*/
public class TimedThread
extends Thread
{
    /**
     * Possible states for the state field; only RUNNING can change to anything else in this class.
     */
    public static final short STATE_RUNNING = 0;
    public static final short STATE_FINISHED = 1;
    public static final short STATE_ERROR = 2;
    public static final short STATE_TIMEOUT = 3;

    public long startTime;
    public long timeoutMillis;
    public short state;
    public short step = 0;
    public int maxStep;
    public RenraZoMidlet midlet;

    /** @param _timeoutMillis timeout in milliseconds
    */
    public TimedThread(RenraZoMidlet _midlet, int _timeoutMillis, int _maxStep)
    {
        midlet = _midlet;
        timeoutMillis = _timeoutMillis;
        maxStep = _maxStep;
        // The timeout counts from construction, not from startWorker.
        startTime = System.currentTimeMillis();
        state = STATE_RUNNING;
        step = 0;
    }

    /** MANDATORY!
        Start this thread and an additional thread watching the timeout,
        then register this thread with the midlet
    */
    public final void startWorker()
    {
        start();
        new TimeoutWatcher(this, midlet, 1000).start();
        midlet.progress.setWorker(this);
    }

    /** return the current state, switching to timeout once the time has passed
    */
    public final short checkState()
    {
        if (state == STATE_RUNNING)
        {
            // TIMEOUT is set only here, so a worker that never calls this keeps RUNNING past the
            // deadline.
            if (System.currentTimeMillis() - startTime > timeoutMillis)
            { state = STATE_TIMEOUT; }
        }
        return state;
    }

    /** seconds left until the timeout, 0 if not running
    */
    public final int getRemainingSeconds()
    {
        if (state == STATE_RUNNING)
        {
            long timePast = (System.currentTimeMillis() - startTime);
            long r = timeoutMillis - timePast;
            // Example: 2500 ms left gives 2 seconds; 1 ms or less gives 0.
            return r > 1 ? new Double(
                    Math.floor(new Long(r).doubleValue()/1000.0)).intValue() :0;
        }
        else { return 0; }
    }
}
