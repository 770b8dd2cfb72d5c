/*
 * Collects finished time measurements per name, keeps their running average and publishes one
 * summary line per name to the log and to a shared table. In KpiAddAverage a measurement joins its
 * name's list, AverageMeasurement averages that list, and TimeMeasurementConverter formats the
 * line, with the table getting the abbreviated form. Both tables are static, so all instances
 * share them.
 */
package com.intel.unite.unite4.Utils.KPIs;

import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class KPIsManager {

    private final String TAG = "KPIs";
    /**
     * Every measurement recorded per name; nothing in this class removes entries, so an average
     * covers all of them.
     */
    private static Hashtable<String, ArrayList<TimeMeasurement>> measurementDict = new Hashtable<>();
    private final ITimeIntervalProvider _timeIntervalProvider = new TimeIntervalManager();
    /**
     * Latest abbreviated summary per name; each new measurement overwrites the entry for its name.
     */
    public static Hashtable<String,String> _currentResultsSummary = new Hashtable<String,String>();

    public final IKPIsProvider _KPIsProvider = new TimeMeasurementManager();

    public void KpiSTART(String functionalArea) {
    }

    public void KpiEND(String functionalArea) {
    }

    private void KpiAddAverage(TimeMeasurement interval){
        if (measurementDict.get(interval.GetName()) == null) {
            measurementDict.put(interval.GetName(), new ArrayList<TimeMeasurement>());
        }
        measurementDict.get(interval.GetName()).add(interval);
        // Recomputed over the whole list each time, e.g. times 1.0, 2.0 and 4.0 give 7/3, reported
        // as 2.33.
        double average = AverageMeasurement(measurementDict.get(interval.GetName()));
        String stringMessage = new TimeMeasurementConverter().ConvertToString(interval, _timeIntervalProvider) + ", Count: " + measurementDict.get(interval.GetName()).size() + ", Average: " + average;
        String stringMessageObf = new TimeMeasurementConverter().ConvertToStringObfuscated(interval, _timeIntervalProvider) + ", Count: " + measurementDict.get(interval.GetName()).size() + ", Average: " + average;

        //API for returning result summary
        _currentResultsSummary.put(interval.GetName(),stringMessageObf);

        Log.d(TAG, stringMessage);
    }

    /**
     * Returns the static table itself, so callers see later updates and can change it.
     */
    public Hashtable<String, String> getCurrentResultsSummary() {
        return _currentResultsSummary;
    }

    private double AverageMeasurement(ArrayList<TimeMeasurement> measurements) {
        int counter = 0;
        double sum = 0;
        for (TimeMeasurement measurement : measurements) {
            counter++;
            sum +=  measurement.GetElapsedTime();
        }
        // An empty list yields 0.0 instead of dividing by zero.
        return counter != 0 ? TimeMeasurementConverter.roundTimeInterval(sum / counter, new TimeIntervalManager()) : 0.0;
    }
}
