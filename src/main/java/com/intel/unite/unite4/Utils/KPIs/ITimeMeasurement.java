/*
 * A single named timing that can be read while running and frozen by End.
 */
package com.intel.unite.unite4.Utils.KPIs;

public interface ITimeMeasurement {
    String GetName();

    TimeMeasurementStatus GetStatus();

    double GetElapsedTime();

    void End();
}
