/*
 * Manages a local SQLite table of telemetry rows with six NOT NULL columns. SQLiteOpenHelper
 * creates the table on first open. Any version change, up or down, drops and recreates it, and
 * every row is lost. addLogToDB stores one TelemetryLogging's fields as text, truncateDB deletes
 * rows whose end time has passed, and getLastAdd writes the rows with EventId 35 to the debug log
 * and returns them.
 */
package com.intel.unite.unite4.Libs.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.unite.unite4.Utils.Log;

class TelemetryLoggingDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TelemetryLogging.db";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + "TelemetryLogging" + " (" +
                    "SessionId TEXT NOT NULL," +
                    "Source TEXT NOT NULL," +
                    "EventId INTEGER NOT NULL," +
                    "StartTimestamp DATETIME NOT NULL," +
                    "EndTimestamp DATETIME NOT NULL," +
                    "Metadata TEXT NOT NULL)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + "TelemetryLogging";

    public TelemetryLoggingDbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Calls toString on each getter's result, so every field, Metadata included, must be non-null.
     * It returns the new row id, or -1 if the insert fails.
     */
    public Long addLogToDB(TelemetryLogging telemetryLog){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("SessionId", telemetryLog.getSessionId().toString());
        values.put("Source", telemetryLog.getSource().toString());
        values.put("EventId", telemetryLog.getEventId().toString());
        values.put("StartTimestamp", telemetryLog.getStartTimestamp().toString());
        values.put("EndTimestamp", telemetryLog.getEndTimestamp().toString());
        values.put("Metadata", telemetryLog.getMetadata().toString());

        return db.insert("TelemetryLogging",null,values);
    }

    public void truncateDB(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Compares the stored millisecond values with the current time in milliseconds. A row
        // whose end is 30 days after its start is deleted once that moment has passed.
        String whereClause = "EndTimestamp < " + System.currentTimeMillis();
        db.delete("TelemetryLogging", whereClause, null);
    }

    public String getLastAdd(){
        SQLiteDatabase db = this.getReadableDatabase();

        // 35 equals TelemetryLoggingEvents.APP_VERSION. Every matching row is appended, not only
        // the latest. Column indexes 0 to 5 follow the order in the CREATE statement.
        Cursor cur = db.rawQuery("SELECT * FROM TelemetryLogging WHERE EventId = ?",new String[]{"35"});
        StringBuilder sb = new StringBuilder();

        while(cur.moveToNext()){
            sb.append("SessionId :");
            sb.append(cur.getString(0));
            sb.append("\n");
            sb.append("Source :");
            sb.append(cur.getString(1));
            sb.append("\n");
            sb.append("EventId :");
            sb.append(cur.getString(2));
            sb.append("\n");
            sb.append("StartTimestamp :");
            sb.append(cur.getString(3));
            sb.append("\n");
            sb.append("EndTimestamp :");
            sb.append(cur.getString(4));
            sb.append("\n");
            sb.append("Metadata :");
            sb.append(cur.getString(5));
            sb.append("\n");
        }

        cur.close();

        Log.d("TLog GetLastAdd", sb.toString());

        return sb.toString();
    }
}
