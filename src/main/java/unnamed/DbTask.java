/*
 * Runs one storage job chosen by the midlet's serviceId: a database check, a database reset
 * through SettingsStore.createDatabase, or an import of offline chart data from the midlet's
 * response stream. Each branch reports completion only while status is still 0, and
 * clearStartPending runs on every exit, including for a serviceId that no case matches.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;

public final class DbTask extends BaseTask {
  public DbTask(RenraZoMidlet midlet) { super(midlet, 120000, 30); }

  public final void run() {
    try {
      switch (this.midlet.serviceId) {
        case RenraZoMidlet.SERVICE_DB_CHECK: 
          SettingsStore.openOrCreate();
          if (status != 0) break;
          status = 1;
          midlet.notifier.finish("complete");
          midlet.applyFullScreen();
          break;
        case RenraZoMidlet.SERVICE_DELETE_DB: 
          SettingsStore.createDatabase();
          if (status != 0) break;
          status = 1;
          midlet.notifier.finish("complete");
          midlet.applyFullScreen();
          break;
        case RenraZoMidlet.SERVICE_SAVE_OFFLINE_CHARTS: 
          int result = SettingsStore.importChartData(midlet.responseStream);
          // A result of -1 means the record store is full; status 2 then makes the check below
          // skip the completion report.
          if (result == -1) {
            status = 2;
            midlet.showError("SaveOfflineCharts RC=" + result + "; RecordStore full, " + "Delete DB and provide more storage!", null);
          }
          if (status != 0) break;
          status = 1;
          midlet.notifier.finish("complete");
          midlet.showStatus("complete", false, "*Choose Option Offline to explore RenraZo-Charts in Offline-Mode");
      }
    } catch (Throwable t) {
      // On any failure the response stream, if set, is closed before the error is shown; an error
      // from that close is ignored.
      if (midlet.responseStream != null) {
        try {
          midlet.responseStream.close();
        } catch (IOException e) {}
      }
      if (status != 3) {
        status = 2;
        midlet.showError("DBManager Run", t);	
      }
    } finally {
      midlet.clearStartPending();
    }
  }
}
