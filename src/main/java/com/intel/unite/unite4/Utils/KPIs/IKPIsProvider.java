/*
 * Starts and ends named time measurements, returning the measurement involved.
 */
package com.intel.unite.unite4.Utils.KPIs;

public interface IKPIsProvider {
    TimeMeasurement StartMeasurement(String measurementName);

    TimeMeasurement EndMeasurement(String measurementName);

}
