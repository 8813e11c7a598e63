/*
 * Checks the settings screen and two app services. Each settings row opens its screen, starts an
 * email chooser or shows the version. Screen and navigation events land in Mixpanel's local SQLite
 * queue with device properties and stay there after the activity is destroyed. ApiClient.deviceGet
 * answers with a device's record or with 404. openSettings taps start-menu position 4 and returns
 * the settings list. tapRow opens one row and backs out, so each call starts from a freshly opened
 * list.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.sytabex.breathometerapp.settings.SettingFragment;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

public class SettingsTest extends AppTestCase {

    private ListView openSettings() throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.menu_items);
        menu.performItemClick(null, 4, 4);
        idle();
        return (ListView) waitForScreen(SettingFragment.class).getView().findViewById(R.id.setting_list);
    }

    /**
     * Waiting for the settings screen after going back makes sure the next openSettings call
     * starts from a settled state.
     */
    private void tapRow(int position, Class<? extends BaseFragment> screen) throws Exception {
        openSettings().performItemClick(null, position, position);
        idle();
        waitForScreen(screen);
        activity.onBackPressed();
        waitForScreen(SettingFragment.class);
    }

    @Test
    public void settingsRowsLeadWhereTheySay() throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);

        tapRow(0, SelectDeviceFragment.class);
        tapRow(1, ForgotPasswordFragment.class);
        tapRow(2, TutorialFragment.class);
        openSettings().performItemClick(null, 3, 3);
        idle();
        // The About row is identified by its first paragraph of text rather than by any view id.
        assertTrue(DeviceTest.hasText(waitForScreen(AboutFragment.class).getView(), activity.getString(R.string.about_1)));
        activity.onBackPressed();

        ListView rows = openSettings();
        rows.performItemClick(null, 4, 4);
        // The started intent is a chooser, and the actual email intent is wrapped in its
        // EXTRA_INTENT; the subject names the chosen device.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Question About My Original Sytabex", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // The version row is built straight from the adapter without being shown; its last child
        // holds the value, "1.0".
        ViewGroup versionRow = (ViewGroup) rows.getAdapter().getView(5, null, rows);
        assertEquals("1.0", ((TextView) versionRow.getChildAt(versionRow.getChildCount() - 1)).getText().toString());
    }

    /**
     * Reads Mixpanel's database read-only and parses each row's data column as JSON. A database
     * file that does not exist yet gives an empty list, so waitFor simply keeps polling. The
     * cursor is closed by try-with-resources and the database in the finally block.
     */
    private List<JSONObject> queuedEvents() throws Exception {
        File database = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        List<JSONObject> events = new ArrayList<>();
        if (!database.exists()) {
            return events;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            db.close();
        }
        return events;
    }

    /**
     * Returns the first queued event with a matching "event" name, or null if none matches, which
     * is what the waits test against.
     */
    private JSONObject queued(String name) throws Exception {
        for (JSONObject event : queuedEvents()) {
            if (name.equals(event.getString("event"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void screensAndNavigationReachMixpanelsQueueWithTheDeviceProperties() throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        openSettings();

        waitFor(() -> queued("navigation_StartFragment") != null && queued("StartFragment") != null);
        JSONObject properties = queued("StartFragment").getJSONObject("properties");
        assertEquals("Original", properties.getString("device_type"));
        // Under Robolectric, Build.MODEL is "robolectric", so this checks the value is taken from
        // the phone.
        assertEquals("robolectric", properties.getString("phone_model"));
        assertTrue(queued("DisabledFragment") != null);

        // After the activity is destroyed and half a second has passed, the event must still be in
        // the database file, so the queue survives the activity.
        controller.pause().stop().destroy();
        controller = null;
        Thread.sleep(500);
        assertTrue(queued("navigation_StartFragment") != null);
    }

    @Test
    public void deviceGetAnswersTheDevicesRecord() throws Exception {
        Map<String, Object> user = signIn();
        Map<String, Object> fields = new HashMap<>();
        fields.put("device_serial_number", "BRZ0042");
        fields.put("device_type", "breeze");
        fields.put("measurement_at", "2026-12-10 09:30:00 PM");
        server.addMeasurement(user, fields);
        launch();

        // Each callback stores itself in its slot once it runs; index is copied into a final
        // variable so the anonymous class can capture it.
        final ApiResponseBlock[] answers = new ApiResponseBlock[2];
        String[] serials = {"BRZ0042", "UNKNOWN"};
        for (int i = 0; i < 2; i++) {
            final int index = i;
            ApiClient.sharedClient(activity).deviceGet(serials[i], new ApiResponseBlock() {
                @Override
                public void run() {
                    answers[index] = this;
                }
            });
        }
        waitFor(() -> answers[0] != null && answers[1] != null);
        assertTrue(answers[0].isResponseOK());
        JSONObject record = new JSONObject(answers[0].resultString);
        assertEquals("BRZ0042", record.getString("serial_number"));
        assertEquals("breeze", record.getString("device_type"));
        // A serial the server does not know gives a 404 result code instead of a record.
        assertEquals(404, answers[1].resultCode);
    }
}
