/*
 * Finds, connects to and tracks one Bluetooth LE sensor device, and passes its events to a
 * consumer-supplied handler. A scan starts either from a delayed task when the device enters the
 * not-advertising state, or from the Bluetooth-state receiver once the adapter turns on. The scan
 * callback filters peripherals by name, then either connects to the first match or gathers matches
 * for a proximity window and picks the strongest RSSI. Connecting stops the scan, drives the state
 * context, and binds BluetoothLeService, whose callbacks fill the public reading and metadata
 * fields. State changes go through _fsm, and its current state is read back in isInState. The
 * handler must be set before the connection callbacks fire, because most of them call it without a
 * null check.
 */
package com.sytabex.breeze;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sytabex.breeze.statemap.MERDeviceContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

public class MERDevice  {

    /**
     * Evaluates to 60000.
     */
    static final long SCAN_PERIOD = 1000*60;
    private static final String LOG_TAG = MERDevice.class.getSimpleName();


    //internal use
    private BluetoothAdapter _centralManagerAdapter;
    /**
     * Holds the service only between onServiceConnected and a disconnect or reset; many paths test
     * it for null to decide whether a link exists.
     */
    private BluetoothLeService _bluetoothLeService;
    /**
     * Its being non-null is itself the proximity-mode flag: it maps RSSI to device, and clearing
     * it to null returns scanning to connect-on-first-match.
     */
    private LinkedHashMap _proximityScannedDevices;
    /**
     * Ensures only one nearest-device timer is posted per scan window; resetBLE clears it.
     */
    private boolean _hasProximityScanFired;
    private MERDeviceContext _fsm;
    private Handler _handler;
    private String _deviceAddress;
    /**
     * A one-shot request, consumed and cleared by startScanFlow the first time a scan actually
     * starts.
     */
    private boolean _shouldScanWhenBLEReady;

    /**
     * Set by scanLeDevice and read by the delayed start task so a scan already in progress is not
     * started twice.
     */
    private boolean isScanning = false;

    private Context _applicationContext;
    private boolean _isBoundToService;
    private boolean _hasFiredDeviceInfoReady;

    //public data given to consumers
    public MERCalibration calibration;
    public String localName;
    /**
     * Updated from three sources: the scan result, the nearest-device choice, and the service's
     * RSSI callback.
     */
    public int bLESignalRSSI;
    public String deviceFirmwareVersion;
    public String deviceModel;
    public String manufacturer;
    public String deviceSerialNumber;
    public String sensor1SerialNumber;
    public int countOfBLEError;
    public int countOfSensor1Error;
    public int countOfTemperatureHumidityError;
    public int countOfNVRAMError;
    /**
     * Stores the raw integer as received; the handler is given the same value divided by 1000.
     */
    public int batteryMV;
    public double humidityReading;
    //temperature reading is in farenheight!!!
    public double temperatureReading;
    public int sensor1Reading;


    public MERDeviceInterface handler;
    /**
     * The name filter used while scanning, set only by merDeviceForSerialNumber; the public
     * deviceSerialNumber is instead filled from metadata the device reports.
     */
    private String _deviceSerialNumber = null;


    /**
     * Handler() binds to the calling thread's Looper, so the device must be built on a thread that
     * has one; every postDelayed task here runs on that thread. The state context is entered at
     * once, before any handler is assigned.
     */
    public MERDevice(Context context) {
        this._applicationContext = context;
        this._handler = new Handler();
        this._fsm = new MERDeviceContext(this);
        this._fsm.enterStartState();
    }

    public static MERDevice merDeviceForSerialNumber(String serialNumber,Context context) {
        MERDevice device = new MERDevice(context);
        device._deviceSerialNumber = serialNumber;
        return device;
    }


    /**
     * Takes effect only when startScanFlow next runs, either from the delayed task or from the
     * adapter turning on.
     */
    public void scanForBLEDeviceWhenReady() {
        this._shouldScanWhenBLEReady = true;
    }

    /**
     * Enables proximity mode, which persists across scans until fallAsleep, forceSleep or resetBLE
     * nulls the map.
     */
    public void scanForClosestDeviceWhenReady() {
        this._proximityScannedDevices = new LinkedHashMap();
    }

