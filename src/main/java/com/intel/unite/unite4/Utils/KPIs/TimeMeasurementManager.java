/*
 * Keeps the running measurement for each name in a table shared by all instances. StartMeasurement
 * creates a STARTED TimeMeasurement and stores it under its name; EndMeasurement looks the name
 * up, ends the measurement, hands the name to RemoveMeasurement and returns the ended measurement.
 */
package com.intel.unite.unite4.Utils.KPIs;

import android.os.Build;

import java.util.Hashtable;

public class TimeMeasurementManager implements IKPIsProvider {

    /**
     * Created lazily by the first StartMeasurement. Until then EndMeasurement returns null.
     */
    private static Hashtable<String, TimeMeasurement> _functionalAreas;

    @Override
    public TimeMeasurement StartMeasurement(String measurementName) {
        if (_functionalAreas == null) {
            _functionalAreas = new Hashtable<>();
        }
        TimeMeasurement measurement = new TimeMeasurement(measurementName, TimeMeasurementStatus.STARTED);
        // Starting a name that is already running replaces the earlier measurement, which then
        // cannot be ended through this manager; a null name throws because Hashtable rejects null
        // keys.
        _functionalAreas.put(measurementName,measurement);
        return measurement;
    }

    @Override
    public TimeMeasurement EndMeasurement(String measurementName) {
        TimeMeasurement measurement = GetMeasurement(measurementName);
        if (measurement != null) {
            measurement.End();
            RemoveMeasurement(measurementName);
            return measurement;
        }
        return null;
    }

    private TimeMeasurement GetMeasurement(String measurementName) {
        if (!DoesMeasurementExist(measurementName)) {
            return null;
        }
        return _functionalAreas.get(measurementName);
    }

    private boolean DoesMeasurementExist(String measurementName) {
        return _functionalAreas != null && _functionalAreas.get(measurementName) != null;
    }

    private void RemoveMeasurement(String measurementName) {
        if (DoesMeasurementExist(measurementName)) {
            TimeMeasurement measurement = _functionalAreas.get(measurementName);
            if (measurement != null) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    _functionalAreas.remove(measurementName);
                }
            }
        }
    }

}
