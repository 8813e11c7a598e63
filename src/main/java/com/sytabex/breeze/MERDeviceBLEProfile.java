/*
 * Gathers the fixed identifiers used to talk to the device over Bluetooth Low Energy: two string
 * keys, enums for sensor, error, calibration and metadata kinds, and UUIDs for services and
 * characteristics. Every UUID constant is built once, during class initialization. The five short
 * identifiers go through paddedUUIDFromString to get their full 128-bit form, and all the others
 * are parsed as written. No call has to be made before the constants can be read.
 */
package com.sytabex.breeze;

import java.util.UUID;

public class MERDeviceBLEProfile {
    /**
     * Both keys hold their own names as their text, so the two keys are distinct strings.
     */
    public static final String kMERDeviceNotificationSensorTypeKey = "kMERDeviceNotificationSensorTypeKey";
    public static final String kMERDeviceNotificationDataKey = "kMERDeviceNotificationDataKey";

    // Enumerations of sensor types
    public enum MERDeviceSensorType {
        /**
         * Each constant carries an explicit code in value, from 0x00 to 0x04. The codes match the
         * ordinals here, but because the constructor sets value, inserting or reordering constants
         * changes ordinal() and leaves value unchanged.
         */
        MERDeviceSensor1(0x00),
        MERDeviceSensor2(0x01),
        MERDeviceBattery(0x02),
        MERDeviceTemperature(0x03),
        MERDeviceHumidity(0x04);

        public int value;
        private MERDeviceSensorType(int value) {
            this.value = value;
        }
    }

    // Enumerations of error types
    public enum MERDeviceMetaErrorType {
        /**
         * These constants, like those of the two enums below, have no explicit code. Their
         * ordinal() follows declaration order and shifts if a constant is inserted or moved.
         */
        MERDeviceNVRAMError,
        MERDeviceBLEError,
        MERDeviceSensor1Error,
        MERDeviceTempHumidityError
    }

    // Enumerations of calibration data types
    public enum MERDeviceCalibrationType {
        MERDeviceSensor1CalibrationData,
        MERDeviceTempHumidityCalibrationData
    }

    // Enumerations of device metadata types
    public enum MERDeviceMetaType {
        MERDeviceModel,
        MERDeviceFirmwareVersion,
        MERDeviceManufacturerName,
        MERDeviceSerialNumber,
        MERDeviceSensor1SerialNumber
    }

