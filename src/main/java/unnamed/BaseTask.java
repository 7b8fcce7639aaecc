/*
 * Runs a worker thread whose deadline is measured from construction, not from `launch`, because
 * `startTime` is taken in the constructor. `launch` registers the task with the midlet's notifier,
 * where the canvas reads its countdown, then starts the thread and a `TaskMonitor` with a 1000 ms
 * argument. The task is marked as timed out only when `poll` is called after the deadline.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

/**
 * Worker thread with a fixed lifetime. Provides timeout checking,
 * remaining-time computation, and starts a TaskMonitor alongside it.
 */
public class BaseTask extends Thread {

	public RenraZoMidlet midlet;
	public long startTime;
	public int interval;
	public long durationMillis; // task expires after this duration
	public short status; // 0 = running, 3 = timed out
	public short step;

	public BaseTask(RenraZoMidlet midlet, int durationMs, int checkIntervalMs) {
		this.midlet = midlet;
		this.durationMillis = durationMs;
		this.interval = checkIntervalMs;
		this.startTime = System.currentTimeMillis();
		this.status = 0;
		this.step = 0;
	}

	public final void launch() {
		midlet.notifier.start(this);
		start();
		TaskMonitor monitor = new TaskMonitor(this, midlet, 1000);
		monitor.start();
	}

	/**
	 * Returns the task status. Marks the task as timed out if the
	 * duration has been exceeded and status is still "running".
	 */
	public final short poll() {
		// Only a running task can time out. Every other status value is returned unchanged.
		if (status == 0
				&& (System.currentTimeMillis() - startTime) > durationMillis) {
			status = 3;
		}
		return status;
	}

	/**
	 * Returns the number of seconds remaining before this task times out.
	 * Returns 0 if the task is no longer running or has no time left.
	 */
	public final int getRemainingSeconds() {
		if (status == 0) {
			long elapsed = System.currentTimeMillis() - startTime;
			long remaining = durationMillis - elapsed;
			// Example: a duration of 10000 ms and 2500 ms elapsed leave 7500 ms, which gives 7 whole
			// seconds. Once the deadline has passed, the remainder is 1 or less and 0 is
			// returned even before `poll` marks the timeout.
			if (remaining > 1) {
				return (int) (remaining / 1000);
			}
			return 0;
		}
		return 0;
	}
}
