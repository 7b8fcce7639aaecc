/*
 * Watchdog thread that wakes every delay milliseconds and polls one task, whose kind is fixed by
 * its class in the constructor, or advances the midlet's notifier when no task is given. A poll
 * result of 3 triggers the timeout handling for that kind; any non-zero result ends the loop, and
 * any exception ends it with status 4.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

public final class TaskMonitor extends Thread {
  public BaseTask task;
  public String kind;
  public RenraZoMidlet midlet;
  public int delay;

  public TaskMonitor(BaseTask task, RenraZoMidlet midlet, int delay) { this.task = task;
    this.midlet = midlet;
    this.delay = delay;

    if (task instanceof GpsTask) {
      this.kind = "Gps";
    } else if (task instanceof HttpTask) {
      this.kind = "Http";
    } else if (task instanceof DbTask) {
      this.kind = "DBM";
    } else if (task == null)
      this.kind = "Progress";
  }

  public final void run() {
    for (short status = 0; status == 0;) {
      try {
        // An interrupt only cuts the sleep short; polling goes on.
        Thread.sleep(this.delay);
      } catch (InterruptedException e) {
      }
      try {
        if (this.kind.equals("Gps")) {
          GpsTask gpsTask = (GpsTask)this.task;
          status = gpsTask.poll();
          // Any result other than 3 goes back to the loop test, which keeps polling only while it
          // is 0.
          if (status != 3) continue;
          GpsTask.closeIfUnusable(this.midlet);
          this.midlet.showError("Timout for GPS " + gpsTask.errorMessage(), null);
          this.midlet.clearGpsPending();
        } else if (this.kind.equals("Http")) {
          HttpTask httpTask = (HttpTask)this.task;
          status = httpTask.poll();
          if (status != 3) continue;
          httpTask.connection = null;
          
          this.midlet.showError("Timout for Host " + this.midlet.buildBaseUrl() + "\n" + "check your Web Profile and MainSettings", null);
          
          this.midlet.clearChartPending();
        } else if (this.kind.equals("DBM")) {
          status = ((DbTask)this.task).poll();
          if (status != 3) continue;
          SettingsStore.closeStore();
          this.midlet.showError("Timout in DBM, please ensure to have enough memory available for RenraZo. Reinstall RenraZo!", null);
          
          this.midlet.clearStartPending();
        }
        else if (this.kind.equals("Progress"))
          status = this.midlet.notifier.advance();
      } catch (Throwable t) {
        status = 4;
      }
    }
  }
}
