/*
 * Exercises the app's database. The first test writes lines through Log into the service's
 * database and reads them in the viewer opened from Settings. The trimming test fills an in-memory
 * database with 1000 old rows and logs until Log trims it. The telemetry test writes, reloads and
 * deletes a telemetry log. All Room work goes through inBackground(), which blocks the test thread
 * until the single worker finishes, so database steps run in the order written.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.room.Room;

import com.intel.unite.AppTestBase;
import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Definitions.LoggingSeverity;
import com.intel.unite.unite4.Libs.Models.TelemetryLogging;
import com.intel.unite.unite4.Libs.Models.TelemetryLoggingEvents;
import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbLogging;
import com.intel.unite.unite4.Libs.Rooms.DbRanger;
import com.intel.unite.unite4.Utils.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The app's database: the local diagnostic log and its viewer, and stored telemetry. */
public class LogTest extends AppTestBase {

    /** Room refuses the main thread, as the app's own callers know. */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private static <T> T inBackground(Callable<T> work) throws Exception {
        // get() waits for the work and rethrows its failure wrapped in ExecutionException.
        return background.submit(work).get();
    }

    /**
     * Polls every 50 ms for up to 20 s, checking before each sleep.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(50);
        }
    }

    @Test
    public void logLinesShowInTheLogViewerOpenedFromSettings() throws Exception {
        open(LaunchActivity.class, null);
        follow(SplashScreenActivity.class, 10000);
        // With no organization stored, the launcher ends on the no-organization screen, whose
        // config button opens Settings.
        follow(NoRangerFoundActivity.class, 30000).findViewById(R.id.config_button).performClick();
        SettingsActivity settings = follow(SettingsActivity.class, 10000);
        for (int k = 0; k < 25; k++) Log.e("LogTest", String.format("error %02d", k));
        Log.d("LogTest", "debug line");
        AppDatabase db = service.getDb();
        // The 25 errors and the 1 debug line make 26 rows from this source. The wait lets the
        // writes finish before the viewer reads them.
        await(() -> inBackground(() -> db.dbLoggingDao().loadAll()).stream().filter(r -> r.getSource().equals("LogTest")).count() == 26);
        settings.findViewById(R.id.log_button).performClick();
        LogViewerActivity viewer = follow(LogViewerActivity.class, 10000);
        ((Spinner) viewer.findViewById(R.id.num_results_spinner)).setSelection(0); // 20 rows
        TextView view = viewer.findViewById(R.id.log_view);
        await(() -> view.getText().toString().split("\n").length == 20);
        // Every shown line must be at ERROR level, so the debug line is not among the 20 shown.
        for (String line : view.getText().toString().split("\n")) assertTrue(line, line.contains(" - ERROR - "));
    }

    @Test
    public void trimmingKeepsTheNewestRows() throws Exception {
        // A private in-memory database keeps the trimming away from the service's database.
        AppDatabase db = Room.inMemoryDatabaseBuilder(app, AppDatabase.class).build();
        inBackground(() -> {
            // Explicit timestamps 1 to 1000 give the old rows a known order to check what trimming
            // keeps.
            for (long t = 1; t <= 1000; t++) {
                DbLogging row = new DbLogging(LoggingSeverity.INFO, "old", "row " + t);
                row.setTimestamp(t);
                db.dbLoggingDao().insert(row);
            }
            return null;
        });
        Log.setDb(db);
        // Utils/Log checks the count on a random one in 257 inserts; log in tens until it trims.
        int count = 1000;
        // Logging goes in rounds of 10 and stops once the count drops below 1000, or after 500
        // rounds.
        for (int k = 0; k < 500 && count >= 1000; k++) {
            for (int j = 0; j < 10; j++) {
                Log.i("LogTest", "new " + k + "." + j);
                Thread.sleep(2); // distinct timestamps: rows tied with the cut-off row go with it
            }
            // After each round the loop waits up to 5 s until all 10 rows are counted (1000
            // becomes 1010) or a trim has brought the count under 1000.
            int expected = count + 10;
            long end = System.currentTimeMillis() + 5000;
            while (((count = inBackground(() -> db.dbLoggingDao().getLogCount().get(0))) >= 1000 && count < expected)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
        List<DbLogging> rows = inBackground(() -> db.dbLoggingDao().loadAll());
        // After the trim, the table must hold between 200 and 219 rows.
        assertTrue("kept " + rows.size(), rows.size() >= 200 && rows.size() < 220);
        // what stays of the old rows are the newest of them
        long oldKept = rows.stream().filter(r -> r.getSource().equals("old")).count();
        // If 5 old rows stay, each must have a timestamp above 995, which means rows 996 to 1000.
        assertTrue(rows.stream().filter(r -> r.getSource().equals("old")).allMatch(r -> r.getTimestamp() > 1000 - oldKept));
    }

    @Test
    public void telemetryEventIsStoredAndReadBackWithItsParentRow() throws Exception {
        AppDatabase db = Room.inMemoryDatabaseBuilder(app, AppDatabase.class).build();
        UUID session = UUID.randomUUID(), source = UUID.randomUUID();
        long id = inBackground(() -> {
            // The organization row that the telemetry log names by org id is stored first.
            db.dbRangerDao().insert(new DbRanger("ORG"));
            TelemetryLogging log = new TelemetryLogging(db);
            log.setLoggingMetaData(session, source, "ORG");
            // A start and a stop of the same event type, 5 ms apart, are expected to come back as
            // one event whose second metadata entry is Count = 1.
            log.addPartialTelemetryEvent(TelemetryLoggingEvents.PRESENT_SCREEN, "start");
            Thread.sleep(5);
            log.addPartialTelemetryEvent(TelemetryLoggingEvents.PRESENT_SCREEN, "stop");
            return db.dbTelemetryLoggingDao().loadAll().get(0).getUid();
        });
        // A separate TelemetryLogging object given only the stored id must rebuild the session id,
        // event and source from the database.
        TelemetryLogging loaded = new TelemetryLogging(db);
        loaded.setLoggingDbId(id);
        inBackground(() -> {
            loaded.loadLogFromDb();
            return null;
        });
        assertEquals(session, loaded.getSessionId());
        JSONObject event = new JSONObject(loaded.toString()).getJSONArray("events").getJSONObject(0);
        assertEquals(TelemetryLoggingEvents.PRESENT_SCREEN, event.getInt("id"));
        assertEquals(source.toString(), event.getString("source"));
        JSONArray metadata = event.getJSONArray("metadata");
        assertEquals("Count", metadata.getJSONObject(1).getString("key"));
        assertEquals("1", metadata.getJSONObject(1).getString("value"));
        // uploaded logs are deleted; their events go with them
        assertEquals(0, (int) inBackground(() -> {
            db.dbTelemetryLoggingDao().delete(db.dbTelemetryLoggingDao().loadById(id));
            return db.dbTelemetryLoggingEventDao().loadAllByBaseTelemetryLog(id).size();
        }));
    }
}
