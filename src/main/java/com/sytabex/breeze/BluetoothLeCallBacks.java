package com.sytabex.breeze;

/**
 * abstract class to implement by Activities or Fragments to receive Breeze device notifications
 * this is used as a callback functions to Bluetooth MER devices
 *
 * you have to implement these abstract functions to receive device notifications
 *
 */
public abstract class BluetoothLeCallBacks {

    //device connected to phone
    public abstract void merDeviceConnected();

    //device disconnected to phone
    public abstract void merDeviceDisconnected();

    //connecting to the device failed and should be retried
    public abstract void merDeviceConnectionNeedsRetry();

    //get information data about the connecting device
    public abstract void merDeviceMetaDataReceived(MERDeviceBLEProfile.MERDeviceMetaType type, String data);

    //device sent info about it's state
    public abstract void merDeviceInfoReady();

    //device sent received rssi value
    public abstract void merDeviceRSSIReceived(int rssi);

    //Breeze user manual button short press
    public abstract void merDeviceShortButtonPress();

    //Breeze user manual button long press
    public abstract void merDeviceLongButtonPress();

    //device reported an error for a meta type
    public abstract void merDeviceMetaErrorReceived(MERDeviceBLEProfile.MERDeviceMetaErrorType type, int data);

    //receive sensor data of the device sensors
    public abstract void merDeviceSensorDataReceived(MERDeviceBLEProfile.MERDeviceSensorType type, int data);
}
