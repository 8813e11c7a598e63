/*
 * Wraps the BreathoComLib device library as a single shared instance that turns its listener
 * callbacks into local broadcasts and BAC readings. After the library reports it is initialized, a
 * chain of callbacks runs in turn: it reads the calibration points, configures LED 1, reads the
 * serial number and then the battery voltage. currentRequestState advances at each step, and the
 * battery reply is what marks the device ready. A test calls warmupWithBlock, which switches the
 * sensor on and clears the aggregator; sensor voltages then arrive through the listener and are
 * aggregated until the warmup delay posts the caller's block. processBACResultWithBlock then turns
 * the aggregated peak into a BAC, classifies it, and sets the use state that picks the next warmup
 * length.
 */
package com.sytabex.breathometerapp.apis.original;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syntek.BreathoComLib.BreathoComLib;

import java.util.ArrayList;

/**
 * Registers itself as comLib's listener, and all delayed work runs on the Handler created in the
 * constructor, so the first sharedClient call must come from a thread with a Looper.
 */
public class OriginalDeviceController implements BreathoComLib.BreathoComLibListener {
    private final static String LOG_TAG = "SYTABEX";

    // Notifications
    public static String SYTABEX_DID_CONNECT_NOTIFICATION = "SytabexDidConnect";
    public static String SYTABEX_DID_DISCONNECT_NOTIFICATION = "SytabexDidDisconnect";
    public static String SYTABEX_DID_CALIBRATE = "SytabexCalibrate";
    public static String SYTABEX_IS_READY = "SytabexIsReady";
    public static String SYTABEX_BATTERY_VOLTAGE = "SytabexBatteryVoltage";
    public static String SYTABEX_SERIAL_NUMBER = "SytabexSerialNumber";
    public static String SYTABEX_DID_ERROR = "SytabexError";

    /**
     * Classification made by resultForLastPoll; the Hyper variants mark a false positive after two
     * already counted, and a BAC above 0.2.
     */
    public enum DevicePollResult {
        Negative,
        Positive,
        FalsePositive,
        HyperFalsePositive,
        HyperPositive,
    };

    /**
     * Chooses the warmup length in getWarmupDuration: 40 s after plug-in or a false positive, 30 s
     * after any other result.
     */
    enum DeviceUseState {
        PlugInUse,
        SuccessRetestUse,
        FalsePositiveRetestUse,
    };

    /**
     * Step of the startup request chain; each reply callback advances it and sends the next
     * request only when the state matches, so an ACK or serial reply outside the chain sends
     * nothing new.
     */
    enum DeviceRequestState {
        DeviceRequestConfigureLed1 ,
        DeviceRequestSerialNumber,
        DeviceRequestBatteryLevel,
        DeviceRequestNone,
    }

    /*
     * Private Data
     */
    private double batteryVoltage;
    private boolean isConnected = false;
    private boolean isReady = false;
    private Context context;
    private BreathoComLib comLib;
    private Handler handler;
    private DeviceUseState useState;
    DeviceRequestState currentRequestState;
    /**
     * Stored as 255 minus the values the library reports; calculateBAC subtracts from 255 again,
     * so points 1 and 4 reach the formula as reported. Points 2 and 3 are only exposed through
     * getCalibrationPoints.
     */
    private double calibrationPoint1;
    private double calibrationPoint2;
    private double calibrationPoint3;
    private double calibrationPoint4;
    /**
     * An fpIndex at or below this marks a flat reading, which resultForLastPoll uses to separate
     * false positives from real ones.
     */
    public static double FalsePositiveFPIndexThreshold = 0.33;
    private SensorMeasurementAggregator sensorMeasurementAggregator;
    /**
     * Block of the pending warmup; nulled by cancelWarmupBlock so a delayed task that still fires
     * posts nothing.
     */
    private Runnable warmupBlock = null;
    /**
     * Ring-stream volume saved on connect and restored on disconnect.
     */
    int initialVolume;
    AudioManager audioManager;

    /**
     * Samples since the last clear, counted by the aggregator.
     */
    int measurementCount = 0;
    /**
     * False positives in a row; reset by any other result and by connect or disconnect.
     */
    public int numFalsePositives = 0;

