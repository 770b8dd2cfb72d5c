/*
 * Rounds a time interval value to the precision used for reporting.
 */
package com.intel.unite.unite4.Utils.KPIs;

public interface ITimeIntervalProvider {
    double RoundTimeInterval(double timeInterval);
}
