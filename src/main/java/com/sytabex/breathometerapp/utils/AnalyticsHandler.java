/*
 * Sends analytics events to Mixpanel, using a client looked up on each call with the token from
 * Constants. trackEvent passes the caller's properties through as given. trackEventWithDeviceInfo
 * builds its own properties: firmware version, device type, app version code and phone model.
 */
package com.sytabex.breathometerapp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sytabex.breathometerapp.Constants;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsHandler {

    public static void trackEvent(Context activityContext, String eventName, JSONObject extraData) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activityContext, Constants.getMixpanelToken());
        mixpanel.track(eventName, extraData);
    }

    public static void trackEventWithDeviceInfo(Context activityContext, String eventName) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activityContext, Constants.getMixpanelToken());
        JSONObject props = new JSONObject();

        DeviceController deviceController = DeviceController.sharedInstance(activityContext);
        PackageManager manager = activityContext.getPackageManager();
        // If the package lookup or any JSON put throws, the rest of the properties are skipped,
        // but the event is still tracked below with whatever was added so far.
        try {
            PackageInfo info = manager.getPackageInfo(activityContext.getPackageName(), 0);
            // Firmware version is added only when non-null, so the key is then absent rather than
            // null; the getter is called a second time to read the value.
            if (deviceController.firmwareVersion(activityContext) != null) {
                props.put("firmware_version", deviceController.firmwareVersion(activityContext));
            }
            props.put("device_type", DeviceController.currentDeviceType(activityContext));
            props.put("app_version", info.versionCode);
            props.put("phone_model", Build.MODEL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mixpanel.track(eventName, props);
    }
}
