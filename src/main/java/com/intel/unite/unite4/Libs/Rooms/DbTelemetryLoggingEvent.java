/*
 * Room entity for the DbTelemetryLoggingEvents table, with one row per event tied through
 * TelemetryId to a DbTelemetryLogging row. All fields are final and set only by the constructors.
 * Room reads rows back through the five-argument constructor and writes them through the getters.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One partial event of a stored telemetry log. Deleting the parent DbTelemetryLogging row deletes
 * its events.
 */
@Entity(tableName = "DbTelemetryLoggingEvents",
        foreignKeys = @ForeignKey(entity = DbTelemetryLogging.class, parentColumns = "Uid",
                childColumns = "TelemetryId", onDelete = ForeignKey.CASCADE),
        indices = {@Index("TelemetryId"), @Index("Timestamp")})
public class DbTelemetryLoggingEvent {
    // Null until stored; a null uid lets SQLite assign one on insert.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Uid")
    private final Long uid;

    // Foreign key to the parent log's Uid; it is indexed for the per-log lookup.
    @ColumnInfo(name = "TelemetryId")
    private final Long telemetryId;

    @ColumnInfo(name = "Type")
    private final Integer type;

    @ColumnInfo(name = "Modifier")
    private final String modifier;

    // Epoch milliseconds when set by the three-argument constructor; indexed.
    @ColumnInfo(name = "Timestamp")
    private final Long timestamp;

    // Used by the DAO when reading rows, so every column, including Uid, comes back as stored.
    public DbTelemetryLoggingEvent(Long uid, Long telemetryId, Integer type, String modifier, Long timestamp) {
        this.uid = uid;
        this.telemetryId = telemetryId;
        this.type = type;
        this.modifier = modifier;
        this.timestamp = timestamp;
    }

    /**
     * A new event for the log row inTelemetryId, stamped now; the uid is left to SQLite.
     */
    @Ignore
    public DbTelemetryLoggingEvent(Long inTelemetryId, Integer inType, String inModifier) {
        this(null, inTelemetryId, inType, inModifier, System.currentTimeMillis());
    }

    public Long getUid() {
        return uid;
    }

    public Long getTelemetryId() {
        return telemetryId;
    }

    public Integer getType() {
        return type;
    }

    public String getModifier() {
        return modifier;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
