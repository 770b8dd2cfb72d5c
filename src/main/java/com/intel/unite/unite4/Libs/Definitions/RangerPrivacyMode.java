package com.intel.unite.unite4.Libs.Definitions;

/**
 * Extended Telemetry Settings
 * 0 COLLECT_AND_FORWARD
 */
public enum RangerPrivacyMode {
    COLLECT_AND_FORWARD,
    /**
     * Continuing the numbering above by declaration order: COLLECT is 1, DO_NOT_COLLECT 2,
     * PROMPT_USER 3.
     */
    COLLECT,
    DO_NOT_COLLECT,
    PROMPT_USER
}
