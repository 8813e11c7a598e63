package com.sytabex.breeze;

/**
 * The interface for the Controller class. The controller class will send new events using this
 * interface. When receiving a Interface delegate must implement all methods.
 */
public interface MERDeviceInterface {
    /**
     * Called when the board has stopped advertising
     */
    void didStopAdvertising();

    /**
     * Called when the board has disconnected from the app
     */
    void didDisconnect();

    /**
     * Called when a disconnect is received before connecting has finished
     */
    void didReceiveDisconnectWhileNotFinishedConnecting();

    /**
     * Called if you try a connect, but the bluetooth is not enabled.
     */
    void shouldRetryConnection();

    /**
     * Called when a discovery that meets the device's criteria is discovered.
     */
    void didDiscoverConnectableDevice();

    /**
     * Called when the device does connect with our app.
     */
    void didConnect();

    /**
     * Called when the device enters the testing state.
     */
    void didStartTesting();

    /**
     * Called when the Testing state has been completed
     */
    void didExitConnectedAndTestingState();

    /**
     * Called when the device enters its Sensor 1 recovery.
     */
    void didStartRecovery();

    /**
     * Called when the device has fully completed it's Sensor 1 recovery.
     */
    void didFinishRecovery();

    /**
     * Called when the device has finished gathering hardware calibration information.
     */
    void didFinishGatheringDeviceInfo();

    /**
     * Called when a short button press occurred
     */
    void didReceiveShortButtonPressEvent();

    /**
     * Called when a long button press occurred
     */
    void didReceiveLongButtonPressEvent();

    /**
     * Function is called on each data packet the device transmits.
     *
     * @param value
     *            Instantaneous data received of sensor type.
     * @param type
     *            Type of sensor that data is for.
     */
    void dataReceivedForSensorType(double value,
                                   MERDeviceBLEProfile.MERDeviceSensorType type);
}
