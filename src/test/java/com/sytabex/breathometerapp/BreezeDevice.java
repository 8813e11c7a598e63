/*
 * Simulates a Breeze on Robolectric's Bluetooth shadows so tests can drive the app's real pairing
 * code. Call phone first, then build the device, then call advertise once the app scans, and
 * acceptConnection once hasConnectionRequest is true. acceptConnection puts a wrapper between the
 * connection and the app's own callback and keeps both in fields. disconnect and send work through
 * those fields, so they need acceptConnection to have run. The characteristic map filled by the
 * constructor is both what the app discovers and what send looks values up in.
 */
package com.sytabex.breathometerapp;

import static com.sytabex.breeze.MERDeviceBLEProfile.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sytabex.breeze.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A Breeze on Robolectric's Bluetooth LE: it advertises to the app's scan, accepts the
 * GATT connection with the services MERDeviceBLEProfile names, and sends notifications.
 * Its calibration lies on the plane bac = (vbegin - vend) / 10 (in thousandths).
 */
class BreezeDevice {

    /**
     * Tests expect the app to store this string as the paired serial, read from the serial-number
     * characteristic set below.
     */
    static final String SERIAL = "BRZ0042";
    /**
     * Compared with the firmware version the app reports after pairing.
     */
    static final String FIRMWARE = "1.0.9";

