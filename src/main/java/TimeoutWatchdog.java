/**
 * Wakes every intervalMs, checks the status of one watched task and reports a timeout to the
 * midlet. Each pass reads the status from the watched GpsReader or HostThread, or from the
 * midlet's progress when no thread is given. A status of 0 keeps the loop going, any other value
 * ends it, and 3 also sends a timeout message.
 */
public class TimeoutWatchdog extends Thread {
    int intervalMs;
    Thread watched;
    RenraZoMidlet midlet;

    public TimeoutWatchdog(Thread watched, RenraZoMidlet midlet, int intervalMs) {
        super();
        this.watched = watched;
        this.midlet = midlet;
        this.intervalMs = intervalMs;
    }

    public void run() {
        short status = 0;
        while (status == 0) {
            try {
                // An interrupted sleep is ignored, and the status check simply runs early.
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
            }

            if (watched instanceof GpsReader) {
                GpsReader gpsReader = (GpsReader)watched;
                status = gpsReader.getStatus();
                if (status == 3) {
                    midlet.onLocationReceived("error", "Timout for Conn " + gpsReader.connectionUrl + "\nConnect GPS and try again", null);
                }

            } else if (watched instanceof HostThread) {
                HostThread hostThread = (HostThread)watched;
                status = hostThread.getStatus();
                if (status == 3) {
                    // Clears the host thread's connection before the error screen is shown.
                    hostThread.connection = null;
                    midlet.showError(midlet.screenId, "Timout for Host " + midlet.getServerUrl() + "\ncheck MainSettings and your Web Profile");
                }

            } else if (watched == null) {
                // With no watched thread, each pass advances the progress display, and the
                // midlet's progress state decides whether polling continues.
                midlet.tickProgress();
                status = midlet.progressState;
            }

        }

    }
}
