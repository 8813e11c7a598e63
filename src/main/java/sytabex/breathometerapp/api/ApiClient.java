/*
 * Wraps the app's REST backend with one shared client. Each public call builds an ApiRequest
 * holding an HTTP verb, a path relative to a base URL, an optional JSON body made by Gson, and an
 * ApiResponseBlock callback, then passes it to performRequest. When the device is offline the
 * request never reaches the network: the callback runs at once with the no-connection code.
 * Otherwise an ApiRequestThread sends the call with the stored access token as a header, reads the
 * whole reply as text, and starts the callback on a new thread with the status code and that text.
 * The base URL and the token come from the "sytabexPreferences" shared preferences and are read
 * once, when the single instance is built.
 */
package sytabex.breathometerapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.models.UserObject;
import com.sytabex.breathometerapp.utils.GPSHandler;
import com.sytabex.breeze.MERTest;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The single instance comes from sharedClient. Its fields are read by the request threads, so the
 * base URL is fixed once built, and the token can change between requests.
 */
public class ApiClient {
    /**
     * Created lazily on the first sharedClient call; it keeps the Context passed on that call.
     */
    private static ApiClient apiClient;
    private static final String LOG_TAG = "SYTABEX_API_CLIENT";
    private String baseUrl;
    private Gson gson;
    /**
     * Sent as a header on every request while non-null; null until one is saved or set.
     */
    private String accessToken;
    /**
     * Bound to the main looper; only used to post an errorBlock, so that path alone reaches the
     * main thread.
     */
    private Handler handler;
    private Context context;

    /**
     * The only verbs apiRequest can build; a request with any other value reaches no HTTP method.
     */
    protected enum ApiRequestMethod {
        GET, POST, PUT
    }

    private ApiClient(Context context) {
        this.context = context;

        //set base path
        String defaultBaseUrl = "https://api.staging-service.example";
        // A saved "apiBaseUrl" preference overrides the built-in base, so the backend can be
        // switched without rebuilding.
        this.baseUrl = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE).getString("apiBaseUrl", defaultBaseUrl);

        // Create Gson
        gson = new Gson();

        // Create main thread handler
        handler = new Handler(context.getMainLooper());

