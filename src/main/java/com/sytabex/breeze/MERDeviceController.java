package com.sytabex.breeze;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This is a singleton class that manages and keeps track of all things device
 * and test related.
 */
public class MERDeviceController implements MERDeviceInterface, Observer {
    private static final String LOG_TAG = MERDeviceController.class.getSimpleName();

    /**
     * The string used as the key value of the action when
     * this class broadcasts using a local broadcast manager
     */
    public static final String MERDeviceControllerIntentFilter = "MERDeviceControllerIntentFilter";

    /**
     * The string used as the key in the Intent extra when
     * this class sends a broadcast using a local broadcast manager
     */
    public static final String MERDeviceControllerIntentExtra = "MERDeviceControllerIntentExtra";

    private static MERDeviceController instance;

    private Context _applicationContext;
    /**
     * Null before the first scan and after each disconnect until the next scan.
     */
    public MERDevice _device;
    private String _cachedSerialNumber;

    private MERTest _test;

    private Date _recoveryStartDate;

    private Date _sensor1StartOfRecovery;

    private Timer _ncTimeoutTimer;

    public final String libraryVersion = MERDeviceOperationParams.MER_LIBRARY_VERSION;

    public final int noBlowTimeoutDuration = MERDeviceOperationParams.kMERDeviceNoBlowTimeoutDuration_Default;

    public double sensor1RecoveryThreshold = MERDeviceOperationParams.kMERDeviceSensor1RecoveryThreshold;

    /**
     * This determines whether the MER Controller class will try the bluetooth
     * to be enabled again. Set this to YES if you try to connect to a device
     * and the central bluetooth is not on.
     */
    private boolean _shouldRetryConnection;

    /**
     * YES if disconnected from the app going to the background. This is used in conjunction with
     * shouldReconnectOnAppBringToForeground to determine if a reconnect should happen.
     */
    private boolean didDisconnectFromAppSuspension;

    /**
     * If this is set to YES, the device will reconnect on app being brought back to foreground.
     */
    public boolean shouldReconnectOnAppBringToForeground;

    private Timer _noBlowTimeoutTimer;

    private Timer _blowTimer;

    private float autoBreathDetectThreshold;

