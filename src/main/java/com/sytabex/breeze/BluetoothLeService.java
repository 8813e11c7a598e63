/*
 * An Android bound service that holds one GATT connection to a BLE device and turns its
 * characteristics into calls on bluetoothLeCallBacks. A client binds, calls initialize() on a
 * thread with a Looper (it creates the read queue and Handler), then connect(). gattCallback
 * drives the rest: on connection it starts service discovery, sorts the discovered characteristics
 * into fields, and queues the ones to read. Reads then go one at a time from the queue head, with
 * a 1500 ms timeout retry, and notifications are enabled for sensor and button characteristics
 * along the way. Once the queue drains it reads RSSI, and from then on notifications are forwarded
 * as sensor data or button presses.
 */
package com.sytabex.breeze;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import static com.sytabex.breeze.MERDeviceBLEProfile.*;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private final static String LOG_TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Values for connectionState. connect() sets CONNECTING and gattCallback sets CONNECTED or
     * DISCONNECTED; they are independent of BluetoothProfile's constants.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications for its
     * characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //Initial Connection Stages
    private boolean _hasFiredDeviceInfoReady;
    /**
     * Fetched once by initialize() and kept for later calls.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set by the binding client and cleared in onUnbind. Most callback paths call it without a
     * null check, so it must be set before connect().
     */
    public BluetoothLeCallBacks bluetoothLeCallBacks;
    /**
     * Remembered so that connect() with the same address can reuse the open bluetoothGatt instead
     * of creating a new one.
     */
    private String bluetoothDeviceAddress;
    /**
     * Characteristics still to be read, in discovery order. Only the head is in flight, and
     * onCharacteristicRead removes it. Created with capacity 300 in initialize(); add() throws
     * IllegalStateException once it is full.
     */
    private ArrayBlockingQueue<BluetoothGattCharacteristic> _gattCharReadQueue;
    /**
     * Bound to the Looper of the thread that called initialize(). Read timeouts and the follow-up
     * to descriptor writes run on that thread.
     */
    private Handler _queueHandler;

    //Available Service Characteristics
    ///Device Info Service
    private BluetoothGattCharacteristic _deviceNameChar;
    /**
     * These metadata fields, with _deviceNameChar, are set only when a read of them succeeds.
     * shouldFiredDeviceInfoReady needs name, firmware, manufacturer and serial number.
     */
    private BluetoothGattCharacteristic _firmwareVersionChar;
    private BluetoothGattCharacteristic _deviceManufacturerChar;
    private BluetoothGattCharacteristic _deviceSerialNumberChar;
    private BluetoothGattCharacteristic _sensor1SerialNumberChar;

    ///Error Service
    private BluetoothGattCharacteristic _sensor1ErrorChar;
    /**
     * Set when their read succeeds, and each read is reported as a one-byte unsigned error value.
     */
    private BluetoothGattCharacteristic _NVRAMErrorChar;
    private BluetoothGattCharacteristic _tempHumidityErrorChar;
    private BluetoothGattCharacteristic _BLEErrorChar;


    ///Calibration Service Characteristics
    public BluetoothGattCharacteristic _sensor1CalibrationDataChar;
    /**
     * Both calibration fields are set by successful reads and cleared on disconnect. Both must be
     * non-null before isReadyToAnnouceConnection returns true.
     */
    public BluetoothGattCharacteristic _tempHumCalibrationDataChar;


    ///Connection Service Characteristics
    private BluetoothGattCharacteristic _notConnectedUnBondedStateChar;
    /**
     * The LED colour characteristics are kept from discovery only when readable. They are never
     * queued for reading.
     */
    private BluetoothGattCharacteristic _notConnectedUnBondedLEDRed1Char;
    private BluetoothGattCharacteristic _notConnectedUnBondedLEDRed2Char;
    private BluetoothGattCharacteristic _notConnectedUnBondedLEDBlue1Char;
    private BluetoothGattCharacteristic _notConnectedUnBondedLEDBlue2Char;
    private BluetoothGattCharacteristic _notConnectedUnBondedLEDGreen1Char;
    private BluetoothGattCharacteristic _notConnectedUnBondedLEDGreen2Char;

    /**
     * The two not-connected state characteristics are captured only on the non-readable branch of
     * discovery. Of the two, only the unbonded one gates isReadyToAnnouceConnection.
     */
    private BluetoothGattCharacteristic _notConnectedBondedStateChar;
    private BluetoothGattCharacteristic _notConnectedBondedLEDRed1Char;
    private BluetoothGattCharacteristic _notConnectedBondedLEDRed2Char;
    private BluetoothGattCharacteristic _notConnectedBondedLEDBlue1Char;
    private BluetoothGattCharacteristic _notConnectedBondedLEDBlue2Char;
    private BluetoothGattCharacteristic _notConnectedBondedLEDGreen1Char;
    private BluetoothGattCharacteristic _notConnectedBondedLEDGreen2Char;

    /**
     * Stored at discovery when readable, and not read.
     */
    private BluetoothGattCharacteristic _notConnectedSleepTimeout;
    private BluetoothGattCharacteristic _notConnectedPairTimeout;
    /**
     * Captured only when discovery finds it not readable. It is cleared on disconnect, gates
     * isReadyToAnnouceConnection, and is the target of writeToSleepMode.
     */
    private BluetoothGattCharacteristic _sleepStateChar;

    ///Configuration Service Characteristics
    private BluetoothGattCharacteristic _buttonLongPressThresholdChar;

    /**
     * The sample-period, gain and threshold characteristics are stored at discovery when readable
     * and are not queued.
     */
    private BluetoothGattCharacteristic _batteryPeriodChar;
    private BluetoothGattCharacteristic _sensor1PeriodChar;
    private BluetoothGattCharacteristic _tempHumidityPeriodChar;
    private BluetoothGattCharacteristic _sensor2PeriodChar;

    private BluetoothGattCharacteristic _sensor1GainChar;


    ///Footprint Service Characteristics
    private BluetoothGattCharacteristic _buttonShortPressChar;
    /**
     * The short- and long-press characteristics are both stored and queued. Their read then
     * enables notifications, which arrive as button presses in onCharacteristicChanged.
     */
    private BluetoothGattCharacteristic _buttonLongPressChar;

    ///LED Service Characteristics
    private BluetoothGattCharacteristic _ledBlue1Char;
    /**
     * The LED service characteristics are stored at discovery when readable and are not read.
     */
    private BluetoothGattCharacteristic _ledBlue2Char;
    private BluetoothGattCharacteristic _ledGreen1Char;
    private BluetoothGattCharacteristic _ledGreen2Char;
    private BluetoothGattCharacteristic _ledRed1Char;
    private BluetoothGattCharacteristic _ledRed2Char;

    private BluetoothGattCharacteristic _ledServiceStatusChar;
    private BluetoothGattCharacteristic _ledServiceModeChar;
    private BluetoothGattCharacteristic _ledServiceLengthChar;

    //Read queue properties
    private int _charReadRetries = 0;

    // Implements callback methods for GATT events that the app cares about.  For example,
// connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // A connect starts discovery and resets the retry counter, which counts read timeouts
        // across the whole connection. A disconnect tears down the GATT object and the
        // per-connection state so that the next connect() starts fresh.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.w(LOG_TAG,"Connected to GATT server.");
                connectionState = STATE_CONNECTED;
                _charReadRetries = 0;
                // discoverServices() only starts discovery; the result arrives in
                // onServicesDiscovered. The logged boolean is whether the request was accepted.
                Log.w(LOG_TAG,"Attempting to start service discovery, with remote service discovery has been started = " + bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w(LOG_TAG,"Disconnected from GATT server.");
                connectionState = STATE_DISCONNECTED;
                // Reported before close() so the client hears of the drop even though the GATT
                // object is about to go away.
                if(bluetoothLeCallBacks!=null)
                    bluetoothLeCallBacks.merDeviceDisconnected();
                // close() nulls bluetoothGatt, so a later connect() for the same address takes the
                // new-connection path.
                close();
                // Drops any pending reads; a timeout already posted then finds its characteristic
                // gone and does nothing.
                _gattCharReadQueue.clear();
                // Reset so that merDeviceInfoReady can fire again on the next connection. The
                // other per-connection fields reset here are the calibration characteristics and
                // the sleep state characteristic.
                _hasFiredDeviceInfoReady = false;
                _sensor1CalibrationDataChar = null;
                _tempHumCalibrationDataChar = null;
                _sleepStateChar = null;
            }
        }

        // Walks every characteristic of every service once. Readable ones that match a known UUID
        // are stored without being read (the two button characteristics are the exception and are
        // also queued). Any other readable one is queued for reading. Non-readable ones are
        // checked only against the two state characteristics and the sleep characteristic. Reading
        // begins only after the whole walk, so the queue holds its full content before the first
        // request.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Calls the public method, which reads bluetoothGatt.getServices(); it returns
                // null if bluetoothGatt has already been closed.
                List<BluetoothGattService> supportedServices = getSupportedGattServices();
                Log.i(LOG_TAG, String.format("FOUND %d Services", supportedServices.size()));
                for (BluetoothGattService gattService : supportedServices) {
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                        // The readable test comes first, so a characteristic such as the sleep
                        // state is only captured here when the device marks it not readable.
                        if (MERUtils.isCharacterisitcReadable(gattCharacteristic)) {

                            /**Connection Service Char*/
                            if (MERIDIAN_NO_CONNECT_SLEEP_TIMEOUT_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedSleepTimeout = gattCharacteristic;
                            } else if (MERIDIAN_NO_CONNECT_PAIR_TIMEOUT_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedPairTimeout = gattCharacteristic;
                            }
                            ///Not Connected LED States Unbonded
                            else if (MERIDIAN_NOT_CONNECTED_UNBONDED_REDLED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedUnBondedLEDRed1Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_UNBONDED_REDLED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedUnBondedLEDRed2Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_UNBONDED_BLUELED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedUnBondedLEDBlue1Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_UNBONDED_BLUELED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedUnBondedLEDBlue2Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_UNBONDED_GREENLED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedUnBondedLEDGreen1Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_UNBONDED_GREENLED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedUnBondedLEDGreen2Char = gattCharacteristic;
                            }
                            ///Not Connected LED States Bonded
                            else if (MERIDIAN_NOT_CONNECTED_BONDED_REDLED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedBondedLEDRed1Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_BONDED_REDLED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedBondedLEDRed2Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_BONDED_BLUELED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedBondedLEDBlue1Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_BONDED_BLUELED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedBondedLEDBlue2Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_BONDED_GREENLED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedBondedLEDGreen1Char = gattCharacteristic;
                            } else if (MERIDIAN_NOT_CONNECTED_BONDED_GREENLED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _notConnectedBondedLEDGreen2Char = gattCharacteristic;
                            }
                            /**Configuration Service Char*/
                            else if (MERIDIAN_SENSOR_1_SAMPLE_PERIOD_CHAR.equals(gattCharacteristic.getUuid())) {
                                _sensor1PeriodChar = gattCharacteristic;
                            } else if (MERIDIAN_SENSOR_1_GAIN_CHAR.equals(gattCharacteristic.getUuid())) {
                                _sensor1GainChar = gattCharacteristic;
                            }
                            else if (MERIDIAN_BATTERY_SAMPLE_PERIOD_CHAR.equals(gattCharacteristic.getUuid())) {
                                _batteryPeriodChar = gattCharacteristic;
                            } else if (MERIDIAN_TEMPERATURE_HUMIDITY_SAMPLE_PERIOD_CHAR.equals(gattCharacteristic.getUuid())) {
                                _tempHumidityPeriodChar = gattCharacteristic;
                            }
                            else if (MERIDIAN_BUTTON_LONG_PRESS_THRESHOLD_CHAR.equals(gattCharacteristic.getUuid())) {
                                _buttonLongPressThresholdChar = gattCharacteristic;
                            }
                            /**Footprint Service Char*/
                            else if (MERIDIAN_BUTTON_SHORT_PRESS_CHAR.equals(gattCharacteristic.getUuid())) {
                                _buttonShortPressChar = gattCharacteristic;
                                // Queued as well as stored, because its read is what enables
                                // notifications for it in onCharacteristicRead.
                                _gattCharReadQueue.add(gattCharacteristic);
                            } else if (MERIDIAN_BUTTON_LONG_PRESS_CHAR.equals(gattCharacteristic.getUuid())) {
                                _buttonLongPressChar = gattCharacteristic;
                                _gattCharReadQueue.add(gattCharacteristic);
                            }
                            /**LED Service Characteristics*/
                            else if (MERIDIAN_LED_BLUE1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledBlue1Char = gattCharacteristic;
                            }
                            else if (MERIDIAN_LED_BLUE2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledBlue2Char = gattCharacteristic;
                            }else if (MERIDIAN_LED_GREEN1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledGreen1Char = gattCharacteristic;
                            }else if (MERIDIAN_LED_GREEN2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledGreen2Char = gattCharacteristic;
                            }
                            else if (MERIDIAN_LED_RED1_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledRed1Char = gattCharacteristic;
                            }
                            else if (MERIDIAN_LED_RED2_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledRed2Char = gattCharacteristic;
                            }
                            else if (MERIDIAN_LED_STATUS_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledServiceStatusChar = gattCharacteristic;
                            }
                            else if (MERIDIAN_LED_MODE_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledServiceModeChar = gattCharacteristic;
                            }
                            else if (MERIDIAN_LED_LENGTH_CHAR.equals(gattCharacteristic.getUuid())) {
                                _ledServiceLengthChar = gattCharacteristic;
                            }
                            ///Add Everything else in the device Info queue
                            else
                                _gattCharReadQueue.add(gattCharacteristic);
                        } else if (MERIDIAN_NOT_CONNECTED_UNBONDED_STATE_CHAR.equals(gattCharacteristic.getUuid())) {
                            // The characteristics on this branch are not readable, so they are
                            // kept for reference and never queued.
                            _notConnectedUnBondedStateChar = gattCharacteristic;
                        } else if (MERIDIAN_NOT_CONNECTED_BONDED_STATE_CHAR.equals(gattCharacteristic.getUuid())) {
                            _notConnectedBondedStateChar = gattCharacteristic;
                        }
                        else if (MERIDIAN_SLEEP_STATE_CHAR.equals(gattCharacteristic.getUuid())) {
                            _sleepStateChar = gattCharacteristic;
                        }
                    }
                }

                // Starts the sequential read chain with the queue head. On an empty queue it goes
                // straight to an RSSI read.
                requestCharacteristicToRead();
                Log.w(LOG_TAG, "onServicesDiscovered received successfully");
            } else {
                Log.e(LOG_TAG, "onServicesDiscovered received unsuccessful status : " + status);
            }
        }

        // Issues a read for the queue head without removing it, and posts a 1500 ms check. If that
        // characteristic is still queued when the check runs, the read is reissued and the counter
        // is incremented. The counter is never reset by a successful read, only on connect. Trace:
        // the first timeout at 0 retries re-reads and sets 1, the second sets 2, and the third
        // calls merDeviceConnectionNeedsRetry. An empty queue ends the chain with
        // readRemoteRssi().
        private void requestCharacteristicToRead() {
            if (!_gattCharReadQueue.isEmpty()) {
                // peek() rather than poll(): the entry stays queued until onCharacteristicRead
                // confirms it, which is what the timeout's contains() check relies on.
                BluetoothGattCharacteristic characteristic = _gattCharReadQueue.peek();
                readCharacteristic(characteristic);
                // Each call posts its own check. A check for a characteristic that was read in
                // time finds it removed and does nothing.
                _queueHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_gattCharReadQueue.contains(characteristic))
                            if (_charReadRetries >= 2) {
                                bluetoothLeCallBacks.merDeviceConnectionNeedsRetry();
                            } else {
                                requestCharacteristicToRead();
                                _charReadRetries += 1;
                            }
                    }
                }, 1500);
            } else
                bluetoothGatt.readRemoteRssi();
        }

        //Called as a result of readRemoteRssi()
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Ends the discovery-time chain: the RSSI value goes straight to the client.
            super.onReadRemoteRssi(gatt, rssi, status);
            bluetoothLeCallBacks.merDeviceRSSIReceived(rssi);
        }

        // Result of a characteristic read operation
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Set when a descriptor write has been accepted. In that case the next queued read
            // must wait for onDescriptorWrite, because Android's GATT client handles only one
            // outstanding operation at a time.
            boolean writingConfiguration = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                /**Device Meta Data Services*/
                if (MERIDIAN_DEVICE_INFO_SERVICE_MODEL_CHAR.equals(characteristic.getUuid())) {
                    _deviceNameChar = characteristic;
                    // Metadata strings are decoded from byte offset 0 through the end of the
                    // value.
                    bluetoothLeCallBacks.merDeviceMetaDataReceived(MERDeviceMetaType.MERDeviceModel, characteristic.getStringValue(0));
                } else if (MERIDIAN_DEVICE_INFO_SERVICE_FIRMWARE_VERSION_CHAR.equals(characteristic.getUuid())) {
                    _firmwareVersionChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaDataReceived(MERDeviceMetaType.MERDeviceFirmwareVersion, characteristic.getStringValue(0));
                } else if (MERIDIAN_DEVICE_INFO_SERVICE_MANUF_NAME_CHAR.equals(characteristic.getUuid())) {
                    _deviceManufacturerChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaDataReceived(MERDeviceMetaType.MERDeviceManufacturerName, characteristic.getStringValue(0));
                } else if (MERIDIAN_DEVICE_INFO_SERVICE_DEVICE_SERIAL_NUMBER_CHAR.equals(characteristic.getUuid())) {
                    _deviceSerialNumberChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaDataReceived(MERDeviceMetaType.MERDeviceSerialNumber, characteristic.getStringValue(0));
                } else if (MERIDIAN_SENSOR_1_SERIAL_NUMBER_CHAR.equals(characteristic.getUuid())) {
                    _sensor1SerialNumberChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaDataReceived(MERDeviceMetaType.MERDeviceSensor1SerialNumber, characteristic.getStringValue(0));
                }

                /**Device Meta Data Error Services*/
                else if (MERIDIAN_DEVICE_ERROR_SERVICE_NVRAM_CHAR.equals(characteristic.getUuid())) {
                    _NVRAMErrorChar = characteristic;
                    // Error codes are the first byte read as unsigned, so a value byte of 0xFF is
                    // reported as 255 rather than -1.
                    bluetoothLeCallBacks.merDeviceMetaErrorReceived(MERDeviceMetaErrorType.MERDeviceNVRAMError, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                } else if (MERIDIAN_DEVICE_ERROR_SERVICE_BLE_CHAR.equals(characteristic.getUuid())) {
                    _BLEErrorChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaErrorReceived(MERDeviceMetaErrorType.MERDeviceBLEError, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                }else if (MERIDIAN_DEVICE_ERROR_SERVICE_SENSOR1_CHAR.equals(characteristic.getUuid())) {
                    _sensor1ErrorChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaErrorReceived(MERDeviceMetaErrorType.MERDeviceSensor1Error, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                }else if (MERIDIAN_DEVICE_ERROR_SERVICE_TEMP_HUMIDITY_CHAR.equals(characteristic.getUuid())) {
                    _tempHumidityErrorChar = characteristic;
                    bluetoothLeCallBacks.merDeviceMetaErrorReceived(MERDeviceMetaErrorType.MERDeviceTempHumidityError, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                }

                /**Calibration Services**/
                else if (MERIDIAN_SENSOR_1_CALIBRATION_DATA_CHAR.equals(characteristic.getUuid())) {
                    // Calibration values are only stored here, not reported. Storing them can make
                    // isReadyToAnnouceConnection true further down.
                    _sensor1CalibrationDataChar = characteristic;
                } else if (MERIDIAN_TEMPERATURE_HUMIDITY_CALIBRATION_CHAR.equals(characteristic.getUuid())) {
                    _tempHumCalibrationDataChar = characteristic;
                }


                // A separate if, not part of the chain above, so a characteristic is checked here
                // whatever happened in the chain. Each of these characteristics gets notifications
                // turned on locally and on the device.
                if (MERIDIAN_SENSOR_1_VOLTAGE_CHAR.equals(characteristic.getUuid()) ||
                        MERIDIAN_TEMPERATURE_VOLTAGE_CHAR.equals(characteristic.getUuid()) ||
                        MERIDIAN_HUMIDITY_VOLTAGE_CHAR.equals(characteristic.getUuid()) ||
                        MERIDIAN_BATTERY_VOLTAGE_CHAR.equals(characteristic.getUuid()) ||
                        MERIDIAN_BUTTON_SHORT_PRESS_CHAR.equals(characteristic.getUuid()) ||
                        MERIDIAN_BUTTON_LONG_PRESS_CHAR.equals(characteristic.getUuid()) ) {

                    // This only routes notifications to onCharacteristicChanged on the phone side.
                    // The device does not send any until its configuration descriptor is written
                    // below.
                    gatt.setCharacteristicNotification(characteristic, true);
                    // the device notifies once its client configuration says so; the reads go on when it is written
                    BluetoothGattDescriptor configuration = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (configuration != null) {
                        configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // writeDescriptor returns false if the write could not be started. In that
                        // case writingConfiguration stays false and the read chain continues at
                        // once.
                        writingConfiguration = gatt.writeDescriptor(configuration);
                    }
                }

                // Checked on every successful read, so once the four required characteristics are
                // known, merDeviceConnected is called again after each later read.
                if (isReadyToAnnouceConnection()) {
                    bluetoothLeCallBacks.merDeviceConnected();
                }

                // The head is removed only when its UUID matches the characteristic just read. A
                // read started through the public readCharacteristic therefore does not drop a
                // queued entry.
                BluetoothGattCharacteristic head = _gattCharReadQueue.peek();
                if (head != null && head.getUuid().equals(characteristic.getUuid()))
                    _gattCharReadQueue.remove();
                // Without a descriptor write pending, the next read is issued directly. Otherwise
                // onDescriptorWrite continues the chain.
                if (!writingConfiguration)
                    requestCharacteristicToRead();
            } else {
                // the read queue's own retry reads it again, and gives up after its retries
                Log.e(LOG_TAG, "Unsuccessful read of characteristic " + characteristic.getUuid().toString() + " with status " + status);
            }
        }

        // The status is not examined: the chain continues whether or not the descriptor write
        // succeeded. The follow-up read is posted so that it is issued on the Handler's thread
        // after this callback returns.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // go on with the reads from the queue's handler, once this callback has returned
            _queueHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestCharacteristicToRead();
                }
            });
        }

        //Called as a result of setCharacteristicNotification(BluetoothGattCharacteristic, boolean)
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Values are read little-endian from offset 0. For the sensor, humidity and battery
            // characteristics, bytes 0x34 0x12 give 0x1234 = 4660.
            if (MERIDIAN_SENSOR_1_VOLTAGE_CHAR.equals(characteristic.getUuid())) {
                bluetoothLeCallBacks.merDeviceSensorDataReceived(MERDeviceSensorType.MERDeviceSensor1, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
            } else if (MERIDIAN_TEMPERATURE_VOLTAGE_CHAR.equals(characteristic.getUuid())) {
                // Temperature alone is signed, so bytes 0xFE 0xFF give -2 rather than 65534.
                bluetoothLeCallBacks.merDeviceSensorDataReceived(MERDeviceSensorType.MERDeviceTemperature, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0));
            } else if (MERIDIAN_HUMIDITY_VOLTAGE_CHAR.equals(characteristic.getUuid())) {
                bluetoothLeCallBacks.merDeviceSensorDataReceived(MERDeviceSensorType.MERDeviceHumidity, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
            } else if (MERIDIAN_BATTERY_VOLTAGE_CHAR.equals(characteristic.getUuid())) {
                bluetoothLeCallBacks.merDeviceSensorDataReceived(MERDeviceSensorType.MERDeviceBattery, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
            } else if (MERIDIAN_BUTTON_SHORT_PRESS_CHAR.equals(characteristic.getUuid())) {
                bluetoothLeCallBacks.merDeviceShortButtonPress();
            } else if (MERIDIAN_BUTTON_LONG_PRESS_CHAR.equals(characteristic.getUuid())) {
                bluetoothLeCallBacks.merDeviceLongButtonPress();
            }
            // Checked after every notification, so merDeviceInfoReady arrives with the first
            // notification after its conditions hold, not when the last read completes.
            if (shouldFiredDeviceInfoReady()) {
                bluetoothLeCallBacks.merDeviceInfoReady();
            }

        }


    };
    /**
     * Returned from onBind; clients reach the service through LocalBinder.getService().
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Written on connect and on connection-state changes; nothing shown reads it.
     */
    private int connectionState = STATE_DISCONNECTED;
    /**
     * A once-per-connection latch. It returns true a single time, when connection readiness and
     * the four device-info characteristics are all present, and then sets the flag so later calls
     * return false until a disconnect clears it.
     */
    private boolean shouldFiredDeviceInfoReady() {
        if (!_hasFiredDeviceInfoReady && isReadyToAnnouceConnection()
                && _deviceSerialNumberChar != null
                && _deviceNameChar != null
                && _deviceManufacturerChar != null
                && _firmwareVersionChar != null

                ) {

            _hasFiredDeviceInfoReady = true;
            return true;
        }
        return false;

    }

    /**
     * True only after discovery found the unbonded state and sleep state characteristics and reads
     * have supplied both calibration characteristics.
     */
    private boolean isReadyToAnnouceConnection() {
        if (_notConnectedUnBondedStateChar != null
                && _sleepStateChar != null
                && _sensor1CalibrationDataChar != null
                && _tempHumCalibrationDataChar != null
                ) {
            return true;

        }
        return false;

    }

    public BluetoothLeService() {
        super();

    }


    /**
     * Each bind gets the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.w(LOG_TAG, "Binding to Service");
        return binder;
    }

    /**
     * Closing here releases the GATT object even if no disconnect callback arrives. Clearing
     * bluetoothLeCallBacks means any later callback path that uses it without a null check will
     * throw.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        _gattCharReadQueue.clear();
        bluetoothLeCallBacks = null;
        // Service's default onUnbind returns false, so onRebind is not called for a later bind.
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // Returns false on either failure, and the queue and handler are then left uncreated;
            // connect() relies on them being created first.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, unlike the manager.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Each call replaces the queue and Handler, which drops anything already queued.
        _gattCharReadQueue = new ArrayBlockingQueue<BluetoothGattCharacteristic>(300);
        // new Handler() takes the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        _queueHandler = new Handler();
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // A null adapter means initialize() has not succeeded.
        if (bluetoothAdapter == null || address == null) {
            Log.e(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress)
                && bluetoothGatt != null) {
            Log.w(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuse applies only while bluetoothGatt is still open for the same address. After a
            // disconnect callback, close() has nulled it and a new connection is created instead.
            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(LOG_TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // Returning true only means the attempt was started; the outcome comes through
        // onConnectionStateChange.
        Log.w(LOG_TAG, "Trying to create a new connection.");
        // The address is recorded after connectGatt so the reuse path above can match it next
        // time.
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Does nothing when there is no GATT object, including after close().
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        // The queue is cleared right away, before the asynchronous disconnect completes.
        _gattCharReadQueue.clear();
    }

    /**
     * Only issues the read; its value arrives in onCharacteristicRead. If the characteristic
     * matches the queue head, it is dequeued there like a queued read.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    private void close() {
        // Nulling the field makes the other methods' null guards take effect and forces a fresh
        // connectGatt on the next connect().
        if (bluetoothGatt != null) {
            Log.w(LOG_TAG, "closing bluetoothgatt");
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null rather than an empty list when there is no GATT object.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * Returns true once the write has been issued, without checking writeCharacteristic's result.
     * If the sleep state characteristic was never discovered, it disconnects and returns false
     * instead.
     */
    public boolean writeToSleepMode() {
        if (_sleepStateChar != null) {
            byte[] value = new byte[1];
            // Writes a single byte whose value is 1.
            value[0] = (byte) (1 & 0xFF);
            _sleepStateChar.setValue(value);
            bluetoothGatt.writeCharacteristic(_sleepStateChar);
            return true;
        } else {
            // The resulting disconnect callback clears the per-connection state.
            disconnect();
            return false;
        }

    }

    /**Context Binder class
     *
     */
    public class LocalBinder extends Binder{
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        BluetoothLeService getService(){
            return BluetoothLeService.this;
        }
    }
}
