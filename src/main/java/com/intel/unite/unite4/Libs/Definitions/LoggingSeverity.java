package com.intel.unite.unite4.Libs.Definitions;

/**
 * Stored in DbLogging.Severity by ordinal, most severe first, so "Severity <= ERROR" selects
 * errors and worse. Reordering the constants changes the meaning of rows already saved.
 */
public enum LoggingSeverity {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE;

    /**
     * Maps a stored ordinal back to its constant. Out-of-range values throw.
     */
    public static LoggingSeverity fromInt(int i) {
        return LoggingSeverity.values()[i];
    }
}
