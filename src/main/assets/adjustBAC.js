// The BAC script of the app. The server's /api/dynamic_breeze_bac serves newer versions.
var ADJUST_BAC_VERSION = "1.0";

// Reports the script's version to the app.
function androidVersion() {
    MyAndroid.version(ADJUST_BAC_VERSION);
}

// Answers the BAC for a Breeze test: this version applies no correction to the
// BAC the calibration plane gives.
function androidAdjustBAC(serial, uncorrectedBAC, humidityAtStart, firmwareVersion, vStart,
                          firstSensor1Value, lastSensor1Value, firstHumiditySample,
                          sensor1SampleData, calPoints, planeParameters) {
    MyAndroid.receiveValueFromJs(String(uncorrectedBAC), ADJUST_BAC_VERSION);
}
