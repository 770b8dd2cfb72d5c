/*
 * Data-access interface for DbLogging rows. It inserts and deletes entries, reads them by
 * timestamp or severity, counts them, and trims the oldest entries by position in timestamp order.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DbLoggingDao {
    @Insert
    void insert(DbLogging inLogging);

    @Delete
    void delete(DbLogging logging);


    @Query("SELECT * FROM DbLogging ORDER BY Timestamp DESC;")
    List<DbLogging> loadAll();

    @Query("SELECT * FROM DbLogging WHERE Timestamp > :inTimestamp ORDER BY UID ASC;")
    List<DbLogging> loadAfterTimestamp(final long inTimestamp);

    @Query("SELECT * FROM DbLogging WHERE Timestamp > :inTimestamp AND Severity = :inSeverity ORDER BY UID;")
    List<DbLogging> loadAfterTimestampWithSeverity(final long inTimestamp, int inSeverity);

    /**
     * No ORDER BY, so which matching rows fill the limit is left to SQLite.
     */
    @Query("SELECT * FROM DbLogging WHERE Severity = :inSeverity LIMIT :inLimit")
    List<DbLogging> loadNumberWithSeverty(final int inSeverity, final int inLimit);

    /**
     * Selects rows whose stored ordinal is less than or equal to inSeverity.
     */
    @Query("SELECT * FROM DbLogging WHERE Severity <= :inSeverity LIMIT :inLimit")
    List<DbLogging> loadNumberWithSeverityOrGreater(final int inSeverity, final int inLimit);



    /**
     * Returns an empty list when inOffset is at or past the row count.
     */
    @Query("SELECT UID FROM DbLogging ORDER BY Timestamp ASC LIMIT 1 OFFSET :inOffset;")
    List<Integer> getOffsetId(int inOffset);

    /**
     * Removes every row whose timestamp is no later than the row at inOffset, counting that row
     * too. With timestamps 10, 20, 30 and 40 and inOffset 2, the subquery yields 30 and three rows
     * go. An offset past the end yields NULL, so nothing is removed.
     */
    @Query("DELETE FROM DbLogging WHERE Timestamp <= (SELECT Timestamp FROM DbLogging ORDER BY Timestamp ASC limit 1 offset :inOffset)")
    void deleteOlderThenOffset(int inOffset);

    /**
     * The single-element list holds the total row count.
     */
    @Query("SELECT COUNT(*) FROM DbLogging LIMIT 1")
    List<Integer> getLogCount();

}