    private void startScanFlow() {
        // The one-shot flag wins when both modes are requested; with neither requested nothing
        // scans.
        if(_shouldScanWhenBLEReady) {
            scanLeDevice(true);
            _shouldScanWhenBLEReady = false;
        } else if(this._proximityScannedDevices != null) {
            scanLeDevice(true);
        }
    }

    private void scanLeDevice(boolean enable) {
        if(enable) {
            this.isScanning = true;
            // Restricts the scan to peripherals advertising the device-info service UUID.
            UUID[] ids = {MERDeviceBLEProfile.MERIDIAN_DEVICE_INFO_SERVICE};

            _centralManagerAdapter.startLeScan(ids,scanCallback);
        } else {
            this.isScanning = false;
            _centralManagerAdapter.stopLeScan(scanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {


            // In proximity mode the first match posts the single delayed choice and later matches
            // just join the map; otherwise the first match connects immediately, and that call
            // stops the scan.
            if(shouldConnectToDevice(device)) {
                if(_proximityScannedDevices != null) {
                    addPeripheralToProximityScannedDevices(device,rssi);
                    fireProximityScanIfNessecary();
                } else {
                    connectToBLEDevice(device);
                    bLESignalRSSI = rssi;
                }



                Log.w(LOG_TAG,String.format("Found Device: %s    with Address: %s   and RSSI: %d",device.getName(),device.getAddress(),rssi));
            }

        }

    };

    private final ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Callbacks are attached before initialize so no service event is lost. The address
            // connected to is the one connectToBLEDevice stored just before binding.
            _bluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
            _bluetoothLeService.bluetoothLeCallBacks = _bluetoothLeCallBacks;
            if (!_bluetoothLeService.initialize()) {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
            }
            else {

                // Automatically connects to the device upon successful start-up initialization.
                _bluetoothLeService.connect(_deviceAddress);

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            _bluetoothLeService = null;
        }
    };

    private BluetoothLeCallBacks _bluetoothLeCallBacks = new BluetoothLeCallBacks() {
        @Override
        public void merDeviceConnected() {
            // The state context is advanced first, then calibration is built from the two
            // calibration values the service currently holds.
            connect();
            calibration = MERCalibration.calibrationWithData(_bluetoothLeService._sensor1CalibrationDataChar.getValue(), _bluetoothLeService._tempHumCalibrationDataChar.getValue());
        }

        @Override
        public void merDeviceInfoReady() {
            handler.didFinishGatheringDeviceInfo();

        }

        @Override
        public void merDeviceShortButtonPress() {
            handler.didReceiveShortButtonPressEvent();
        }

        @Override
        public void merDeviceLongButtonPress() {
            handler.didReceiveLongButtonPressEvent();
        }

        @Override
        public void merDeviceDisconnected() {
            // A drop while still in the NotConnected state is reported as an unfinished connection
            // attempt before the connection is suspended.
            if(isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotConnected)) {
                handler.didReceiveDisconnectWhileNotFinishedConnecting();
            }

            suspendConnection();

            calibration = null;
            if(_bluetoothLeService != null) {
                // The callbacks are detached so the stopped service cannot call back into this
                // object.
                _bluetoothLeService.stopSelf();
                _bluetoothLeService.bluetoothLeCallBacks = null;

            }
            _bluetoothLeService = null;


        }

        @Override
        public void merDeviceSensorDataReceived(MERDeviceBLEProfile.MERDeviceSensorType sensorType, int data) {
            // Starts as the raw value, so sensor 1 is passed on unscaled. For example battery 3700
            // gives 3.7, humidity 4550 gives 45.5, and temperature 2500 is read as 25.0 Celsius
            // before conversion.
            double scaledData = data;
            switch (sensorType) {

                case MERDeviceSensor1:
                    sensor1Reading = data;
                    break;

                case MERDeviceBattery:
                    scaledData = data/1000.0;
                    batteryMV = data;
                    break;
                case MERDeviceTemperature:
                    scaledData = MERUtils.fahrenheitFromCelsius(data/100.0);
                    temperatureReading = scaledData;
                    break;
                case MERDeviceHumidity:
                    scaledData = data/100.0;
                    humidityReading = scaledData;
            }
            handler.dataReceivedForSensorType(scaledData,sensorType);
        }

        @Override
        public void merDeviceMetaDataReceived(MERDeviceBLEProfile.MERDeviceMetaType type, String data) {

            // Each metadata type fills one public field; any other type is ignored.
            switch (type) {
                case MERDeviceModel:
                    deviceModel = data;
                    break;
                case MERDeviceFirmwareVersion:
                    deviceFirmwareVersion = data;
                    break;
                case MERDeviceManufacturerName:
                    manufacturer = data;
                    break;
                case MERDeviceSerialNumber:
                    deviceSerialNumber = data;
                    break;
                case MERDeviceSensor1SerialNumber:
                    sensor1SerialNumber = data;
                    break;
            }
        }

        @Override
        public void merDeviceMetaErrorReceived(MERDeviceBLEProfile.MERDeviceMetaErrorType type, int data) {
            // Each error type stores the count the device reports, replacing the earlier value
            // rather than adding to it.
            switch (type) {
                case MERDeviceNVRAMError:
                    countOfNVRAMError = data;
                    break;
                case MERDeviceBLEError:
                    countOfBLEError = data;
                    break;
                case MERDeviceSensor1Error:
                    countOfSensor1Error = data;
                    break;
                case MERDeviceTempHumidityError:
                    countOfTemperatureHumidityError = data;
                    break;
            }



        }

        @Override
        public void merDeviceRSSIReceived(int rssi) {
            bLESignalRSSI = rssi;
        }

        @Override
        public void merDeviceConnectionNeedsRetry() {
            Log.e(LOG_TAG, "Device connection failed and is retrying..");
            // Drops the current GATT link and leaves the retry decision to the handler; the
            // service must still be bound here.
            _bluetoothLeService.disconnect();
            handler.shouldRetryConnection();


        }
    };

