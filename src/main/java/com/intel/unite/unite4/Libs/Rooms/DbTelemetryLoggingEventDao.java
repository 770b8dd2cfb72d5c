/*
 * Declares the event operations Room implements: adding one event, and listing every event of one
 * telemetry log by its uid.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DbTelemetryLoggingEventDao {
    @Insert
    void insert(DbTelemetryLoggingEvent inEvent);

    /**
     * A null id matches no row.
     */
    @Query("SELECT * FROM DbTelemetryLoggingEvents WHERE TelemetryId = :telemetryId")
    List<DbTelemetryLoggingEvent> loadAllByBaseTelemetryLog(Long telemetryId);
}
