/*
 * Bridge whose annotated methods a WebView's JavaScript can call; each forwards its data to the
 * registered callback and does nothing when none was given.
 */
package com.sytabex.breathometerapp.utils;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    private static final String LOG_TAG = "JavaScriptInterface";

    Context mContext;
    JavaScriptInterfaceCallback callback;

    // Instantiate the interface and set the context
    public JavaScriptInterface(Context c, JavaScriptInterfaceCallback cback) {
        mContext = c;
        callback = cback;
    }

    @JavascriptInterface
    public void receiveValueFromJs(String bacresult, String versionString) {
        Log.d(LOG_TAG, String.format("bac result %s", bacresult));
        Log.d(LOG_TAG, String.format("version %s", versionString));
        Log.d(LOG_TAG, versionString);

        if (callback != null) {
            // Result and version are joined with the DEL character U+007F, so the receiver has to
            // split on it; for example "0.05" and "1.2" arrive as "0.05" + U+007F + "1.2".
            callback.onGotResult(bacresult +  '\u007F' + versionString);
        }
    }

    @JavascriptInterface
    public void version(String versionString) {
        if (callback != null) {
            callback.onGotVersion(versionString);
        }
    }

    public interface JavaScriptInterfaceCallback {
        void onGotVersion(String version);
        void onGotResult(String result);
    }
}
