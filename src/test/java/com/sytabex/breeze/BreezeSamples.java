package com.sytabex.breeze;

/** Feeds a MERTest samples as the Breeze gives them while testing. */
public class BreezeSamples {

    public static void temperature(MERTest test, double fahrenheit) {
        test.addTemperatureData(fahrenheit, MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting);
    }

    /** The BAC of a breath whose sensor 1 went from vbegin to vend. */
    public static double bacFor(MERTest test, double vbegin, double vend) {
        // Clearing first makes the BAC depend only on these two sensor 1 samples.
        test._sensor1SampleData.clear();
        test.addSensor1Data(vbegin, MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting);
        test.addSensor1Data(vend, MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting);
        return test.calculatedBAC();
    }
}
