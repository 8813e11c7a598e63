/*
 * Turns a breath reading into display text and clamps raw readings by device type. Both formatting
 * methods nudge the value up, then cut it (no rounding) into two hundredths digits, plus a
 * thousandths digit for Breeze. boundTheResults applies each device's floors and caps.
 */
package com.sytabex.breathometerapp.utils;

import android.content.Context;

import com.sytabex.breathometerapp.apis.DeviceController;

import java.math.BigDecimal;

public class FormatResult {

    private static String originalResutlsFormat = "<big>.%02d</big>";
    private static String breezeResutlsFormat = "<big>.%02d</big><small>%d</small>";
    // lifts a value stored just below its last digit (0.01f is 0.0099999998) before the digits are cut
    private static final double BINARY_ROUNDING = 1e-7;

    /**
     * The format comes from the stored device type. For example, 0.085 becomes 0.0850001, so
     * (int)8.50001 gives 8 and (int)(85.0001 % 10) gives 5: the result is ".085" for Breeze and
     * ".08" otherwise.
     */
    public static String displayValue(Context context,double value) {
        String displayValue = "";
        value += BINARY_ROUNDING;
        if (DeviceController.currentDeviceType(context) == DeviceController.DeviceType.Breeze) {
            displayValue =  String.format(".%02d" + "%d", (int)(value * 100), (int)(value * 1000 % 10));
        }
        else {
            displayValue = String.format(".%02d", (int)(value * 100));
        }
        return displayValue;
    }


    public static String displayValueFormatted(double value, String devicetype) {
        String displayValue = "";
        value += BINARY_ROUNDING;
        // The device name is matched here without regard to case, unlike the exact equals checks
        // in boundTheResults.
        if (devicetype.toLowerCase().compareTo(DeviceController.DeviceType.Breeze.toString().toLowerCase()) == 0) {
            displayValue =  String.format(breezeResutlsFormat, (int)(value * 100), (int)(value * 1000 % 10));

        }
        else {
            displayValue = String.format(originalResutlsFormat, (int)(value * 100));
        }
        return displayValue;
    }


    /**
     * Original readings are clamped to 0–0.2, set to 0 below 0.01 and rounded half-up to two
     * decimals, so 0.345 becomes 0.2 and 0.0149 becomes 0.01. Then every type is floored at 0 and
     * capped at 0.25, and Breeze readings below 0.012 become 0.
     */
    public static float boundTheResults(float value, String deviceTypeString) {
        float returnValue = value;
        if(DeviceController.DeviceType.Original.toString().equals(deviceTypeString)) {
            if(value > 0.2) {
                value = .2f;
            }
            else if(value < .01){
                value = 0;
            }

            // Going through Float.toString rounds the short decimal text rather than the float's
            // exact binary value.
            BigDecimal bd = new BigDecimal(Float.toString(value));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            value = bd.floatValue();
        }

        if(value<0) returnValue = 0;
        else if(DeviceController.DeviceType.Breeze.toString().equals(deviceTypeString) && value < .012) returnValue = 0;
        else if(value > .25) returnValue = .25f;
        else returnValue = value;
            return returnValue;
    }
}