    // Singleton
    private static OriginalDeviceController instance;
    /**
     * Starts in PlugInUse, so the first warmup lasts 40 s.
     */
    private OriginalDeviceController(Context _contex) {
        this.context = _contex;
        currentRequestState = DeviceRequestState.DeviceRequestNone;
        sensorMeasurementAggregator = new SensorMeasurementAggregator();
        comLib = new BreathoComLib(this.context);
        comLib.setPackageName("com.sytabex.breathometerapp");
        comLib.setBreathoComLibListener(this);
        audioManager = (AudioManager)_contex.getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();
        setUseState(DeviceUseState.PlugInUse);
    }


    /**
     * Runs the calculateBAC formula on fixed values, except that 140 goes into rlrs as given
     * rather than as 255 minus it. Points 205 and 130 become 50 and 125, and rlrs maps these to
     * about 0.275 and 1.168. The slope is then log10(4)/0.629 ≈ 0.958, and rlrs(140) ≈ 1.522 gives
     * 10^(-1.699 + 0.743 × 0.958) ≈ 0.103.
     */
    public static double testCalculation(){

        double calibrationPoint_1 = 205;
        double calibrationPoint_4 = 130;

        double testVoltage = 140;

        double StaticCalib1 = 0.02;
        double StaticCalib4 = 0.08;

       double test = OriginalMathFunctions.rlrs(testVoltage);


        double staticLog1 = Math.log10(StaticCalib1);
        double staticLog4 = Math.log10(StaticCalib4);

        //cal_1_TESTBAC
        double calib1_adj = 255 - calibrationPoint_1;
        double rlrs_calib1 = OriginalMathFunctions.rlrs(calib1_adj);
        //cal_4_TESTBAC
        double calib4_adj = 255 - calibrationPoint_4;
        double rlrs_calib4 = OriginalMathFunctions.rlrs(calib4_adj);




        double rlrsSlope = (staticLog4 - staticLog1) / (Math.log10(rlrs_calib4) - Math.log10(rlrs_calib1));

        double bt = Math.log10(OriginalMathFunctions.rlrs(testVoltage));
        double b1 = Math.log10(OriginalMathFunctions.rlrs(calib1_adj));

        double slopeInt = (bt - b1);
        double part2 = (slopeInt) * (rlrsSlope);
        double part3 = (part2 + staticLog1);

        double finalBAC = Math.pow(10, part3);

        return finalBAC;

    };

    /**
     * Log-log interpolation: each value becomes 255 minus it, then rlrs, then log10, and the line
     * through (point 1, 0.02) and (point 4, 0.08) is evaluated at the test value. A test equal to
     * point 1 thus gives 0.02, and one equal to point 4 gives 0.08. A value of 23 makes rlrs
     * divide by zero, and one below 23 makes it negative, so log10 yields infinity or NaN.
     */
    public static double calculateBAC(double calibrationPoint_1, double calibrationPoint_4, double testVoltage){
        double StaticCalib1 = 0.02;
        double StaticCalib4 = 0.08;

        double adj = 255 - testVoltage;
        double staticLog1 = Math.log10(StaticCalib1);
        double staticLog4 = Math.log10(StaticCalib4);

        double calib1_adj = 255 - calibrationPoint_1;
        double calib4_adj = 255 - calibrationPoint_4;

        double rlrs_calib1 = OriginalMathFunctions.rlrs(calib1_adj);
        double rlrs_calib4 = OriginalMathFunctions.rlrs(calib4_adj);

        double rlrsSlope = (staticLog4 - staticLog1) / (Math.log10(rlrs_calib4) - Math.log10(rlrs_calib1));

        double bt = Math.log10(OriginalMathFunctions.rlrs(adj));
        double b1 = Math.log10(OriginalMathFunctions.rlrs(calib1_adj));

        double slopeInt = (bt - b1);
        double part2 = (slopeInt) * (rlrsSlope);
        double part3 = (part2 + staticLog1);

        double finalBAC = Math.pow(10, part3);

        return finalBAC;
    }

    /**
     * Builds the instance on first call with that caller's Context; later calls return the same
     * object and ignore their argument.
     */
    public static OriginalDeviceController sharedClient(final Context context) {
        if (instance == null) {
            instance = new OriginalDeviceController(context);
        }
        return instance;
    }

    /*
     * Getters
     */
    public boolean isConnected() {
        return isConnected;
    }
    public boolean isReady() { return isReady; }
    public void setFlashingLedTimeout(int ms) { comLib.setLED1FlashInterval(ms);}
    public void startFlashingLED() { comLib.configureLED1(true, true);}
    public void stopFlashingLED() { comLib.configureLED1(true, false);}
    public void setUseState(final DeviceUseState state){ useState = state; }