    /**
     * The shadowed remote device for this address; scan results and connection requests are
     * matched against it.
     */
    final BluetoothDevice device;
    /**
     * Lets send find a characteristic by UUID; add puts each one here and into the service.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    /**
     * Holds every characteristic in one primary service under the device-info service UUID,
     * whatever profile service a characteristic's UUID belongs to.
     */
    private final BluetoothGattService service = new BluetoothGattService(MERIDIAN_DEVICE_INFO_SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Null until acceptConnection, which sets it to the app's newest connection.
     */
    private BluetoothGatt gatt;
    /** The app's own callbacks, behind the device's answers. */
    private BluetoothGattCallback app;
    /**
     * The configuration descriptor that add puts on each notifying characteristic; send reads its
     * value to learn whether the app turned notifications on.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Reads of this characteristic fail. */
    UUID failing;
    /**
     * Counts every read of failing that was answered with GATT_FAILURE, over all connections; one
     * test expects 3.
     */
    int failedReads;

    /** The phone: Bluetooth LE support, Bluetooth on or off, and the host's binding of BluetoothLeService. */
    static void phone(boolean supportsBle, boolean bluetoothOn) {
        // Must run before the app checks Bluetooth or binds its service, so the feature, the
        // adapter state and the binder are in place.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supportsBle);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // setupService creates the service; its onBind binder is registered so the app's
        // bindService for BluetoothLeService connects to it.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent()));
    }

    BreezeDevice(String name, String address) {
        // The device comes from the default adapter, so the phone must be set up first; devices
        // are told apart by address.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        text(MERIDIAN_DEVICE_INFO_SERVICE_MODEL_CHAR, "Breeze");
        text(MERIDIAN_DEVICE_INFO_SERVICE_DEVICE_SERIAL_NUMBER_CHAR, SERIAL);
        text(MERIDIAN_DEVICE_INFO_SERVICE_MANUF_NAME_CHAR, "Example Devices");
        text(MERIDIAN_DEVICE_INFO_SERVICE_FIRMWARE_VERSION_CHAR, FIRMWARE);
        text(MERIDIAN_SENSOR_1_SERIAL_NUMBER_CHAR, "S1-0042");
        // Each of the four error characteristics reads as a single byte 0.
        for (UUID error : new UUID[]{MERIDIAN_DEVICE_ERROR_SERVICE_NVRAM_CHAR, MERIDIAN_DEVICE_ERROR_SERVICE_BLE_CHAR,
                MERIDIAN_DEVICE_ERROR_SERVICE_SENSOR1_CHAR, MERIDIAN_DEVICE_ERROR_SERVICE_TEMP_HUMIDITY_CHAR}) {
            add(error, BluetoothGattCharacteristic.PROPERTY_READ).setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        // (vbegin, vend, bac): (2000, 1500, 50), (2000, 1200, 80), (1800, 1500, 30), (2200, 1000, 120)
        add(MERIDIAN_SENSOR_1_CALIBRATION_DATA_CHAR, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{20, 0, 15, 0, 20, 0, 12, 0, 18, 0, 15, 0, 22, 0, 10, 0});
        // Fixed bytes for the temperature and humidity calibration, readable only.
        add(MERIDIAN_TEMPERATURE_HUMIDITY_CALIBRATION_CHAR, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{0, 50, 0, 0, 0, 80, 0, 0, 0, 30, 0, 0, 1, 20, 0, 0});
        // Only characteristics with the notify bit get the configuration descriptor in add, so
        // only these can be sent.
        int notifying = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        add(MERIDIAN_SENSOR_1_VOLTAGE_CHAR, notifying).setValue(1200, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        // Temperature is the only signed value; send keeps this format for this UUID.
        add(MERIDIAN_TEMPERATURE_VOLTAGE_CHAR, notifying).setValue(2500, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
        add(MERIDIAN_HUMIDITY_VOLTAGE_CHAR, notifying).setValue(4000, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        add(MERIDIAN_BATTERY_VOLTAGE_CHAR, notifying).setValue(2900, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        add(MERIDIAN_BUTTON_SHORT_PRESS_CHAR, notifying).setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // The two state characteristics are writable only and start as one zero byte.
        add(MERIDIAN_NOT_CONNECTED_UNBONDED_STATE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE).setValue(new byte[]{0});
        add(MERIDIAN_SLEEP_STATE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE).setValue(new byte[]{0});
    }

    /**
     * Makes a readable characteristic, adds the configuration descriptor when the notify bit is
     * set, and registers it in both the service and the map; a repeated UUID replaces the map
     * entry.
     */
    private BluetoothGattCharacteristic add(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
        return characteristic;
    }

    private void text(UUID uuid, String value) {
        add(uuid, BluetoothGattCharacteristic.PROPERTY_READ).setValue(value);
    }

    /** Answers the app's running scan. */
    void advertise(int rssi) {
        // Calls every registered LE scan callback with this device and an empty scan record; if
        // the app is not scanning, nothing happens, which is why pair waits for a callback first.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /**
     * The shadow records a gatt for each connectGatt call on this device, so a non-empty list
     * means the app asked to connect.
     */
    boolean hasConnectionRequest() {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    /**
     * Accepts the GATT connection the app asked for; the app then discovers the services and reads them.
     * The device answers through the app's callbacks, failing the reads of {@link #failing}.
     */
    void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the last gatt, the newest request, so after the app reconnects the newest
        // connection is the one wired up.
        gatt = gatts.get(gatts.size() - 1);
        // Saves the app's callback before it is replaced by the wrapper below, which forwards to
        // it.
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // With failing null, equals is false and every read succeeds.
                boolean fails = characteristic.getUuid().equals(failing);
                failedReads += fails ? 1 : 0;
                // Only the status changes to GATT_FAILURE; the characteristic and its value pass
                // through as they are.
                app.onCharacteristicRead(gatt, characteristic, fails ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, rssi, status);
            }
        });
        // Lets the app's service discovery find the one service built in the constructor.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection through the wrapper, which starts the app's discover-and-read
        // sequence.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    void disconnect() {
        // The app sees a disconnection on the gatt last accepted.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends a notification of a sensor's new value, if the app has turned its notifications on. */
    void send(UUID uuid, int value) {
        // The UUID must be one added with the notify bit; other characteristics have no
        // configuration descriptor.
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        // Drops the value unless the app wrote ENABLE_NOTIFICATION_VALUE to the descriptor, as a
        // real device would.
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(CLIENT_CONFIGURATION).getValue())) {
            return;
        }
        // For example, send(MERIDIAN_TEMPERATURE_VOLTAGE_CHAR, -300) stores a signed 16-bit value,
        // while battery 2900 is stored unsigned.
        characteristic.setValue(value, MERIDIAN_TEMPERATURE_VOLTAGE_CHAR.equals(uuid)
                ? BluetoothGattCharacteristic.FORMAT_SINT16 : BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        // Calls the app's callback directly on the test thread; callers idle afterwards so the app
        // can react.
        app.onCharacteristicChanged(gatt, characteristic);
    }
}
