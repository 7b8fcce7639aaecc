/*
 * Runs one chart database command chosen by midlet.dbCommand on its own timed thread (120 s
 * timeout, maximum step 30) and reports the outcome to the midlet. Command 46 calls
 * ChartDb.delete, 47 calls ChartDb.reset and 48 calls ChartDb.saveOfflineCharts; any other value
 * does nothing. Each branch marks the run finished only while the state is still RUNNING, so a
 * timeout set in the meantime stands. dbManagerDone is called in every case.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;

/** runs database operations in a background thread
*/
public final class DbManager
extends TimedThread
{

    public DbManager(RenraZoMidlet _midlet)
    {
        super(_midlet, 120000, 30);
    }

    public final void run()
    {
        try
        {
            switch(midlet.dbCommand)
            {
                case 46:
                {
                    ChartDb.delete();
                    // Checked after the database call because the timeout may have fired while it
                    // ran.
                    if (state == STATE_RUNNING)
                    {
                        state = STATE_FINISHED;
                        midlet.progress.setStatus("complete");
                        midlet.showMainMenu();
                    }
                    break;
                }

                case 47:
                {
                    ChartDb.reset();
                    if (state == STATE_RUNNING)
                    {
                        state = STATE_FINISHED;
                        midlet.progress.setStatus("complete");
                        midlet.showMainMenu();
                    }
                    break;
                }

                case 48:
                {
                    // Only -1 counts as failure; the error state it sets then skips the completion
                    // message below.
                    int r = ChartDb.saveOfflineCharts(midlet.chartConnection);
                    if (r == -1)
                    {
                        state = STATE_ERROR;
                        midlet.showError("SaveOfflineCharts RC="+r+"; RecordStore full, Delete DB and provide more storage!",
                            null);
                    }

                    if (state == STATE_RUNNING)
                    {
                        state = STATE_FINISHED;
                        midlet.progress.setStatus("complete");
                        midlet.showMessage("complete", false, "*Choose Option Offline to explore RenraZo-Charts in Offline-Mode");
                    }
                    break;
                }
            } //end-switch
        }
        catch (Throwable t)
        {
            // On any failure the chart connection is closed first; the error is shown unless the
            // run had already timed out.
            if (midlet.chartConnection != null)
            { try { midlet.chartConnection.close(); } catch (IOException io) {} }
            if (state != STATE_TIMEOUT)
            {
                state = STATE_ERROR;
                midlet.showError("DBManager Run", t);
            }
        }
        finally { midlet.dbManagerDone(); }
    }

}