    public long getWarmupDuration() {
        long val = 0;
        switch (useState) {
            case PlugInUse:     val = 40000; break;
            case FalsePositiveRetestUse: val = 40000; break;
            default: val = 30000;
        };
        return val;
    }

    /*
     *  Device polling
     */
    public void startPolling(){ comLib.startPolling(); }
    /**
     * Stops polling at once and switches the sensor off 250 ms later; calling cancelWarmupBlock
     * within that window also drops the sensor-off, since it clears every handler task.
     */
    public void stopPolling()
    {
        comLib.stopPolling();
       handler.postDelayed(new Runnable() {
           @Override
           public void run() {
               comLib.setSensor(false);
           }
       },250);
    }

    /*
     *  Battery functions
     */
    public double getBatteryVoltage(){
        return batteryVoltage;
    }
    /**
     * Linear map of 65..79 to 0..1, clamped at both ends: for example 72 gives (72 - 65) / 14 =
     * 0.5, and 60 gives 0. Before any battery reply the voltage is 0, so the level is 0.
     */
    public double getBatteryLevel() {
        double minVoltage = 65;
        double maxVoltage = 79;

        return Math.max(0, Math.min(1, (batteryVoltage - minVoltage) / (maxVoltage - minVoltage)));
    }

    public double getBatteryPercentage() {
        return 100 * getBatteryLevel();
    }

    /*
     * Get Firmware
     */
    public int getFirmware(){
        return comLib.getLibVersion();
    }

    /*
     * Get Serial number
     */
    public int getSerialNumber(){
        return comLib.serialNumber;
    }

    /*
     * Getters
     */
    public Double getLastDiscreteSensorVoltage() {
        // Peak of the reversed samples, which is 255 minus the lowest reported voltage; 0.0 before
        // any sample.
        return (sensorMeasurementAggregator == null ? 0.0 :
                sensorMeasurementAggregator.getResult() == null ? 0.0 : sensorMeasurementAggregator.getResult());
    }

