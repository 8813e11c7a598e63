package com.sytabex.breathometerapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ApiServer;
import stubserver.YelpServer;

/**
 * Starts each test from a clean app: the singletons the app keeps in static
 * fields are dropped, and the settings are empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Pairs of class name and static field. Each field is set to null before every test, so the
     * next shared-instance call builds a fresh object instead of one left over from an earlier
     * test.
     */
    private static final String[][] SINGLETONS = {
            {"sytabex.breathometerapp.api.ApiClient", "apiClient"},
            {"com.sytabex.breathometerapp.apis.DeviceController", "deviceController"},
            {"com.sytabex.breathometerapp.apis.original.OriginalDeviceController", "instance"},
            {"com.sytabex.breeze.MERDeviceController", "instance"},
            {"com.sytabex.breathometerapp.YelpHTTPClient", "instance"},
            {"com.sytabex.breathometerapp.utils.GPSHandler", "sharedGpsInstance"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    /**
     * One stub server of each kind serves all tests. Each is reset before every test.
     */
    protected static final ApiServer server = new ApiServer();
    protected static final YelpServer yelp = new YelpServer();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What the app threw on its own threads: on a phone, each would end the app. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // A static field takes null as its target.
            field.set(null, null);
        }
        // Collects what the app throws on its own threads, so finishActivity can fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server.reset();
        // Points the app at the stub servers. A test may overwrite these before launching.
        settings().edit().putString("apiBaseUrl", server.baseUrl()).putString("yelpBaseUrl", yelp.baseUrl()).commit();
    }

    @After
    public void finishActivity() {
        if (controller != null) {
            // The activity is taken down before the crash check, so throws during teardown are
            // counted as well.
            controller.pause().stop().destroy();
        }
        assertTrue("the app crashed: " + crashes, crashes.isEmpty());
    }

    protected SharedPreferences settings() {
        // The same private preferences file the app reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
    }

    /** An account on the server whose token the app has stored. */
    protected Map<String, Object> signIn() {
        Map<String, Object> user = server.addUser("Ann Lee", "ann@example.com", "longenough");
        settings().edit().putString("sytabexAccessToken", (String) user.get("auth_token")).commit();
        return user;
    }

    protected void chooseDevice(String deviceType) {
        settings().edit().putString("selectedDeviceType", deviceType).commit();
    }

    /** Plugs the Original into (or out of) the headset jack. */
    protected void plugOriginal(boolean in) {
        // The state extra is 1 for plugged in and 0 for unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
        idle();
    }

    /** Launches the app and taps on past the switched-off notice. */
    protected MainActivity launchPastNotice() {
        launch();
        click(R.id.disabled_continue_button);
        return activity;
    }

    protected View view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    protected TextView text(int id) {
        return (TextView) activity.getCurrentFragment().getView().findViewById(id);
    }

    protected void waitForText(final int id, final String text) throws Exception {
        waitFor(() -> text.equals(text(id).getText().toString()));
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, in steps of 100 ms, until the condition holds (at most 30 s). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Each round moves the looper's clock on 100 ms so delayed posts run. The 10 ms sleep
        // gives the app's threads real time to work. After 30 s of real time the test fails.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Runs whatever the last step posted.
        idle();
    }

    /** Idles the main looper, as waitFor does, for this many milliseconds of real time: the app's threads answer meanwhile. */
    protected void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition looks only at the real clock, not at the app's state.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits until the current screen is of the given class. */
    protected <T extends BaseFragment> T waitForScreen(final Class<T> screen) throws Exception {
        // A fragment can be current before its view exists, so both must hold.
        waitFor(() -> activity.getCurrentFragment().getClass() == screen && activity.getCurrentFragment().getView() != null);
        return screen.cast(activity.getCurrentFragment());
    }

    protected void click(int id) {
        View view = activity.getCurrentFragment().getView().findViewById(id);
        // A hidden view fails the test instead of being clicked in code.
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        idle();
    }
}