    private BroadcastReceiver appGoingBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a connected device is disconnected. The reconnect flags are set only when
            // shouldReconnectOnAppBringToForeground is true.
            if (_device != null && ((_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting))
                    || (_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedNotTesting))
                    || (_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedRecovery)))) {
                _device.disconnect();
                if (shouldReconnectOnAppBringToForeground) {
                    didDisconnectFromAppSuspension = true;
                    // Cleared so a later Bluetooth STATE_ON does not start a second scan alongside
                    // the foreground rescan.
                    _shouldRetryConnection = false;
                }
            }
        }
    };

    private BroadcastReceiver appGoingForegroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rescans after a suspension disconnect once the device is not advertising, or
            // whenever the device is not connected, whatever the suspension flag.
            if (_device != null && ((didDisconnectFromAppSuspension && _device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotAdvertising))
                    || (_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotConnected)))) {
                scanForBLEDevicesWithSerialNumber(_cachedSerialNumber);
                didDisconnectFromAppSuspension = false;
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state falls to Integer.MIN_VALUE and is ignored by the default branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Turn Bluetooth back on whenever it goes off
                        setBluetoothEnabled(true);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // The retry runs at most once per request; the flag is cleared after the
                        // scan starts.
                        if (_shouldRetryConnection) {
                            scanForBLEDevicesWithSerialNumber(_cachedSerialNumber);
                            _shouldRetryConnection = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * @return true if the system supports BLE, false otherwise
     */
    public boolean deviceSupportBLE() {
        return _applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @return whether the phone's bluetooth is enabled or not
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) _applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return (manager.getAdapter() != null && manager.getAdapter().isEnabled());
    }

    /**
     * Will set the bluetooth to be enabled or disabled to the desired
     * state, if it is not already in such a state.
     *
     * @param enabled True to enable, false to disable.
     * @return The success of the enable/disable action
     */
    public static boolean setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean res;
        boolean isEnabled = btAdapter.isEnabled();
        // Returns true without acting when Bluetooth is already in the wanted state; otherwise
        // returns whether the enable or disable request was accepted.
        if (enabled && !isEnabled) {
            res = btAdapter.enable();
        } else if (!enabled && isEnabled) {
            res = btAdapter.disable();
        } else {
            res = true;
        }
        return res;
    }

    private MERDeviceController(Context context) {
        this._applicationContext = context;
        // Both app lifecycle notifications come through the local broadcast manager, while
        // Bluetooth state changes below come through the system.
        LocalBroadcastManager.getInstance(this._applicationContext).registerReceiver(appGoingBackgroundReceiver, new IntentFilter(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_BACKGROUND));
        LocalBroadcastManager.getInstance(this._applicationContext).registerReceiver(appGoingForegroundReceiver, new IntentFilter(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_FOREGROUND));

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        _applicationContext.registerReceiver(mReceiver, filter);
    }

    /**
     * To use is as a singleton, call this function each time you need it with the
     * same application context param
     *
     * @param applicationContext, the context in which the application manager is run in
     * @return the currently used instance of the class
     */
    public static MERDeviceController getInstance(Context applicationContext) {
        // Only the context of the first call is kept; later contexts are ignored.
        if (instance == null) {
            instance = new MERDeviceController(applicationContext);
        }
        return instance;
    }

    /**
     * To use is as a singleton, call this function each time you need it with the
     * same application context param
     *
     * @return the currently used instance of the class
     */

    public static MERDeviceController getInstance() {
        // Returns null until the one-argument getInstance has been called.
        return instance;
    }

    /**
     * This should start the process of finding the device.
     * <p/>
     * The return of this should start a new non-connected Device to be created
     * as well as a scanner which is called automatically when the central
     * manager is powered on.
     *
     * @param serialNumber For those who know what they are connecting to and
     *                     want to find it. If this serialNumber is null, the
     *                     scanner will be set to find the closest BLE device.
     */

    public void scanForBLEDevicesWithSerialNumber(String serialNumber) {
        _cachedSerialNumber = serialNumber;
        // A new device is built only when there is none or it is not connected or not advertising.
        // Otherwise the call only updates the cached serial number, which the foreground and
        // Bluetooth-on handlers later scan with.
        if (_device == null || _device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotConnected) || _device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotAdvertising)) {
            // Cancels a pending sleep of a previously lost device so a fresh scan is not followed
            // by that device being forced to sleep.
            if (_ncTimeoutTimer != null) {
                _ncTimeoutTimer.cancel();
                _ncTimeoutTimer.purge();
            }
            _device = MERDevice.merDeviceForSerialNumber(serialNumber, _applicationContext);
            // The handler is set before scanning so every callback of the new device reaches this
            // controller.
            _device.handler = this;
            // A null serial number scans for the closest device instead of a specific one.
            if (serialNumber == null) {
                _device.scanForClosestDeviceWhenReady();
            } else {
                _device.scanForBLEDeviceWhenReady();
            }
        }
    }

    /***
     * This is used to verify that the last test (regardless of whether it was
     * valid or not) gathered the correct data. If you are displaying the
     * results to a user please also make sure that the test is valid first.
     *
     * @return the most recent testing data in the session or null if none has
     * been recorded yet
     */
    public MERTest getLastTest() {
        return _test;
    }

    /**
     * This function is the primary trigger for updating the UI in response to different
     * device events/states
     */
    @Override
    public void dataReceivedForSensorType(final double data, MERDeviceBLEProfile.MERDeviceSensorType type) {
        // Samples are recorded only while testing or recovering, when _test has been set by
        // didStartTesting. The data broadcast below is sent in every state.
        if (_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedRecovery) || _device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting)) {
            switch (type) {
                case MERDeviceSensor1:
                    // The sample is stored before the breath and recovery checks so they see the
                    // latest value.
                    _test.addSensor1Data(data, _device.currentState());
                    checkForBreath();
                    checkForRecovery(data);
                    break;
                case MERDeviceBattery:
                    _test.addBatteryData(data, _device.currentState());
                    break;
                case MERDeviceHumidity:
                    _test.addHumidityData(data, _device.currentState());
                    break;
                case MERDeviceTemperature:
                    _test.addTemperatureData(data, _device.currentState());
                    break;
            }
        }

        sendBroadcast(MERDeviceControllerIntents.kMERDeviceDataReceived, type, data);
    }

    private void sendBroadcast(MERDeviceControllerIntents notification, MERDeviceBLEProfile.MERDeviceSensorType type, double data) {
        final Intent intent = new Intent(MERDeviceControllerIntentFilter);
        intent.putExtra(MERDeviceControllerIntentExtra, notification.value);
        intent.putExtra(MERDeviceBLEProfile.kMERDeviceNotificationDataKey, data);
        intent.putExtra(MERDeviceBLEProfile.kMERDeviceNotificationSensorTypeKey, type.value);
        LocalBroadcastManager.getInstance(_applicationContext).sendBroadcast(intent);
    }

    private void sendBroadcast(MERDeviceControllerIntents notification) {
        final Intent intent = new Intent(MERDeviceControllerIntentFilter);
        intent.putExtra(MERDeviceControllerIntentExtra, notification.value);
        LocalBroadcastManager.getInstance(_applicationContext).sendBroadcast(intent);
    }

    /**
     * Checks for recovery of sensor 1, which must recover before this class
     * will call didFinishRecovery.
     *
     * @param lastValue
     */
    private void checkForRecovery(double lastValue) {
        if (_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedRecovery)) {
            // Recovery ends once sensor 1 reads at or below the threshold.
            if (lastValue <= sensor1RecoveryThreshold) {
                _device.finishRecovery();
            }
        }
    }

    /**
     * Immediately forces the system to finish the recovery state if in the
     * recovery state and will run one last compute of recovery values
     */

    public void forceRecovery() {
        if (_device != null) {
            _device.stopTest();

            // Passing the threshold itself always satisfies the inclusive comparison, so recovery
            // finishes whenever the device is still in the recovery state after stopTest.
            checkForRecovery(sensor1RecoveryThreshold);
        }
    }


    /**
     * Listeners receive only the int value in the broadcast extra, so changing a number changes
     * what existing listeners see.
     */
    public enum MERDeviceControllerIntents {

        kMERDeviceNotAdvertising(0),

        kMERDiscoveredConnectabledDevice(1),

        kMERDeviceConnected(2),

        kMERDeviceInfoReady(3),

        kMERDeviceDisconnected(4),

        kMERDeviceDidReceiveDisconnectWhileNotFinishedConnecting(5),

        kMERDeviceTestingStarted(6),

        kMERDevicePumpDelayTooLong(7),

        kMERDeviceTestingEnded(8),

        kMERDeviceTestingBreathTimedOut(9),

        kMERDeviceInRecovery(10),

        kMERDeviceRecovered(11),

        kMERDeviceDataReceived(12),

        kMERDeviceBreathStartDetected(13),

        kMERDeviceBreathStopDetected(14),

        kMERDeviceButtonShortPress(15),

        kMERDeviceButtonLongPress(16),

        kMERDeviceLogging(17);

        public int value;


        MERDeviceControllerIntents(int type) {
            this.value = type;
        }
    }


    /**
     * Helper function to reset the Timer for the not connected timeout
     * interval. Deletes the old timer.
     */
    private void resetNCTimeoutTimer() {
        // Only cancels the timer; a new one is created by didDisconnect.
        MERUtils.invalidate(_ncTimeoutTimer);
    }

    @Override
    public void didStopAdvertising() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceNotAdvertising);
        resetNCTimeoutTimer();
    }

    @Override
    public void didDisconnect() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceDisconnected);
        resetNCTimeoutTimer();

        // the timeout puts the device that was lost to sleep, unless a new scan or connection cancels it
        final MERDevice disconnectedDevice = _device;
        _device = null;

        // The lost device is held in a final local because _device is cleared just above. The
        // timer is cancelled by resetNCTimeoutTimer (on connect or stop advertising) and by a new
        // scan. Otherwise it puts that device to sleep after kMERDeviceNotConnectedTimeoutDuration
        // seconds, converted here to milliseconds.
        _ncTimeoutTimer = new Timer();
        _ncTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (disconnectedDevice != null) {
                    disconnectedDevice.forceSleep();
                }
            }
        }, MERDeviceOperationParams.kMERDeviceNotConnectedTimeoutDuration * 1000);
    }

    /**
     * This will demand that the system stop trying to connect and instead
     * move to sleep
     */
    public void forceToSleep() {
        if (_device != null) {
            this._device.forceSleep();
        }
    }

    @Override
    public void didReceiveDisconnectWhileNotFinishedConnecting() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceDidReceiveDisconnectWhileNotFinishedConnecting);
    }

    @Override
    public void shouldRetryConnection() {
        // The flag must be set before Bluetooth is turned off, or the STATE_ON handler will not
        // rescan.
        _shouldRetryConnection = true;

        // Turn Bluetooth off; mReceiver turns it back on and then retries the scan
        MERDeviceController.setBluetoothEnabled(false);
    }

    @Override
    public void didDiscoverConnectableDevice() {
        sendBroadcast(MERDeviceControllerIntents.kMERDiscoveredConnectabledDevice);
    }

    @Override
    public void didConnect() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceConnected);
        // Cancels any pending sleep of a previously lost device once a connection is made.
        _device.wakeup();
        _device.connect();
        resetNCTimeoutTimer();
    }

    @Override
    public void didStartTesting() {
        // Stops listening to the previous test before it is replaced, so its notifications no
        // longer reach update().
        removeSelfFromTestObservers();
        _test = MERTest.merTestWithCalibration(_device.calibration);
        _recoveryStartDate = null;
        // update() runs on each notification from this test and reacts to its breath flag.
        _test.addObserver(this);
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceTestingStarted);
    }

    private void removeSelfFromTestObservers() {
        if (_test != null) _test.deleteObserver(this);
    }

    @Override
    public void didExitConnectedAndTestingState() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceTestingEnded);
        // The no-blow timeout is cancelled whenever testing ends, whatever ended it.
        MERUtils.invalidate(_noBlowTimeoutTimer);
    }

    @Override
    public void didStartRecovery() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceInRecovery);

        // Start of recovery; didFinishRecovery computes the recovery time only when this was set.
        _sensor1StartOfRecovery = new Date();
    }

    @Override
    public void didFinishRecovery() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceRecovered);

        if (_sensor1StartOfRecovery != null) {
            // The difference is taken in milliseconds and stored in seconds, e.g. 2500 ms gives a
            // recovery time of 2.5.
            _test.sensor1RecoveryTime = MERUtils.getDateDiff(new Date(), _sensor1StartOfRecovery, TimeUnit.MILLISECONDS) / 1000.0;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // On breath start, the no-blow timeout is dropped and the test is ended after
        // kMERDeviceBlowDuration seconds. A breath stop ends it at once.
        if (_test.getBreathDetected()) {
            // Breath started: restart the blow timer that ends the test
            MERUtils.invalidate(_noBlowTimeoutTimer);
            MERUtils.invalidate(_blowTimer);

            _blowTimer = new Timer();
            // The task runs on the Timer thread, so stopTest is called off the main thread.
            _blowTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopTest();
                }
            }, (long) (MERDeviceOperationParams.kMERDeviceBlowDuration * 1000));
            sendBroadcast(MERDeviceControllerIntents.kMERDeviceBreathStartDetected);
        } else {
            sendBroadcast(MERDeviceControllerIntents.kMERDeviceBreathStopDetected);
            stopTest();
        }
    }

    @Override
    public void didFinishGatheringDeviceInfo() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceInfoReady);
    }

    /**
     * This will trigger when a short button press occurred
     */
    public void didReceiveShortButtonPressEvent() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceButtonShortPress);
    }

    /**
     * This will trigger when a long button press occurred
     */
    public void didReceiveLongButtonPressEvent() {
        sendBroadcast(MERDeviceControllerIntents.kMERDeviceButtonLongPress);
    }

    /**
     * Trigger the testing operations on the board.
     */
    public void startTest() {
        if (_device != null
                && _device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedNotTesting)) {
            _device.startTest();

            // The no-blow timer is started only when a test was actually started from the
            // ConnectedNotTesting state.
            _noBlowTimeoutTimer = new Timer();
            _noBlowTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    noBlowTimedOut();
                }
            }, MERDeviceOperationParams.kMERDeviceNoBlowTimeoutDuration_Default * 1000);
        }
    }

    /**
     * Interrupts the Breath. Typically used if the user is actively blowing
     * into the breathalyzer. This will force the sytabex to stop the
     * blow and mark the breath as stopped.
     */
    public void stopTest() {
        if (_device != null) {
            // Both timers are cancelled first so neither fires noBlowTimedOut or stopTest again
            // after the test is stopped.
            MERUtils.invalidate(_noBlowTimeoutTimer);
            MERUtils.invalidate(_blowTimer);
            // The breath is marked stopped before the device is told to stop.
            if (_test != null && _test.getBreathDetected()) {
                _test.setBreathDetected(false);
            }
            _device.stopTest();
        }
    }

    /**
     * The most recent valid test results will be removed/invalidated. The test
     * that is removed will be the one that is currently associated with the
     * device controller. After calling this method, calling getLastTest will
     * return null. Used to reset the state to the beginning.
     */
    public void resetTest() {
        removeSelfFromTestObservers();
        // After this, getLastTest returns null until the next test starts.
        _test = null;
    }

    /**
     * Checks to make sure that Sensor 1 is not in the recovery state. You
     * should only be starting a test a when the device is not in the recovery
     * state and its possible to start a new test.
     *
     * @return
     */
    public boolean isAbleToStartTest() {
        // No device means no test can start.
        if (_device == null) return false;
        return (_device.isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedNotTesting));
    }

    /**
     * Detects the start and the end of a breath from the temperature data
     */
    private void checkForBreath() {
        // Breath start is detected only once per test (timeBreathStarted still null), and breath
        // end only once (timeBreathEnded still null).
        if ((_test.getBreathDetected() == false)) {
            if ((_test.timeBreathStarted == null)
                    && _test.hasTemperatureSignificantlyChanged()) {
                _test.setBreathDetected(true);
            }
        } else if ((_test.timeBreathEnded == null) && _test.hasTemperatureInflectionOccured()) {
            _test.setBreathDetected(false);
        }
    }

    /**
     * This is not meant to be called by you. This function will be triggered when
     * the no blow timeout occurs.
     */
    public void noBlowTimedOut() {
        // Runs on the Timer thread; does nothing if the device was cleared by a disconnect in the
        // meantime.
        if (this._device != null) {
            this._device.noBlowTimeout();
            sendBroadcast(MERDeviceControllerIntents.kMERDeviceTestingBreathTimedOut);
        }
    }

    public void disconnect() {
        if (this._device != null) {
            this._device.disconnect();
        }
    }

    /**
     * Requires a current test; call only while getLastTest returns non-null.
     */
    public int lastVbegin() {
        return _test.firstSensor1Value();
    }

    public int lastVend() {
        return _test.lastSensor1Value();
    }
}
