/*
 * Parses a layout-style dimension in three steps. It peels trailing letters off as the unit and
 * parses the rest as a float, then hands both to TypedValue.applyDimension with the given metrics.
 */
package com.sytabex.breathometerapp.shapes;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Turns a dimension written as in a layout ("34sp", "60dp", "10px") into pixels.
 */
public class DimensionConverter {

    public static int stringToDimensionPixelSize(String dimension, DisplayMetrics metrics) {
        String value = dimension.trim();
        int split = value.length();
        // Scans back from the end while characters are letters, so for "34sp" split stops at 2.
        while (split > 0 && Character.isLetter(value.charAt(split - 1))) {
            split--;
        }
        // An empty or malformed number part, as in "sp" alone, throws NumberFormatException.
        float number = Float.parseFloat(value.substring(0, split));
        String unit = value.substring(split);
        int type;
        if (unit.equals("sp")) {
            type = TypedValue.COMPLEX_UNIT_SP;
        } else if (unit.equals("dp") || unit.equals("dip")) {
            type = TypedValue.COMPLEX_UNIT_DIP;
        } else if (unit.equals("pt")) {
            type = TypedValue.COMPLEX_UNIT_PT;
        } else if (unit.equals("in")) {
            type = TypedValue.COMPLEX_UNIT_IN;
        } else if (unit.equals("mm")) {
            type = TypedValue.COMPLEX_UNIT_MM;
        } else if (unit.equals("px")) {
            type = TypedValue.COMPLEX_UNIT_PX;
        } else {
            // An empty unit, as in "12", also ends here.
            throw new NumberFormatException("Unknown dimension unit: " + dimension);
        }
        // The result is truncated rather than rounded, so 10.7 becomes 10.
        return (int) TypedValue.applyDimension(type, number, metrics);
    }
}
