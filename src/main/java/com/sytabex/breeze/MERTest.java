package com.sytabex.breeze;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * One breath test on the Breeze: the samples taken while testing, when the
 * breath started and ended, and the BAC the calibration gives for it.
 * Observers are notified each time the breath detection changes.
 */
public class MERTest extends Observable {

    public ArrayList<Double> _sensor1SampleData = new ArrayList<Double>();
    public ArrayList<Double> _humiditySampleData = new ArrayList<Double>();
    public ArrayList<Double> _tempSampleData = new ArrayList<Double>();
    public ArrayList<Double> _batterySampleData = new ArrayList<Double>();
    public MERCalibration _calibration;

    public Date timeBreathStarted;
    public Date timeBreathEnded;
    public double vStart;
    public double tempVbegin;
    public double sensor1RecoveryTime;

    private boolean breathDetected = false;

    public static MERTest merTestWithCalibration(MERCalibration calibration) {
        MERTest test = new MERTest();
        test._calibration = calibration;
        return test;
    }

    public boolean getBreathDetected() {
        return breathDetected;
    }

    public void setBreathDetected(boolean detected) {
        // Only a change goes on, so a repeated value keeps the stored times and sends observers
        // nothing.
        if (detected == breathDetected) {
            return;
        }
        breathDetected = detected;
        if (detected) {
            timeBreathStarted = new Date();
        } else {
            timeBreathEnded = new Date();
        }
        // Observable sends nothing unless setChanged comes first. Observers get the new value as a
        // Boolean.
        setChanged();
        notifyObservers(detected);
    }

    /**
     * @return the length of the breath in seconds, 0 without a breath
     */
    public double breathDuration() {
        if (timeBreathStarted == null || timeBreathEnded == null) {
            return 0;
        }
        // The milliseconds are turned into seconds. For example, 2500 ms gives 2.5.
        return MERUtils.getDateDiff(timeBreathEnded, timeBreathStarted, TimeUnit.MILLISECONDS) / 1000.0;
    }

    public void addSensor1Data(double value, MERDeviceOperationParams.MERDeviceStateType state) {
        if (isTesting(state)) {
            // Only samples taken while testing are kept. The first kept sensor 1 sample is stored
            // as vStart.
            if (_sensor1SampleData.isEmpty()) {
                vStart = value;
            }
            _sensor1SampleData.add(value);
        }
    }

    public void addHumidityData(double value, MERDeviceOperationParams.MERDeviceStateType state) {
        if (isTesting(state)) {
            // The first humidity sample kept while testing is stored as tempVbegin.
            if (_humiditySampleData.isEmpty()) {
                tempVbegin = value;
            }
            _humiditySampleData.add(value);
        }
    }

    public void addTemperatureData(double value, MERDeviceOperationParams.MERDeviceStateType state) {
        if (isTesting(state)) {
            _tempSampleData.add(value);
        }
    }

    public void addBatteryData(double value, MERDeviceOperationParams.MERDeviceStateType state) {
        if (isTesting(state)) {
            _batterySampleData.add(value);
        }
    }

    private boolean isTesting(MERDeviceOperationParams.MERDeviceStateType state) {
        return state == MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting;
    }

    /**
     * @return true when the temperature rose by the breath-detection threshold
     * over the last breath-detection period
     */
    public boolean hasTemperatureSignificantlyChanged() {
        return temperatureChangeOverPeriod() >= MERDeviceOperationParams.kFBreathDetectDefaultThresh;
    }

    /**
     * @return true when the temperature fell by the breath-detection threshold
     * over the last breath-detection period: the breath has passed its peak
     */
    public boolean hasTemperatureInflectionOccured() {
        return temperatureChangeOverPeriod() <= -MERDeviceOperationParams.kFBreathDetectDefaultThresh;
    }

    private double temperatureChangeOverPeriod() {
        int count = _tempSampleData.size();
        int period = MERDeviceOperationParams.kMERDeviceTemperatureBreathDetectionPeriod;
        // With no more than period samples there is no earlier sample to compare against. The
        // change is then 0, and neither temperature check is true.
        if (count <= period) {
            return 0;
        }
        // Compares the newest sample with the one exactly period samples before it.
        return _tempSampleData.get(count - 1) - _tempSampleData.get(count - 1 - period);
    }

    public int firstSensor1Value() {
        // intValue drops the fraction. With no samples this gives 0, and so does lastSensor1Value.
        return _sensor1SampleData.isEmpty() ? 0 : _sensor1SampleData.get(0).intValue();
    }

    public int lastSensor1Value() {
        return _sensor1SampleData.isEmpty() ? 0 : _sensor1SampleData.get(_sensor1SampleData.size() - 1).intValue();
    }

    /**
     * @return the BAC (a fraction, such as 0.08) that the calibration plane gives
     * at the first and last sensor 1 values; 0 without a complete calibration
     */
    public double calculatedBAC() {
        if (_calibration == null) {
            return 0;
        }
        // Null means the calibration is not complete. Otherwise four Doubles are read from it, in
        // the order a, b, c, d.
        ArrayList plane = _calibration.calibrationPlaneParameters();
        if (plane == null) {
            return 0;
        }
        double a = (Double) plane.get(0);
        double b = (Double) plane.get(1);
        double c = (Double) plane.get(2);
        double d = (Double) plane.get(3);
        // Solves the plane a·x + b·y + c·z + d = 0 for z. Here x is the first sensor 1 value and y
        // is the last. For example, a z of 70 gives 0.07. A c of 0 gives an infinite or NaN
        // result.
        double bacThousandths = -(a * firstSensor1Value() + b * lastSensor1Value() + d) / c;
        return bacThousandths / 1000.0;
    }
}
