/*
 * Lifecycle of a measurement: STARTED while running, ENDED once its time is frozen.
 */
package com.intel.unite.unite4.Utils.KPIs;

public enum TimeMeasurementStatus {
    ENDED,
    STARTED
}
