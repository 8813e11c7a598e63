/*
 * Helps with support email. sendEmail opens a system chooser for a prefilled email intent.
 * getDefaultEmailTemplate builds a body footer of app, device, user and serial-number details that
 * a caller can pass in as the body.
 */
package com.sytabex.breathometerapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.models.UserObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmailUtils {

    /**
     * This function sends an email to a given email address. The text included as an email subject
     * and also the email body.
     * @param activityContext
     * @param support_email_address
     * @param emailSubject
     * @param emailBody
     */
    public static boolean sendEmail(Context activityContext, String support_email_address, String emailSubject, String emailBody) {
        // The result only says whether the chooser could be started; it stays true even if the
        // user then backs out without sending.
        boolean mailSent = true;
        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that declare they handle email-style
        // messages.
        email.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in a
        // one-element array.
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { support_email_address });
        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        email.putExtra(Intent.EXTRA_TEXT, emailBody);
        try {
            activityContext.startActivity(Intent.createChooser(email, activityContext.getResources().getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            mailSent = false;
        }
        return mailSent;
    }



    public static String getDefaultEmailTemplate(Context activityContext) {

        String architecture = System.getProperty("os.arch");
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        String CPUabi = Build.CPU_ABI;
        String sdkCodeName = Build.VERSION.CODENAME;
        String sdkVersion = String.format("%d", Build.VERSION.SDK_INT);

        String serialNumber = DeviceController.sharedInstance(activityContext).storedSerialNumber();

        // HashMap iteration order is unspecified, so the footer lines need not come out in the
        // order they are put here.
        HashMap<String, String> deviceInfoMap = new HashMap<>();
        try {
            String appVersion = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0).versionName;
            deviceInfoMap.put("App version", appVersion);
        }
        catch (PackageManager.NameNotFoundException e) {}
        deviceInfoMap.put("Android model", model);
        deviceInfoMap.put("Product", product);
        deviceInfoMap.put("Manufacturer", manufacturer);
        deviceInfoMap.put("CPU", CPUabi);
        deviceInfoMap.put("SDK Codename", sdkCodeName);
        deviceInfoMap.put("SDK Version", sdkVersion);
        UserObject userObject = UserObject.load(activityContext.getApplicationContext());
        // The User ID line appears only when a stored user could be loaded.
        if (userObject != null) {
            deviceInfoMap.put("User ID", String.format("%d", userObject.getId()));
        }
        deviceInfoMap.put("Serial #", serialNumber);

        StringBuilder templateString = new StringBuilder();
        // Leading blank lines leave room above the separator for the user's own message; each
        // entry then becomes one "Key: value" line, for example "SDK Version: 30".
        templateString.append("\n\n\n\n");
        templateString.append("==================");
        templateString.append("\n\n");
        for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
            templateString.append(String.format("%s: %s\n", entry.getKey(), entry.getValue()));
        }
        return templateString.toString();
    }



}
