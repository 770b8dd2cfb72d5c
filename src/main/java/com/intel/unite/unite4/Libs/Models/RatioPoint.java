/*
 * Immutable pair of floats that ScreenSharingAnnotation scales by canvas width and height, with a
 * four-decimal text form that parse reads back.
 */
package com.intel.unite.unite4.Libs.Models;

public class RatioPoint {
    public final float x;
    public final float y;

    public RatioPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public RatioPoint(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    @Override
    public String toString()  {
        // Locale.ROOT keeps '.' as the decimal mark, so "0.5000,0.2500" splits cleanly on the
        // comma in parse.
        return String.format(java.util.Locale.ROOT, "%.4f", x) + "," + String.format(java.util.Locale.ROOT, "%.4f", y);
    }

    public static RatioPoint parse(String input) {
        String[] bits = input.split(",");
        return new RatioPoint(Float.parseFloat(bits[0]), Float.parseFloat(bits[1]));
    }
}
