package com.sytabex.breeze;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers of the Breeze library.
 */
public class MERUtils {

    /**
     * Cancels a timer, if there is one.
     */
    public static void invalidate(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * @return first minus second, in the given unit
     */
    public static long getDateDiff(Date first, Date second, TimeUnit timeUnit) {
        return timeUnit.convert(first.getTime() - second.getTime(), TimeUnit.MILLISECONDS);
    }

    public static double fahrenheitFromCelsius(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }
}
