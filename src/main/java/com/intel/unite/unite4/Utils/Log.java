/*
 * Sends every log call to Android's logcat and, once a database has been supplied, also stores it
 * as a row in the app's logging table on a background thread. A lazily created single instance
 * holds the database reference that all static calls share. Until setDb is called, only logcat
 * receives messages. Each stored row may also trigger a count of the table, with a one-in-257
 * chance, and a purge when the table has grown too large.
 */
package com.intel.unite.unite4.Utils;

import android.os.AsyncTask;

import com.intel.unite.unite4.Libs.Definitions.LoggingSeverity;
import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbLogging;

import java.util.Random;

@SuppressWarnings("WeakerAccess")
public final class Log{
    private AppDatabase Db = null;
    private static Log Instance = null;
    /**
     * When a purge check finds at least 1000 rows, older entries are deleted so that the newest
     * 200 remain.
     */
    private static final int maxRecordsBeforePurge = 1000;
    private static final int numRecordsAfterPurge = 200;

    private Log(){

    }

    private static Log getInstance(){
        if (Instance == null) {
            Instance = new Log();
        }

        return Instance;
    }

    /**
     * Messages logged before this call reach only logcat and are never stored afterwards.
     */
    public static void setDb(final AppDatabase inDb){
        getInstance().instance_setDb(inDb);
    }

    private void instance_setDb(final AppDatabase inDb){
        Db = inDb;
    }

    public static void v (final String tag, final String msg)
    {
        insertLoggingEntry(LoggingSeverity.VERBOSE, tag, msg);
        android.util.Log.v(tag, msg);
    }

    public static void d (final String tag, final String msg)
    {
        insertLoggingEntry(LoggingSeverity.DEBUG, tag, msg);
        android.util.Log.d(tag, msg);
    }

    public static void i (final String tag, final String msg)
    {
        insertLoggingEntry(LoggingSeverity.INFO, tag, msg);
        android.util.Log.i(tag, msg);
    }

    public static int w (final String tag, final String msg)
    {
        insertLoggingEntry(LoggingSeverity.WARN, tag, msg);
        return android.util.Log.w(tag, msg);
    }

    public static void e (final String tag, final String msg)
    {
        insertLoggingEntry(LoggingSeverity.ERROR, tag, msg);
        android.util.Log.e(tag, msg);
    }

    private static void insertLoggingEntry(final LoggingSeverity severity, final String tag, final String msg){
        getInstance().instance_insertLoggingEntry(severity, tag, msg);
    }

    /**
     * Hands the insert to AsyncTask's background execution, so callers, including the main thread,
     * never wait on the database.
     */
    private void instance_insertLoggingEntry(final LoggingSeverity severity, final String tag, final String msg){
        if (Db != null){
            final DbLogging logging = new DbLogging(severity, tag, msg);
            AsyncTask.execute(() -> new AsyncAddEntry(Db, logging).execute());
        }
    }

    private static class AsyncAddEntry extends AsyncTask<Void, Void, Void> {
        final AppDatabase Db;
        final DbLogging Entry;
        AsyncAddEntry(final AppDatabase db, final DbLogging entry){
            Db = db;
            Entry = entry;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Db.dbLoggingDao().insert(Entry);
            // nextInt(257) yields 0 to 256, so the count query runs on about one insert in 257.
            final int flag = new Random().nextInt(257);
            // Instead of checking this every time, check randomly.
            if (flag == 256){
                // The count query returns a list, and its first element is the row total.
                int numEntries = Db.dbLoggingDao().getLogCount().get(0);
                if (numEntries >= maxRecordsBeforePurge){
                    // With 1000 rows the offset is 1000 - 200 - 1 = 799.
                    int offset = numEntries - numRecordsAfterPurge - 1;
                    Db.dbLoggingDao().deleteOlderThenOffset(offset);
                }
            }
            return null;
        }
    }
}
