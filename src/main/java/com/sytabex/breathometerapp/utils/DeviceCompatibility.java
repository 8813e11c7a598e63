/*
 * Reports whether the phone's model string exactly matches an entry in the compatible_device_array
 * resource; matching is whole-string and case-sensitive, so unlisted models return false.
 */
package com.sytabex.breathometerapp.utils;

import android.content.Context;
import android.os.Build;

import com.sytabex.breathometerapp.R;

import java.util.Arrays;

public class DeviceCompatibility {


    public static Boolean isDeviceCompatible(Context activityContext) {

        String device_name = Build.MODEL;
        String[] compatibleDevices = activityContext.getResources().getStringArray(R.array.compatible_device_array);
        boolean compatible = Arrays.asList(compatibleDevices).contains(device_name);
        return  compatible;
    }

}
