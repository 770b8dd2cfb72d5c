/*
 * Room data-access interface for the TelemetryLogging table. It reads rows by uid, by org id, or
 * in capped batches, and inserts and deletes whole rows.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DbTelemetryLoggingDao {
    @Query("SELECT * FROM TelemetryLogging")
    List<DbTelemetryLogging> loadAll();

    @Query("SELECT * FROM TelemetryLogging WHERE uid = :uid")
    DbTelemetryLogging loadById(Long uid);

    @Query("SELECT * FROM TelemetryLogging WHERE ranger_org_id = :rangerOrgId")
    List<DbTelemetryLogging> loadAllByOrgId(String rangerOrgId);

    /**
     * This returns at most 20 rows whose start_timestamp is strictly before the given value. With
     * no ORDER BY, which 20 SQLite returns is not fixed.
     */
    @Query("SELECT * FROM TelemetryLogging WHERE ranger_org_id = :rangerOrgId AND start_timestamp < :timestamp LIMIT 20")
    List<DbTelemetryLogging> loadAllByOrgIdBeforeTimestamp(String rangerOrgId, Long timestamp);

    @Insert
    Long insert(DbTelemetryLogging inTLog);

    @Delete
    void delete(DbTelemetryLogging inTLog);
}
