/*
 * Static helpers for sensor values: rlrs forms the ratio v/(232 - v), and slopedBAC interpolates
 * BAC on a log-log line through two calibration values anchored at 0.02 and 0.08. The other
 * helpers scale or reverse a value.
 */
package com.sytabex.breathometerapp.apis.original;

public class OriginalMathFunctions {
    final static double staticCalibOne = 0.02;
    final static double staticCalibTwo = 0.08;

    /**
     * For example, 50 gives 50/182 ≈ 0.275, and 232 divides by zero.
     */
    public static double rlrs(double v) {
        return v / (232 - v);
    }

    public static double rlrsSlope(double calib1, double calib2) {
        return Math.abs((Math.log10(staticCalibTwo) - Math.log10(staticCalibOne)) /
                (Math.log10(rlrs(calib2)) - Math.log10(rlrs(calib1))));
    }

    public static double slopedBAC(double calib1, double calib2, double v_test) {
        double vtest_rlrs, v1_rlrs, part1, part2, slopeInt, rlrs_slope;
        vtest_rlrs = rlrs(v_test);
        v1_rlrs = rlrs(calib1);
        rlrs_slope = rlrsSlope(calib1, calib2);
        part1 = (Math.log10(vtest_rlrs) - Math.log10(v1_rlrs));
        part2 = part1 * rlrs_slope;
        slopeInt = part2 + Math.log10(staticCalibOne);

        return Math.pow(10, slopeInt);
    }

    public static double a2v(double voltage) {
        // Multiplies by 1/51, so 255 maps to 5.0.
        return 0.0196078431372549 * voltage;
    }

    public static double bre_reverseAnalog(double value) {
        return 255 - value; }
}
