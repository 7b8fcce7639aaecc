package unnamed;

import at.renrazo.RenraZoMidlet;

public final class TaskMonitor extends Thread {
  public BaseTask task;
  public String kind;
  public RenraZoMidlet midlet;
  public int delay;

  public TaskMonitor(BaseTask paramBaseTask, RenraZoMidlet paramRenraZoMidlet, int paramInt) { this.task = paramBaseTask;
    this.midlet = paramRenraZoMidlet;
    this.delay = paramInt;

    if ((paramBaseTask instanceof GpsTask)) {
      this.kind = "Gps";
    } else if ((paramBaseTask instanceof HttpTask)) {
      this.kind = "Http";
    } else if ((paramBaseTask instanceof DbTask)) {
      this.kind = "DBM";
    } else if (paramBaseTask == null)
      this.kind = "Progress";
  }

  public final void run() {
    for (short s = 0; s == 0;) {
      try {
        Thread.sleep(this.delay);
      } catch (InterruptedException localInterruptedException) {
      }
      try {
        if (this.kind.equals("Gps")) {
          GpsTask localGpsTask = (GpsTask)this.task;
          s = localGpsTask.poll();
          if (s != 3) continue;
          GpsTask.closeIfUnusable(this.midlet);
          this.midlet.showError("Timout for GPS " + localGpsTask.errorMessage(), null);
          this.midlet.clearGpsPending();
        } else if (this.kind.equals("Http")) {
          HttpTask localHttpTask = (HttpTask)this.task;
          s = localHttpTask.poll();
          if (s != 3) continue;
          localHttpTask.connection = null;
          
          this.midlet.showError("Timout for Host " + this.midlet.buildBaseUrl() + "\n" + "check your Web Profile and MainSettings", null);
          
          this.midlet.clearChartPending();
        } else if (this.kind.equals("DBM")) {
          s = ((DbTask)this.task).poll();
          if (s != 3) continue;
          SettingsStore.closeStore();
          this.midlet.showError("Timout in DBM, please ensure to have enough memory available for RenraZo. Reinstall RenraZo!", null);
          
          this.midlet.clearStartPending();
        }
        else if (this.kind.equals("Progress"))
          s = this.midlet.notifier.advance();
      } catch (Throwable localThrowable) {
        s = 4;
      }
    }
  }
}
