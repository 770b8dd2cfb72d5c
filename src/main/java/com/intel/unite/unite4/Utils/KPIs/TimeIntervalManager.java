/*
 * Rounds a value to at most two decimal places by formatting it with a US-locale pattern and
 * parsing the text back.
 */
package com.intel.unite.unite4.Utils.KPIs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TimeIntervalManager  implements ITimeIntervalProvider {

    @Override
    public double RoundTimeInterval(double timeInterval) {
        // Locale.US fixes '.' as the separator so parseDouble accepts the text; 1.23456 formats as
        // "1.23", 2.0 as "2".
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.parseDouble(df.format(timeInterval));
    }

}
