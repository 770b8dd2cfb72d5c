/*
 * Immutable telemetry record of a type code, a modifier string and a millisecond timestamp. The
 * factories either stamp the current time or take a given one. The public constructor copies the
 * fields from a stored database event, so stored events can be rebuilt in this form.
 */
package com.intel.unite.unite4.Libs.Models;

import com.intel.unite.unite4.Libs.Rooms.DbTelemetryLoggingEvent;

public class TelemetryEvent {

    private final Integer Type;
    private final String Modifier;
    private final Long Timestamp;

    private TelemetryEvent(Integer type, String modifier) {
        this.Type = type;
        this.Modifier = modifier;
        this.Timestamp = System.currentTimeMillis();
    }

    private TelemetryEvent(Integer type, String modifier, Long timestamp) {
        this.Type = type;
        this.Modifier = modifier;
        this.Timestamp = timestamp;
    }

    public TelemetryEvent(DbTelemetryLoggingEvent event) {
        this.Type = event.getType();
        this.Modifier = event.getModifier();
        this.Timestamp = event.getTimestamp();
    }

    /**
     * Takes the timestamp at creation via System.currentTimeMillis.
     */
    public static TelemetryEvent createEvent(Integer type, String modifier) {
        return new TelemetryEvent(type, modifier);
    }

    public static TelemetryEvent createEvent(Integer type, String modifier, Long timestamp) {
        return new TelemetryEvent(type, modifier, timestamp);
    }

    public Integer getType() {
        return this.Type;
    }

    public String getModifier() {
        return this.Modifier;
    }

    public Long getTimestamp() { return this.Timestamp; }
}