    private boolean shouldConnectToDevice(BluetoothDevice peripheral) {
        boolean shouldConnect = false;

        // Unnamed peripherals can never match, because every filter below works on the name.
        if(peripheral == null || peripheral.getName() == null)
            return false;

        // With a serial number set, the name must contain it; otherwise it must contain one of two
        // fixed name fragments.
        boolean isNullOrZeroLength = (_deviceSerialNumber == null || _deviceSerialNumber.length() == 0);

        if (!isNullOrZeroLength) {
            shouldConnect =  peripheral.getName().contains(_deviceSerialNumber);
        } else {
            shouldConnect = peripheral.getName().contains("Dev01") || peripheral.getName().contains("Breeze");
        }

        if(!isNullOrZeroLength) {
            shouldConnect = peripheral.getName().contains(_deviceSerialNumber);
        }


        return shouldConnect;
    }

    private void fireProximityScanIfNessecary() {
        if(!this._hasProximityScanFired) {
            // Postpones the choice so the scan can keep collecting devices; the duration constant
            // is multiplied by 1000 because postDelayed takes milliseconds.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectToNearestPeripheral();
                }
            }, MERDeviceOperationParams.kMERDeviceProximityScanDuration * 1000);
            this._hasProximityScanFired = true;
        }
    }

    private void connectToNearestPeripheral() {
        if(this._proximityScannedDevices != null) {
            Set<Integer> rssis = this._proximityScannedDevices.keySet();
            // Finds the largest key. For example keys -70, -55 and -80 pick -55. With an empty map
            // the key stays at Integer.MIN_VALUE, get returns null, the connect call does nothing,
            // and that minimum is stored as the RSSI.
            Integer highestRSSI = Integer.MIN_VALUE;

            for(Integer rssi : rssis) {
                if(rssi > highestRSSI) {
                    highestRSSI = rssi;
                }
            }
            BluetoothDevice device = (BluetoothDevice) _proximityScannedDevices.get(highestRSSI);
            connectToBLEDevice(device);
            bLESignalRSSI = highestRSSI;
        }
    }

    private void addPeripheralToProximityScannedDevices(BluetoothDevice device, int RSSI) {
        boolean shouldAdd = true;
        // Duplicates are detected by address, so a device seen again keeps the RSSI from its first
        // sighting.
        Collection<BluetoothDevice> devices = _proximityScannedDevices.values();
        for(BluetoothDevice d : devices) {
            if(d.getAddress().equals(device.getAddress())) {
                shouldAdd = false;
                break;
            }
        }
        if(shouldAdd) {
            _proximityScannedDevices.put(RSSI,device);
        }
    }

    private void connectToBLEDevice(BluetoothDevice device) {
        if(device != null) {
            // The scan is stopped first so further results cannot start a second connection; the
            // state context is woken before the service is bound.
            this.scanLeDevice(false);
            this.handler.didDiscoverConnectableDevice();
            this.wakeup();
            this.localName = device.getName();
            this._deviceAddress = device.getAddress();
            Intent gattServiceIntent = new Intent(_applicationContext, BluetoothLeService.class);
            // BIND_AUTO_CREATE creates the service if needed; the result is saved so resetBLE
            // unbinds only after a successful bind.
            _isBoundToService = _applicationContext.bindService(gattServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void resetBLE() {
        // Everything, including clearing the adapter, the proximity map and the fired flag, runs
        // only when a service is currently held.
        if(_bluetoothLeService != null) {
            _bluetoothLeService.disconnect();
            if(_isBoundToService)
                _applicationContext.unbindService(_serviceConnection);

            if(_bluetoothLeService != null) {
                _bluetoothLeService.bluetoothLeCallBacks = null;
                _bluetoothLeService.stopSelf();
                _bluetoothLeService = null;
            }
            if(_centralManagerAdapter.isDiscovering()) {
                _centralManagerAdapter.cancelDiscovery();
            }
            this.scanLeDevice(false);
            this._centralManagerAdapter = null;
            this._proximityScannedDevices = null;
            this._hasProximityScanFired = false;
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the case whenever Bluetooth was already on at state entry.
            try {
            _applicationContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only the final off and on states act; transitional states fall through to
                // default. Turning off sends the device to sleep, and turning on starts the
                // pending scan flow.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        forceSleep();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        startScanFlow();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    //----
    //FSM Events
    //----


    public void didEnterNotAdvertisingState() {
        // Tears down any earlier link first, then fetches the adapter again, since resetBLE may
        // have nulled it.
        this.resetBLE();
        this._hasFiredDeviceInfoReady = false;
        final BluetoothManager bluetoothManager = (BluetoothManager) _applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        _centralManagerAdapter = bluetoothManager.getAdapter();

        boolean isBluetoothOn = _centralManagerAdapter.isEnabled();

        if (isBluetoothOn) {
            // start scanning shortly, unless already scanning or bound to the service
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isScanning && _bluetoothLeService == null) {
                        startScanFlow();
                    }
                }
            },100);
        } else {
            // With Bluetooth off, scanning waits for mReceiver to see STATE_ON.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            _applicationContext.registerReceiver(mReceiver, filter);
        }

        // The handler is checked for null here, unlike in the other state callbacks.
        if(handler != null) {
            handler.didStopAdvertising();
        }
    }

    public void didExitNotAdvertisingState() {
    }

    public void didEnterNotConnectedState() {

    }

    public void didExitNotConnectedState() {
           }

    public void didEnterConnectedNotTestingState() {
    }

    public void didExitConnectedNotTestingState() {

    }

    /**
     * The state hooks from here on only forward to the handler, which must already be set.
     */
    public void didEnterConnectedAndTestingState() {
        handler.didStartTesting();
    }

    public void didExitConnectedAndTestingState() {
        handler.didExitConnectedAndTestingState();
    }

    public void didEnterConnectedRecoveryState() {
        handler.didStartRecovery();
    }

    public void didExitConnectedRecoveryState() {
    }

   //communication with FSM
    public void awakened() {

    }

    public void connectionEstablished() {
        handler.didConnect();
    }

    public void fellAsleep() {
    }

    public void forcedToSleep() {}

    public void testStarted() {}

    public void lostConnection() {
        handler.didDisconnect();
    }

    public void noBlowTimedOut() {}

    public void testStopped() {}

    public void recoveryFinished() {
        handler.didFinishRecovery();
    }


    //api

    public void wakeup() {
        this._fsm.wakeup();
    }

    public void connect() {
        this._fsm.connect();
    }

    /**
     * Clears proximity mode and writes sleep mode through the service before the state change;
     * this requires a bound service.
     */
    public void fallAsleep() {
        this._proximityScannedDevices = null;
        this._bluetoothLeService.writeToSleepMode();
        this._fsm.fallAsleep();
    }

    public void startTest() {
        this._fsm.startTest();
    }

    public void suspendConnection() {
        this._fsm.suspendConnection();
    }

    public void forceSleep() {

        this._proximityScannedDevices = null;
        // A successful sleep write leads to the forced-sleep transition, while a failed write with
        // the service present suspends the connection instead. Without a service the state context
        // is left alone, but scanning always stops and any pending one-shot scan request is
        // dropped.
        if(_bluetoothLeService != null && _bluetoothLeService.writeToSleepMode()) {
            this._fsm.forceSleep();
        } else if(_bluetoothLeService != null){
            this._fsm.suspendConnection();
        }

        this.scanLeDevice(false);
        this._shouldScanWhenBLEReady = false;

    }

    public void stopTest() {
        this._fsm.stopTest();
    }

    public void noBlowTimeout() {
        this._fsm.noBLowTimeout();
    }

    public void finishRecovery() {
        this._fsm.finishRecovery();
    }

    public void buttonPress() {
        this._fsm.buttonPress();
    }

    public MERDeviceOperationParams.MERDeviceStateType currentState() {
        // States are tested in a fixed order, and anything that matches none of the four is
        // reported as NotAdvertising.
        if(isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotConnected)) {
            return MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotConnected;
        } else if(isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedNotTesting)) {
            return MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedNotTesting;
        } else if(isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting)) {
            return MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedAndTesting;
        } else if(isInState(MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedRecovery)) {
            return MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeConnectedRecovery;
        } else {
            return MERDeviceOperationParams.MERDeviceStateType.MERDeviceStateTypeNotAdvertising;
        }
    }

    public boolean isInState(MERDeviceOperationParams.MERDeviceStateType state) {
        // Maps each public state value to its state-context counterpart and returns true only on
        // an exact match. The default branch logs the error and asserts, which takes effect only
        // when assertions are enabled.
        switch (state) {
            case MERDeviceStateTypeNotAdvertising:
                if (_fsm.getState() == MERDeviceContext.MERDevice_fsm.NotAdvertising) {
                    return  true;
                }

                break;
            case MERDeviceStateTypeNotConnected:
                if (_fsm.getState() == MERDeviceContext.MERDevice_fsm.NotConnected) {
                    return true;
                }
                break;
            case MERDeviceStateTypeConnectedNotTesting:
                if (_fsm.getState() == MERDeviceContext.MERDevice_fsm.ConnectedNotTesting) {
                    return true;
                }
                break;
            case MERDeviceStateTypeConnectedAndTesting:
                if (_fsm.getState() == MERDeviceContext.MERDevice_fsm.ConnectedAndTesting) {
                    return true;
                }
                break;
            case MERDeviceStateTypeConnectedRecovery:
                if (_fsm.getState() == MERDeviceContext.MERDevice_fsm.ConnectedRecovery) {
                    return true;
                }
                break;
            default:
                Log.e(LOG_TAG, "MERDevice is checking for an unknown state");
                assert false;
        }

        return false;
    }

    @Override
    public String toString() {
        // The serial number shown is the one the device reported, and the peripheral is looked up
        // only when an address has been stored.
        String descp = "MERDevice SN "+ deviceSerialNumber + ". CurrentState " +  this._fsm.getState() + " with Peripheral "+ (_deviceAddress == null ? null : this._centralManagerAdapter.getRemoteDevice(_deviceAddress)) + ". Current RSSI "+ bLESignalRSSI;
        return descp;
    }

    /**
     * Drops the GATT link and stops scanning, but does not unbind the service or change the state
     * context directly.
     */
    public void disconnect() {
        if(_bluetoothLeService != null) {
            _bluetoothLeService.disconnect();
        }
        scanLeDevice(false);

    }



}