        // load access_token
        SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
        // A null here means requests go out without the auth header until setAccessToken is
        // called.
        this.accessToken = settings.getString("sytabexAccessToken", null);
    }

    /*
    // Session Calls
     */
    public void createSession(String email, String password, ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/session");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);

        String requestBody = gson.toJson(params);

        // Only responseBlock is set; errorBlock stays null, so a failure reaches the caller
        // through responseBlock.
        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.POST;
        request.resourcePath = resourcePath;
        request.requestBody = requestBody;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /**
     * Unlike the other calls, this path has no /api prefix and ends in .json.
     */
    public void forgotPassword(String email, ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/users/password.json");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        String requestBody = gson.toJson(params);

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.POST;
        request.resourcePath = resourcePath;
        request.requestBody = requestBody;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /*
    // Managing the Client
     */

    public static ApiClient sharedClient(Context context) {
        // Later calls return this instance and ignore their own Context argument.
        if (apiClient == null) {
            apiClient = new ApiClient(context);
        }

        return apiClient;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Updates the in-memory token used by the next request and writes it with commit, which blocks
     * the calling thread until it is saved.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;

        SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sytabexAccessToken", accessToken);
        editor.commit();
    }

    /**
     * Checks whether a network connection is available or being established.
     * @return boolean true if online
     */
    public boolean isOnline() {
        // A network that is still connecting counts as online, so a request can pass this check
        // and still fail while executing.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * All public calls end here. Offline, the callback gets CODE_NO_CONNECTION and runs on a fresh
     * background thread, not the main thread, with resultString left as it was.
     */
    private void performRequest(ApiRequest request) {
        if (!isOnline()) {
            request.responseBlock.resultCode = ApiResponseBlock.CODE_NO_CONNECTION;
            Thread responseThread = new Thread(request.responseBlock);
            responseThread.start();
        } else {
            apiRequest(request);
        }
    }

    /*
    // User Calls
     */
    public void userCreate(String name, String email, String password, String gender, ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/users");

        // Gender is optional: when null its key is left out of the JSON rather than sent.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);

        if (gender != null) {
            params.put("gender", gender);
        }

        String requestBody = gson.toJson(params);

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.POST;
        request.resourcePath = resourcePath;
        request.requestBody = requestBody;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /**
     * No body; the server can only tell whose record to return from the access-token header.
     */
    public void getCurrentUser(ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/user");

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.GET;
        request.resourcePath = resourcePath;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /**
     * The whole UserObject is serialized by Gson and sent as a PUT to the same path that
     * getCurrentUser reads.
     */
    public void userUpdate(UserObject user, ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/user");

        String requestBody = gson.toJson(user);

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.PUT;
        request.resourcePath = resourcePath;
        request.requestBody = requestBody;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /**
     * The external token is sent under the key "access_token" to a separate connect endpoint.
     */
    public void userCreateWithFacebookToken(String facebookToken, ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/facebook_connect");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", facebookToken);

        String requestBody = gson.toJson(params);

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.POST;
        request.resourcePath = resourcePath;
        request.requestBody = requestBody;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /*
    // Measurement Calls
     */

    public void measurementsGet(ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/measurements.json");

        // Same path as measurementsCreate, but a GET with no body.
        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.GET;
        request.resourcePath = resourcePath;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /*
    // Device Calls
     */

    public void deviceGet(String deviceSerial, ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/devices/%s.json", deviceSerial);

        // The serial is put into the path as given, e.g. "AB12" gives "/api/devices/AB12.json"; it
        // is not URL-encoded.
        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.GET;
        request.resourcePath = resourcePath;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /*
    // Measurement Calls
     */

    public void measurementsCreate(String label, Double rawBAC, String bacString,
                                   Double measurementValue, double fpIndex, String jsVersion,
                                   ApiResponseBlock resultBlock) {

        // This overload gathers the serial, time, app version, location and sensor data itself,
        // then hands everything to the full overload below.
        DeviceController deviceController = DeviceController.sharedInstance(context);

        String deviceSerialNumber = deviceController.storedSerialNumber();

        // "hh" with "aa" gives a 12-hour clock with an AM/PM marker in device local time, so 3 PM
        // gives hour "03" followed by "PM".
        CharSequence s  = DateFormat.format("yyyy-MM-dd hh:mm:ss aa",new Date());
        String testDate = s.toString();

        String appType = "Android";

        // Stays "0" if the package lookup throws, so app_version is always sent.
        String appVersion = "0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch (Exception ignored){}

        // With no fix yet, the location is replaced by 0,0, so lat and lng are always present.
        Location location = GPSHandler.sharedGPSHandler(context).getUpdatedLocation();

        if (location == null){
            location = new Location("gps");
            location.setLatitude(0);
            location.setLongitude(0);
        }

        double batteryMV = 0;
        ArrayList<Double>measurementData = null;
        ArrayList<Double>calibPoints = null;
        // Breeze devices supply samples, calibration points and battery level from the last test
        // of meridianDeviceController; any other type reads them from originalDeviceController.
        if (DeviceController.currentDeviceType(context) == DeviceController.DeviceType.Breeze) {
            measurementData = deviceController.meridianDeviceController.getLastTest()._sensor1SampleData;
            calibPoints = deviceController.meridianDeviceController.getLastTest()._calibration.calibrationPoints();
            batteryMV = deviceController.meridianDeviceController._device.batteryMV;
        }
        else
        {
            measurementData = deviceController.originalDeviceController.getAllMeasurements();
            calibPoints = deviceController.originalDeviceController.getCalibrationPoints();
            batteryMV = deviceController.originalDeviceController.getBatteryVoltage();
        }

        // The label, BAC values, fpIndex and jsVersion pass through unchanged; the rest come from
        // the values gathered above.
        measurementsCreate(measurementData,
                testDate, deviceSerialNumber,
                location.getLatitude(), location.getLongitude(),
                calibPoints,
                appType, rawBAC, bacString, label,
                batteryMV, appVersion,
                measurementValue, fpIndex, jsVersion,
                resultBlock);
    }

    /**
     * Stops GPS updates as soon as any location broadcast arrives, so one fix is taken per
     * getLocationReady call.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // location received, stop GPS updates
            GPSHandler.sharedGPSHandler(context).stop();

        }
    };

    /**
     * The receiver is registered before GPS starts, so a location broadcast sent right after start
     * is not missed.
     */
    public void getLocationReady(){

        LocalBroadcastManager.getInstance(context).registerReceiver(gpsReceiver, new IntentFilter(GPSHandler.NOTIFICATION_LOCATION_RECEIVED));
        GPSHandler.sharedGPSHandler(context).start(context,false);
    }

    public void measurementsCreate(ArrayList<Double> measurementData,
                                   String measuredAt, String deviceSerialNumber,
                                   double lat, double lng, ArrayList<Double>calibPoints,
                                   String appType, double rawBAC, String bacString,
                                   String label, double batteryMV, String appVersion,
                                   double measurementValue, double fpIndex,
                                   String javaScriptVersion,
                                   ApiResponseBlock resultBlock) {
        // setup request
        String resourcePath = String.format("/api/measurements.json");

        // Values are Objects so Gson writes lists as JSON arrays and doubles as numbers.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("measurement_data", measurementData);
        data.put("measurement_at", measuredAt);
        data.put("device_serial_number", deviceSerialNumber);
        data.put("lat", lat);
        data.put("lng", lng);
        data.put("calibration_points", calibPoints);
        data.put("app_type", appType);
        data.put("value", rawBAC);
        data.put("value_displayed", bacString);
        data.put("subject", label);
        data.put("battery_level", batteryMV);
        data.put("app_version", appVersion);
        data.put("measurement_value", measurementValue);
        data.put("fp_index", fpIndex);
        // May be overwritten below by the stored "adjustBacVersion" preference, which takes
        // precedence over this argument when present.
        data.put("adjust_bac_version", javaScriptVersion);
        // The enum name is lowercased, e.g. Breeze gives "breeze".
        data.put("device_type", DeviceController.currentDeviceType(context).toString().toLowerCase());
        data.put("phone_model", android.os.Build.MODEL);
        // The SDK level is sent as a string, e.g. 21 gives "21".
        data.put("phone_version", String.format("%d", Build.VERSION.SDK_INT));


        SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);

        String jsVersion = settings.getString("adjustBacVersion", null);
        if (jsVersion != null) {
            data.put("adjust_bac_version", jsVersion);
        }

        // Breeze tests add begin and end sensor values and any humidity and temperature series.
        if (DeviceController.currentDeviceType(context) == DeviceController.DeviceType.Breeze) {
            MERTest merTest = DeviceController.sharedInstance(context).meridianDeviceController.getLastTest();


            int vbegin = merTest.firstSensor1Value();
            int vend = merTest.lastSensor1Value();

            data.put("measurement_vbegin", vbegin);
            data.put("measurement_vend", vend);

            data.put("breath_detect_method", "Temperature");

            ArrayList<Double> arrayHumidity = merTest._humiditySampleData;
            if (arrayHumidity != null) {
                data.put("humidity_data", arrayHumidity);

                // An empty list is still sent as humidity_data, but humidity_vbegin is added only
                // when there is a first sample.
                if (arrayHumidity.size() > 0) {
                    Double humdityValue = arrayHumidity.get(0);
                    data.put("humidity_vbegin", humdityValue);
                }

            }

            ArrayList<Double> arrayTemp = merTest._tempSampleData;
            if (arrayTemp != null) {
                data.put("temp_data", arrayTemp);

                // Same rule as humidity: temp_vbegin is the first sample, present only for a
                // non-empty list.
                if (arrayTemp.size() > 0) {
                    Double tempValue = arrayTemp.get(0);
                    data.put("temp_vbegin", tempValue);
                }

            }
        }

        String requestBody = gson.toJson(data);

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.POST;
        request.resourcePath = resourcePath;
        request.requestBody = requestBody;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    // dynamic BAC script download

    public void downloadJavaScript(ApiResponseBlock resultBlock) {
        // The caller gets the downloaded script as the response text in its result block.
        String resourcePath = String.format("/api/dynamic_breeze_bac");

        ApiRequest request = new ApiRequest();
        request.method = ApiRequestMethod.GET;
        request.resourcePath = resourcePath;
        request.responseBlock = resultBlock;

        // make request
        this.performRequest(request);
    }

    /*
    // Base Request Logic
     */

    private void apiRequest(final ApiRequest request) {
        // Each request gets its own thread and its own HttpClient, so calls run in parallel and
        // share no connection state.
        ApiRequestThread requestThread = new ApiRequestThread() {
            public void run() {
                ApiResponse result = new ApiResponse();
                HttpClient httpClient = new DefaultHttpClient();
                HttpRequestBase method = null;

                String resourcePath = String.format("%s%s", baseUrl, request.resourcePath);

                // Determine method for client
                if (request.method.equals(ApiRequestMethod.GET)) {
                    method = new HttpGet(resourcePath);

                } else if (request.method.equals(ApiRequestMethod.POST)) {
                    method = new HttpPost(resourcePath);
                    // A body is attached only when one was built; a POST without one goes out
                    // empty.
                    if (request.requestBody != null) {
                        try {
                            ((HttpPost) method).setEntity(new StringEntity(request.requestBody, "UTF8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // completedRequest ignores a null result, so in this case the callback
                            // is not started.
                            this.completedRequest(null);

                            return;
                        }
                    }

                } else if (request.method.equals(ApiRequestMethod.PUT)) {
                    method = new HttpPut(resourcePath);
                    if (request.requestBody != null) {
                        try {
                            ((HttpPut) method).setEntity(new StringEntity(request.requestBody, "UTF8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            this.completedRequest(null);

                            return;
                        }
                    }

                } else {
                    result.error = new Exception("Undefined Method for Request");
                    this.completedRequest(result);
                }

                // Set the appropriate headers
                method.setHeader("Content-Type", "application/json");
                // Without a token the request is sent unauthenticated; the server decides what it
                // then allows.
                if (accessToken != null) {
                    method.setHeader("X-Brth-Auth-Token", accessToken);
                }

                // Execute the request
                HttpResponse httpResponse = null;
                try {
                    httpResponse = httpClient.execute(method);
                    // Any status code, including 4xx and 5xx, counts as a completed response here;
                    // callers must read resultCode to tell success from rejection.
                    result.responseCode = httpResponse.getStatusLine().getStatusCode();

                    HttpEntity entity = httpResponse.getEntity();
                    InputStream is = null;
                    is = entity.getContent();

                    BufferedReader reader = null;
                    // No charset is given, so the body is decoded with the platform default.
                    InputStreamReader inputStreamReader = new InputStreamReader(is);
                    StringBuilder sb = new StringBuilder();

                    reader = new BufferedReader(inputStreamReader);
                    String line = null;
                    // readLine drops line terminators, and each line gets "\n" back, so "a\r\nb"
                    // becomes "a\nb\n".
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    result.responseString = sb.toString();
                    // The block is attached only after a full read; if an exception occurs first,
                    // result.resultBlock stays null and completedRequest starts nothing, so the
                    // catch branch is the only callback.
                    result.resultBlock = request.responseBlock;
                    result.resultBlock.resultCode = result.responseCode;
                } catch (Exception e) {
                    e.printStackTrace();

                    // None of the calls in this class set errorBlock, so they all take the else
                    // branch.
                    if (request.errorBlock != null) {
                        String errorString = String.format("{\"errorCode\": \"%d\", \"errorMessage\": \"%s\"}", httpResponse.getStatusLine().getStatusCode(), e.getLocalizedMessage());
                        request.errorBlock.resultString = errorString;
                        handler.post(request.errorBlock);
                    } else {
                        result.error = e;
                        // the request failed: the caller hears of it as of no connection
                        request.responseBlock.resultCode = ApiResponseBlock.CODE_NO_CONNECTION;
                        new Thread(request.responseBlock).start();
                    }
                }
                // Closes this request's connections, since the client is not reused.
                httpClient.getConnectionManager().shutdown();

                // On success this starts the callback thread with the status code and text.
                this.completedRequest(result);

                super.run();
            }
        };

        requestThread.start();
    }

    private class ApiRequestThread extends Thread {
        /**
         * Starts the callback only when the result is non-null, has no error and has a block; it
         * copies in the text and code before starting a new thread for it.
         */
        public void completedRequest(ApiResponse result) {
            if (result != null) {
                if (result.error == null) {
                    if (result.resultBlock != null) {
                        result.resultBlock.resultString = result.responseString;
                        result.resultBlock.resultCode = result.responseCode;

                        Thread responseThread = new Thread(result.resultBlock);
                        responseThread.start();
                    }
                }
            }
        }
    }

    /**
     * The description of one call, filled in by a public method and read by the request thread.
     */
    private class ApiRequest {
        public ApiRequestMethod method;
        public String resourcePath;
        public String requestBody;
        public ApiResponseBlock responseBlock = null;
        public ApiResponseBlock errorBlock = null;
    }

    /**
     * Carries the outcome from the request thread to completedRequest; error set means no callback
     * is started from there.
     */
    private class ApiResponse {
        public int responseCode;
        public String responseString = null;
        public Exception error = null;
        public ApiResponseBlock resultBlock;
    }
}