    /*
     * Battery voltage
     */
    public void requestBatteryVoltage() {
        // The reply lands in sytabexDidReceiveBatteryVoltage, which rebroadcasts readiness and
        // sets isReady whatever the request state.
        comLib.getBatteryVoltage();
    }
    /*
     * Warm-up
     */
    public void warmupWithBlock(final Runnable completionBlock) {
        // The sensor goes on and old samples are dropped before the timer starts, so only samples
        // from this warmup feed the result.
        comLib.setSensor(true);
        sensorMeasurementAggregator.clearMeasurements();
        warmupBlock = completionBlock;

        long warmupDuration = getWarmupDuration();
        // Delay comes from the use state at call time; the task reads warmupBlock when it fires,
        // so a cancel or a later warmup call changes what gets posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (warmupBlock != null)
                    handler.post(warmupBlock);
            }
        }, warmupDuration);
    }

    public void cancelWarmupBlock() {
        // Removes every pending task on this handler, not only the warmup timer.
        handler.removeCallbacksAndMessages(null);
        warmupBlock = null;
    }

    // A block that is called with result, device poll result and FP index
    public interface BACResultBlock {
        void resultBlock(Double result, DevicePollResult pollResult, Double fpIndex);
    }

    /*
     * Measurements
     */
    public void processBACResultWithBlock(final BACResultBlock completionBlock) {
        // Classification runs before the counter update, so resultForLastPoll sees only earlier
        // false positives; the new use state sets the next warmup length.
        Double result = retrieveMeasurementBAC();
        DevicePollResult pollResult = resultForLastPoll();
        Log.e(LOG_TAG, String.format("numFalsePositives = %d", numFalsePositives));

        Double fpIndex = sensorMeasurementAggregator.getFpIndex();

        if(pollResult == DevicePollResult.FalsePositive || pollResult == DevicePollResult.HyperFalsePositive){
            numFalsePositives++;
            setUseState(DeviceUseState.FalsePositiveRetestUse);
        }
        else{
            numFalsePositives = 0;
            setUseState(DeviceUseState.SuccessRetestUse);
        }
        completionBlock.resultBlock(result, pollResult, fpIndex);
    }

    public Double retrieveMeasurementBAC() {
        Double aggratedResult = sensorMeasurementAggregator.getResult();
        Double result = null;
        if(aggratedResult == null){
            Log.v(LOG_TAG, String.format("NO Aggregated Result"));
            return null;
        }
        else{
            Log.v(LOG_TAG, String.format("Aggregated Result: %f", sensorMeasurementAggregator.getResult()));
            result = calculateBAC(calibrationPoint1, calibrationPoint4, aggratedResult);
            // Rounds to the nearest 0.005: 0.1031 × 200 = 20.62 rounds to 21, giving 0.105.
            result = Math.round(result * 200) / 200.0;
        }

        return result;
    }

    public ArrayList<Double> getCalibrationPoints(){
        ArrayList<Double> calibrationPoints = new ArrayList<Double>();
        calibrationPoints.add(calibrationPoint1);
        calibrationPoints.add(calibrationPoint2);
        calibrationPoints.add(calibrationPoint3);
        calibrationPoints.add(calibrationPoint4);
        return calibrationPoints;
    }


    /*
     * Connection state notifications
     */
    public void onConnectChanged(boolean connected) {
        // Readiness drops on both connect and disconnect and returns only when a battery voltage
        // reply arrives.
        isConnected = connected;
        Intent intent = connected ? new Intent(SYTABEX_DID_CONNECT_NOTIFICATION)
                : new Intent(SYTABEX_DID_DISCONNECT_NOTIFICATION);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

        isReady = false;
    }

    @Override
    public void sytabexDidConnect() {
        // Saves the ring volume before raising it to the maximum, so disconnect can put it back.
        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        // Reset the fp counter
        numFalsePositives = 0;
        // A new plug-in makes the next warmup 40 s.
        useState = DeviceUseState.PlugInUse;
        onConnectChanged(true);
    }

    @Override
    public void sytabexDidDisconnect() {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, initialVolume, 0);
        numFalsePositives = 0;
        onConnectChanged(false);
    }

    @Override
    public void sytabexIsLowBattery() {
        Log.v(LOG_TAG, String.format("onLowBatteryWarning"));
    }

    @Override
    public void sytabexDidReceiveACK() {
        Log.v(LOG_TAG, String.format("onReceivedACK"));
        // Only the ACK for the LED setup sent after calibration moves on to the serial-number
        // request.
        if (currentRequestState == DeviceRequestState.DeviceRequestConfigureLed1) {
            currentRequestState = DeviceRequestState.DeviceRequestSerialNumber;
            comLib.getSerialNumber();
        }
    }

    @Override
    public void sytabexDidReceiveError(String error) {
        Log.e(LOG_TAG, String.format("onReceivedError: %s", error));
        Intent errorIntent = new Intent(SYTABEX_DID_ERROR);
        errorIntent.putExtra("error", error);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(errorIntent);
        if (error.equals("Command in process")) {
        }
    }

    @Override
    public void sytabexIsInitialized() {
        Log.v(LOG_TAG, String.format("sytabexIsInitialized"));
        // Starts the startup chain: calibration, LED, serial number, battery voltage.
        comLib.getCalibrationPoint();
    }

    @Override
    public void sytabexDidReceiveSensorVoltage(double value) {
        Log.v(LOG_TAG, String.format("DidReceiveSensorVoltage %f", value));
        // Each sample is stored as 255 minus the reported value, so the aggregator's maximum
        // matches the lowest reported voltage.
        sensorMeasurementAggregator.addMeasurement(OriginalMathFunctions.bre_reverseAnalog(value));
    }

    @Override
    public void sytabexDidReceiveBatteryVoltage(double value) {
        Log.v(LOG_TAG, String.format("DidReceiveBatteryVoltage %f", value));
        batteryVoltage = value;
        Intent batteryIntent = new Intent(SYTABEX_BATTERY_VOLTAGE);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(batteryIntent);
        Intent readyIntent = new Intent(SYTABEX_IS_READY);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(readyIntent);
        // Sets the LED flash interval to 750 ms on every battery reply, not only during startup.
        setFlashingLedTimeout(750);
        isReady = true;
        if (currentRequestState == DeviceRequestState.DeviceRequestBatteryLevel) {
            currentRequestState = DeviceRequestState.DeviceRequestNone;
        }
    }

    @Override
    public void sytabexDidReceiveLog() {
        Log.v(LOG_TAG, String.format("DidReceiveLog"));
    }

    @Override
    public void sytabexDidWriteCalibrationPoint() {
        Log.v(LOG_TAG, String.format("DidWriteCalibrationPoint"));
    }

    @Override
    public void sytabexDidReceiveCalibrationPoint() {
        Log.v(LOG_TAG, String.format("DidReceiveCalibrationPoint"));
        calibrationPoint1 = 255 - comLib.calibrationPoint1;
        calibrationPoint2 = 255 - comLib.calibrationPoint2;
        calibrationPoint3 = 255 - comLib.calibrationPoint3;
        calibrationPoint4 = 255 - comLib.calibrationPoint4;
        // The ACK for this LED command continues the chain in sytabexDidReceiveACK.
        currentRequestState = DeviceRequestState.DeviceRequestConfigureLed1;
        comLib.configureLED1(true, false);

    }

    @Override
    public void sytabexDidWriteSerialNumber() {
        Log.v(LOG_TAG, String.format("DidWriteSerialNumber"));
    }

    @Override
    public void sytabexDidReceiveSerialNumber() {
        Log.v(LOG_TAG, String.format("DidReceiveSerialNumber"));
        Intent serialNumberIntent = new Intent(SYTABEX_SERIAL_NUMBER);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(serialNumberIntent);
        if (currentRequestState == DeviceRequestState.DeviceRequestSerialNumber) {
            // Last step: the battery reply sets the state back to DeviceRequestNone.
            currentRequestState = DeviceRequestState.DeviceRequestBatteryLevel;
            comLib.getBatteryVoltage();
        }
    }

    /**
     * Cases are checked in order. A flat reading (fpIndex ≤ 0.33) with a BAC of at least 0.02 is a
     * false positive, and Hyper once two are already counted. A BAC below 0.02 when flat, or below
     * 0.01 otherwise, is negative; above 0.2 is hyper-positive; anything else is positive. For
     * example, fpIndex 0.5 with BAC 0.015 matches no earlier case and is Positive, while fpIndex
     * 0.2 with the same BAC is Negative.
     */
    private DevicePollResult resultForLastPoll() {
        double bacResult = retrieveMeasurementBAC();
        DevicePollResult result = null;

        if((sensorMeasurementAggregator.getFpIndex() <= FalsePositiveFPIndexThreshold) && (bacResult >= 0.02)){
            result = numFalsePositives < 2 ? DevicePollResult.FalsePositive : DevicePollResult.HyperFalsePositive;
        }
        else if((bacResult < 0.01 && sensorMeasurementAggregator.getFpIndex() > FalsePositiveFPIndexThreshold) ||
                (bacResult < 0.02 && sensorMeasurementAggregator.getFpIndex() <= FalsePositiveFPIndexThreshold)){
            result =  DevicePollResult.Negative;
        }
        else if(bacResult > 0.2){
            result =  DevicePollResult.HyperPositive;
        }
        else{
            result =  DevicePollResult.Positive;
        }

        return result;
    }

    /**
     * Keeps every sample plus a running min and max; the result is the max and the FP index is the
     * spread relative to it.
     */
    private class SensorMeasurementAggregator {
        private Double minADC;
        private Double maxADC;
        private ArrayList<Double> allMeasurements;

        /**
         * The list is created on the first sample, so getAllMeasurements returns null until then
         * and an empty list after a clear.
         */
        public void addMeasurement(Double peak) {
            if (allMeasurements == null)
                allMeasurements = new ArrayList<Double>();
            allMeasurements.add(peak);
            if (minADC == null)
                minADC = peak;
            else if (minADC > peak)
                minADC = peak;
            if (maxADC == null)
                maxADC = peak;
            else if (maxADC < peak)
                maxADC = peak;
            measurementCount += 1;
        }

        public void clearMeasurements() {
            if(allMeasurements != null)
                allMeasurements.clear();
            minADC = null;
            maxADC = null;
            measurementCount = 0;
        }

        public Double getResult() {
            return maxADC == null ? 0.0 : maxADC;
        }

        /**
         * (max - min) / max: samples 100 and 80 give 0.2, a flat trace; with no samples it is 1,
         * above the threshold.
         */
        public Double getFpIndex() {
            return maxADC == null ? 1 : (maxADC - minADC) / maxADC;
        }

        public ArrayList<Double> getAllMeasurements() { return allMeasurements; }
    }
    public ArrayList<Double> getAllMeasurements(){
        return sensorMeasurementAggregator.getAllMeasurements();
    }
}
