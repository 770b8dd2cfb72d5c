/*
 * Room entity for the TelemetryLogging table that converts to and from the in-memory
 * TelemetryLogging model. fromTelemetryLogging copies the event fields into columns, turning the
 * session and source UUIDs into strings, and toTelemetryLogging parses them back. uid and
 * rangerOrgId are set only through their setters. metadata lives only in memory, so a row read
 * back from the table arrives without it.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.intel.unite.unite4.Libs.Models.TelemetryLogging;
import com.intel.unite.unite4.Utils.Log;

import java.util.UUID;

import org.json.JSONObject;

@Entity(tableName="TelemetryLogging")
public class DbTelemetryLogging {
    private static String TAG = "DbTelemetryLogging";

    /**
     * Room does not generate this key, so the caller must set a uid before insert;
     * fromTelemetryLogging leaves it untouched.
     */
    @ColumnInfo(name = "uid")
    @PrimaryKey(autoGenerate = false)
    private Long uid;

    @ColumnInfo(name = "ranger_org_id")
    private String rangerOrgId;

    /**
     * Holds "metrics" until setApi or fromTelemetryLogging overwrites it, the latter with whatever
     * the model holds, null included.
     */
    @ColumnInfo(name = "api")
    private String api = "metrics";

    @ColumnInfo(name = "session_id")
    private String sessionId = null;

    @ColumnInfo(name = "source")
    private String source = null;

    @ColumnInfo(name = "event_id")
    private Integer eventId;

    @ColumnInfo(name = "start_timestamp")
    private Long startTimestamp;

    @ColumnInfo(name = "end_timestamp")
    private Long endTimestamp;

    @Ignore
    private String metadata;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long inUid) {
        uid = inUid;
    }

    public String getRangerOrgId() {
        return rangerOrgId;
    }

    public void setRangerOrgId(String inRangerOrgId) {
        rangerOrgId = inRangerOrgId;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String inApi) {
        api = inApi;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String inSessionId) {
        sessionId = inSessionId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String inSource) {
        source = inSource;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer inEventId) {
        eventId = inEventId;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Long inStartTimestamp) {
        startTimestamp = inStartTimestamp;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Long inEndTimestamp) {
        endTimestamp = inEndTimestamp;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String inMetadata) {
        metadata = inMetadata;
    }

    public void fromTelemetryLogging(TelemetryLogging inTLog) {
        api = inTLog.getApi();
        // The session and source UUIDs must be non-null here, since toString is called on them
        // directly; only metadata is null-checked.
        sessionId = inTLog.getSessionId().toString();
        source = inTLog.getSource().toString();
        eventId = inTLog.getEventId();
        startTimestamp = inTLog.getStartTimestamp();
        endTimestamp = inTLog.getEndTimestamp();
        if (inTLog.getMetadata() != null) {
            metadata = inTLog.getMetadata().toString();
        }
    }

    /**
     * eventId is copied back onto the returned object.
     */
    public TelemetryLogging toTelemetryLogging() {
        TelemetryLogging retVal = new TelemetryLogging();
        retVal.setApi(api);
        // UUID.fromString rejects null, so a row without a session id or source leaves those
        // fields unset on the result.
        if (sessionId != null) {
            retVal.setSessionId(UUID.fromString(sessionId));
        }
        if (source != null) {
            retVal.setSource(UUID.fromString(source));
        }
        retVal.setEventId(eventId);
        retVal.setStartTimestamp(startTimestamp);
        retVal.setEndTimestamp(endTimestamp);
        if (metadata != null) {
            // A string that is not valid JSON is logged and dropped, and the object is still
            // returned, only without metadata.
            try {
                retVal.setMetadata(new JSONObject(metadata));
            }
            catch (Exception ex) {
                Log.e(TAG, "Exception parsing JSON object: " + ex.getMessage());
            }
        }
        return retVal;
    }
}
