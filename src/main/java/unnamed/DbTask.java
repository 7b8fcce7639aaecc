package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;

public final class DbTask extends BaseTask {
  public DbTask(RenraZoMidlet paramRenraZoMidlet) { super(paramRenraZoMidlet, 120000, 30); }

  public final void run() {
    try {
      switch (this.midlet.serviceId) {
        case 46: 
          SettingsStore.openOrCreate();
          if (status != 0) break;
          status = 1;
          midlet.notifier.finish("complete");
          midlet.applyFullScreen();
          break;
        case 47: 
          SettingsStore.createDatabase();
          if (status != 0) break;
          status = 1;
          midlet.notifier.finish("complete");
          midlet.applyFullScreen();
          break;
        case 48: 
          int i = SettingsStore.importChartData(midlet.responseStream);
          if (i == -1) {
            status = 2;
            midlet.showError("SaveOfflineCharts RC=" + i + "; RecordStore full, " + "Delete DB and provide more storage!", null);
          }
          if (status != 0) break;
          status = 1;
          midlet.notifier.finish("complete");
          midlet.showStatus("complete", false, "*Choose Option Offline to explore RenraZo-Charts in Offline-Mode");
      }
    } catch (Throwable localThrowable) {
      if (midlet.responseStream != null) {
        try {
          midlet.responseStream.close();
        } catch (IOException localIOException) {}
      }
      if (status != 3) {
        status = 2;
        midlet.showError("DBManager Run", localThrowable);	
      }
    } finally {
      midlet.clearStartPending();
    }
  }
}