    // Expands a short (16-bit) UUID to the full Bluetooth base UUID; longer strings are returned unchanged
    public static String paddedUUIDFromString(String uuidString) {
        // The test looks only at length, not at content, and a null argument throws
        // NullPointerException here.
        if (uuidString.length() <= 4) {
            // For example, "180A" becomes "0000180A-0000-1000-8000-00805F9B34FB", which fills the
            // first eight-digit group. Only four-character input fills that group exactly; two
            // characters, for example, leave it six digits long.
            return "0000" + uuidString + "-0000-1000-8000-00805F9B34FB";
        }else {
            // The text is not checked here, so a malformed full string is rejected only by the
            // UUID.fromString call that receives it.
            return uuidString;
        }
    }
    /**
     * These five fields are the only ones built from short identifiers. A static method can be
     * called from these initializers wherever it sits in the class. If UUID.fromString rejects any
     * string, it throws IllegalArgumentException during class initialization, which makes the
     * whole class fail to load rather than leaving one constant null.
     */
    public static final UUID MERIDIAN_DEVICE_INFO_SERVICE = UUID.fromString(paddedUUIDFromString("180A"));
    public static final UUID MERIDIAN_DEVICE_INFO_SERVICE_MODEL_CHAR = UUID.fromString(paddedUUIDFromString("2A24"));
    public static final UUID MERIDIAN_DEVICE_INFO_SERVICE_DEVICE_SERIAL_NUMBER_CHAR = UUID.fromString(paddedUUIDFromString("2A25"));
    public static final UUID MERIDIAN_DEVICE_INFO_SERVICE_MANUF_NAME_CHAR = UUID.fromString(paddedUUIDFromString("2A29"));
    public static final UUID MERIDIAN_DEVICE_INFO_SERVICE_FIRMWARE_VERSION_CHAR = UUID.fromString(paddedUUIDFromString("2A26"));
    /**
     * From here on every identifier is a full 128-bit string passed straight to UUID.fromString
     * without padding, so each must be written in the complete 8-4-4-4-12 form.
     */
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_STATE_CHAR = UUID.fromString("C8B4DF19-4ECC-487B-B306-9C97AD783E14");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_STATE_CHAR = UUID.fromString("0E26D960-A7B9-0A8E-2346-79C2D38FB9B4");
    /**
     * The unbonded group and the bonded group each have two characteristics per colour, numbered 1
     * and 2, giving twelve LED identifiers before the sleep and timeout ones.
     */
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_REDLED1_CHAR = UUID.fromString("C4191531-3DF4-4F40-A0A4-A59667F5E661");
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_REDLED2_CHAR = UUID.fromString("9A2CF8F4-ABBC-4391-B81C-6CEED7FB7EDD");
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_GREENLED1_CHAR = UUID.fromString("D15441CE-3363-45D5-8E4E-00ED1CB2FFEE");
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_GREENLED2_CHAR = UUID.fromString("E0877412-EF34-461E-A1F0-D481DC156BB2");
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_BLUELED1_CHAR = UUID.fromString("0393C1D6-6B4E-45C8-BEBF-68D8055BC15B");
    public static final UUID MERIDIAN_NOT_CONNECTED_UNBONDED_BLUELED2_CHAR = UUID.fromString("00B2D15F-FB64-48D8-8EB5-96BAA229C46B");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_REDLED1_CHAR = UUID.fromString("502BB7B7-3B7C-49CE-BC86-8599EA63C3E7");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_REDLED2_CHAR = UUID.fromString("CC219C19-9485-48EC-9790-3774AB7D1B7A");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_GREENLED1_CHAR = UUID.fromString("9B8AE49F-C5AD-474E-A184-D03C4AA8CDC7");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_GREENLED2_CHAR = UUID.fromString("1BBD828E-4EDE-4789-942B-D2C0155C8EB8");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_BLUELED1_CHAR = UUID.fromString("718C6774-25C6-4501-853E-181B229A301E");
    public static final UUID MERIDIAN_NOT_CONNECTED_BONDED_BLUELED2_CHAR = UUID.fromString("65F89691-94ED-4E3E-ACEA-F9272DC50CC2");
    public static final UUID MERIDIAN_SLEEP_STATE_CHAR = UUID.fromString("A7316758-E376-7293-524F-ADB7C9C8CE08");
    public static final UUID MERIDIAN_NO_CONNECT_SLEEP_TIMEOUT_CHAR = UUID.fromString("74B6B3B1-6A24-529D-1B43-386330D8EA97");
    public static final UUID MERIDIAN_NO_CONNECT_PAIR_TIMEOUT_CHAR = UUID.fromString("B6AA798F-01FA-4450-95D7-76240EFA5830");
    public static final UUID MERIDIAN_BUTTON_LONG_PRESS_THRESHOLD_CHAR = UUID.fromString("99C5A29A-6107-5992-0341-6B84FE08886D");
    public static final UUID MERIDIAN_BUTTON_SHORT_PRESS_CHAR = UUID.fromString("73CB8D01-0889-99B4-B646-9DA8355F25F1");
    public static final UUID MERIDIAN_BUTTON_LONG_PRESS_CHAR = UUID.fromString("12C853BF-E6E3-9693-6547-4C777275CFED");
    /**
     * The sensor 1, battery, humidity and temperature identifiers group a reading, a sample period
     * or calibration data per source, matching the kinds named in the enums above.
     */
    public static final UUID MERIDIAN_SENSOR_1_SERIAL_NUMBER_CHAR = UUID.fromString("CE43CE17-2548-4DAD-BFA8-8FA15AA6CE43");
    public static final UUID MERIDIAN_SENSOR_1_VOLTAGE_CHAR = UUID.fromString("296C5AAA-0D70-29B0-B34C-D8B546D66847");
    public static final UUID MERIDIAN_SENSOR_1_SAMPLE_PERIOD_CHAR = UUID.fromString("58476F50-161A-EBBE-E34A-825A20554307");
    public static final UUID MERIDIAN_SENSOR_1_CALIBRATION_DATA_CHAR = UUID.fromString("F317141A-3CE2-96AA-DF49-1C8D3ACEDC6E");
    public static final UUID MERIDIAN_SENSOR_1_GAIN_CHAR = UUID.fromString("D50853A9-E80D-E9B1-894F-37CD65327D14");
    public static final UUID MERIDIAN_BATTERY_VOLTAGE_CHAR = UUID.fromString("3329A7D4-96ED-7E91-6E48-A796BEA2D620");
    public static final UUID MERIDIAN_BATTERY_SAMPLE_PERIOD_CHAR = UUID.fromString("2B26CB25-016D-BDB4-E241-99D1D845B87B");
    public static final UUID MERIDIAN_HUMIDITY_VOLTAGE_CHAR = UUID.fromString("EB88D880-8EDE-DCAA-8C4C-CFA7F5D36EB2");
    public static final UUID MERIDIAN_TEMPERATURE_VOLTAGE_CHAR = UUID.fromString("929D581D-5A09-D28A-524C-A8F01B5D89A9");
    public static final UUID MERIDIAN_TEMPERATURE_HUMIDITY_CALIBRATION_CHAR = UUID.fromString("DA98B7FA-F8F6-AB94-5242-E48D0F3C4A51");
    public static final UUID MERIDIAN_TEMPERATURE_HUMIDITY_SAMPLE_PERIOD_CHAR = UUID.fromString("D2321E8A-CF88-5EBB-324C-D936632EE643");
    /**
     * A second set of six colour characteristics follows the status, mode and length ones, and
     * none of its names ties it to a bonding state.
     */
    public static final UUID MERIDIAN_LED_STATUS_CHAR = UUID.fromString("AA4FD907-44B5-29B9-614B-D9922CAB97F4");
    public static final UUID MERIDIAN_LED_MODE_CHAR = UUID.fromString("587ED049-1945-D191-F241-280EBB4B0F0D");
    public static final UUID MERIDIAN_LED_LENGTH_CHAR = UUID.fromString("407DD57B-17A4-45A9-BFE7-223831084F84");
    public static final UUID MERIDIAN_LED_RED1_CHAR = UUID.fromString("CB0E5315-EC2B-4F5A-98CB-7829AC57CA62");
    public static final UUID MERIDIAN_LED_RED2_CHAR = UUID.fromString("85550B55-86EF-41F2-B55B-D9A44C92A212");
    public static final UUID MERIDIAN_LED_GREEN1_CHAR = UUID.fromString("CDCBA28A-109D-4566-A2EC-7E5E2F787013");
    public static final UUID MERIDIAN_LED_GREEN2_CHAR = UUID.fromString("D9201DC8-8EA9-404E-A55A-22F660046C59");
    public static final UUID MERIDIAN_LED_BLUE1_CHAR = UUID.fromString("3EA6789D-D370-440A-9A11-1DA39B8954EE");
    public static final UUID MERIDIAN_LED_BLUE2_CHAR = UUID.fromString("60B78F3F-34D8-4B3B-9421-419D1C72C016");
    /**
     * Only the error identifiers have their own service constant in this class. The other custom
     * characteristics above are declared without one.
     */
    public static final UUID MERIDIAN_DEVICE_ERROR_SERVICE = UUID.fromString("A38A3298-8BA6-4E0B-945B-3773537EC9E0");
    public static final UUID MERIDIAN_DEVICE_ERROR_SERVICE_NVRAM_CHAR = UUID.fromString("A188B18E-E643-4A97-94AF-D0B772FBE992");
    public static final UUID MERIDIAN_DEVICE_ERROR_SERVICE_BLE_CHAR = UUID.fromString("938F75E3-4E9F-4BF2-864A-4703C1A1DDA0");
    public static final UUID MERIDIAN_DEVICE_ERROR_SERVICE_SENSOR1_CHAR = UUID.fromString("668729F8-85BD-4E42-943D-97B3660D038C");
    public static final UUID MERIDIAN_DEVICE_ERROR_SERVICE_SENSOR2_CHAR = UUID.fromString("35138894-6ED5-4AC0-907A-504D95B97E19");
    /**
     * Each of the five error characteristics is named for one error source, while
     * MERDeviceMetaErrorType names four sources, so code that maps between them cannot rely on a
     * one-to-one match.
     */
    public static final UUID MERIDIAN_DEVICE_ERROR_SERVICE_TEMP_HUMIDITY_CHAR = UUID.fromString("7ED581F3-DA19-47F1-8C97-A063C43E108A");
}
