/*
 * Measures elapsed time in seconds since construction using System.nanoTime; reads give the
 * running time until End freezes the value and marks it ENDED.
 */
package com.intel.unite.unite4.Utils.KPIs;

public class TimeMeasurement implements ITimeMeasurement {

    private final double _startTime;
    private final String _name;
    private TimeMeasurementStatus _status;
    /**
     * Divisor from nanoseconds to seconds: 1,500,000,000 ns becomes 1.5.
     */
    private final int toSeconds = 1000000000;
    private double _elapsedTime = 0.0;

    public TimeMeasurement(String name, TimeMeasurementStatus status) {
        _startTime = (double) (System.nanoTime());
        _name = name;
        _status = status;
    }

    @Override
    public String GetName() {
        return _name;
    }

    @Override
    public TimeMeasurementStatus GetStatus() {
        return _status;
    }

    @Override
    public double GetElapsedTime() {
        return _status == TimeMeasurementStatus.ENDED ? _elapsedTime : ((System.nanoTime() - _startTime) / toSeconds);
    }

    @Override
    public void End() {
        // Calling End again overwrites the frozen value with a later time.
        _elapsedTime = ((System.nanoTime() - _startTime) / toSeconds);
        _status = TimeMeasurementStatus.ENDED;
    }

}
