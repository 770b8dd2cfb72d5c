/*
 * Formats a measurement as one line of text, with elapsed seconds rounded by the supplied
 * ITimeIntervalProvider. There is a full form and an abbreviated form that keeps only the name's
 * uppercase letters and drops the unit.
 */
package com.intel.unite.unite4.Utils.KPIs;

public class TimeMeasurementConverter {
    public String ConvertToString(TimeMeasurement measurement, ITimeIntervalProvider timeIntervalProvider) {
        double time = roundTimeInterval(measurement.GetElapsedTime(),timeIntervalProvider);
        return "Named: " + measurement.GetName() + ", Status: " + measurement.GetStatus() + ", Result: " + time + " seconds";
    }

    public String ConvertToStringObfuscated(TimeMeasurement measurement, ITimeIntervalProvider timeIntervalProvider) {
        double time = roundTimeInterval(measurement.GetElapsedTime(),timeIntervalProvider);
        return "Name: " + GetUpperCaseFromString(measurement.GetName()) + ", Status: " + measurement.GetStatus() + ", Result: " + time + " ";
    }

    /**
     * Keeps uppercase characters only, so ConnectToHUB becomes CTHUB and a name without capitals
     * becomes empty.
     */
    private String GetUpperCaseFromString( String measurementName) {
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<measurementName.length();i++){
            builder.append(Character.isUpperCase(measurementName.charAt(i))
                    ?"" + measurementName.charAt(i):"");
        }
        return builder.toString();
    }

    /**
     * The parameter is a boxed Double, so a null argument fails when unboxed for the provider.
     */
    public static double roundTimeInterval(Double measurement, ITimeIntervalProvider timeInterval){
        return timeInterval.RoundTimeInterval(measurement);
    }

}
