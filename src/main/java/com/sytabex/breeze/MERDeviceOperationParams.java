package com.sytabex.breeze;

/**
 * This class is used to store general parameters about the device and various
 * parameters such as timer lengths which are used when operating the device.
 */
public class MERDeviceOperationParams {

    enum MERDeviceStateType {
        /**
         * Not advertising and not connected
         */
        MERDeviceStateTypeNotAdvertising,

        /**
         * Advertising but not connected
         */
        MERDeviceStateTypeNotConnected,

        /**
         * Connected but not testing
         */
        MERDeviceStateTypeConnectedNotTesting,

        /**
         * Connected and testing
         */
        MERDeviceStateTypeConnectedAndTesting,

        /**
         * Connected, but testing is complete in reset/recovery phase
         */
        MERDeviceStateTypeConnectedRecovery
    }

    enum MERDeviceSensor1CalibrationPoint {
        MERDeviceSensor1CalibrationPoint1(0),

        MERDeviceSensor1CalibrationPoint2(1),

        MERDeviceSensor1CalibrationPoint3(2),

        MERDeviceSensor1CalibrationPoint4(3);

        public int value;
        private MERDeviceSensor1CalibrationPoint(int type) { this.value=type; }
    }

    /**
     * Notification which is sent when the app is going to the background.
     * Notify the MER device controller to disconnect.
     */
    public static final String NOTIFICATIONS_APP_GOING_BACKGROUND = "notificationAppGoingBackground";

    /**
     * Notification which is sent when the app has been brought back to the
     * foreground. Notify the MER device controller to reconnect if applicable.
     */
    public static final String NOTIFICATIONS_APP_GOING_FOREGROUND = "notificationAppGoingForeground";

    /**
     * Notification which is sent when the app is stopping.
     */
    public static final String NOTIFICATIONS_APP_GOING_STOPPING = "notificationAppGoingStopping";

    /**
     * Timeout in seconds after a disconnect before the device is forced to sleep.
     */
    public static final int kMERDeviceNotConnectedTimeoutDuration = 30;

    /**
     * The delay in sampling after a breath start is detected.
     */
    public static final int kMERDeviceBreathSampleDelay = 0;

    /**
     * If you started a breath, this parameter is the length in seconds the breath
     * will blow for.
     */
    public static final double kMERDeviceBlowDuration = 4.5;

    /**
     * Sensor 1 value at or below which sensor 1 counts as recovered.
     */
    public static final int kMERDeviceSensor1RecoveryThreshold = 1500;

    /**
     * Duration for running the proximity scan.
     */
    public static final int kMERDeviceProximityScanDuration = 1;

    /**
     * The period used for temperature based breath detection.
     */

    public static final int kMERDeviceTemperatureBreathDetectionPeriod = 5;


    /**
     * The number of data samples per second
     */
    public static final int kMERDeviceSamplesPerSecond = 9;

    /**
     * The length of time that it takes for sensor 1 to recover.
     */
    public static final int kMERDeviceRecoveryPeriod = 15;

    /**
     * Default values for name and manufacturer
     */
    public static final String kMERDeviceInfoDeviceNameDefault = "Breeze";
    public static final String kMERDeviceInfoDeviceManufacturerDefault = "Example Devices";

    /**
     * Default time in seconds to wait for a blow after a test has started
     */
    public static final int kMERDeviceNoBlowTimeoutDuration_Default = 30;

    /**
     * Lookup key for whether a breath was detected
     */
    public static final String kMERTestBreathDetectedKey = "breathDetected";

    /**
     * Lookup key for whether the sensor has recovered
     */
    public static final String kMERTestRecoveredKey = "recovered";

    /**
     * AutoBreathdetect default thresh hold
     */
    public final static double kFBreathDetectDefaultThresh = .2;

    /**
     * Lower bound for the AutoBreathdetect thresh hold
     */
    public final static double kFBreathDetectLowerBound = .1;

    /**
     * Upper bound for the AutoBreathdetect thresh hold
     */
    public final static int kFBreathDetectUpperBound = 1;

    /**
     * Auto detect blow time.
     */
    public final static int kMERDeviceAutoDetectBlowTime = 1;

    /**
     * Lower bound for the value of vbegin in determing whether it's within
     * acceptable parameters
     */
    public final static int kVBeginLowerBound = 500;

    /**
     * Upper bound for the value of vbegin in determing whether it's within
     * acceptable parameters
     */
    public final static int kVBeginUpperBound = 3300;

    /**
     * Version of the library
     */
    public final static String MER_LIBRARY_VERSION = "1.0.9";

    /**
     * Default web relay address
     */
    public static final String MER_ENGINEERING_RELAY_DEFAULT_IP = "http://192.168.1.199";

    public static final String MER_ENGINEERING_USER_DEFAULTS_TESTDB_IP_KEY = "MER_ENGINEERING_USER_DEFAULTS_TESTDB_IP_KEY";

    public static final String MER_ENGINEERING_USER_DEFAULTS_WEBRELAY_KEY = "MER_ENGINEERING_USER_DEFAULTS_WEBRELAY_KEY";

    public static final String MER_ENGINEERING_DEFAULT_SENSOR_1_SERIAL_NUMBER = "99999999999999999999";

    public static final String MER_ENGINEERING_DB_FACTORY_BASE_URL = "http://192.168.5.204";

    public static final String MER_ENGINEERING_DB_FACTORY_PATH = "/drinksmart/jsonread.jsp";

    public static final String MER_ENGINEERING_DB_BASE_URL = "http://engineering-db.example";

    public static final String MER_ENGINEERING_DB_LOCAL_BASE_URL = "http://192.168.1.6:5000";

    /**
     * Default calibration collection name
     */
    public static final String MER_ENGINEERING_DB_CALIBRATION_COLLECTION_NAME = "MP1";

    public static final String MER_ENGINEERING_DB_LOCAL_PATH = "/newTest";

    public static final int CAL_ROWS = 4;

    public static final double MER_BAC_TEMPERATURE_COMPENSATION_CONSTANT = 1.2;

    public static final double MER_BAC_TEMPERATURE_COMPENSATION_CONSTANT_LARGE = 1.6;

    public static final double MER_BAC_TEMPERATURE_COMPENSATION_TEMPATURE_CALIBRATION_APPROXIMATION = 82.6;

}
