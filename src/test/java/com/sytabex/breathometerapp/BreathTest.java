/*
 * Robolectric tests of the breath test for both device types: the Original, plugged in through the
 * headset jack and read through BreathoComLib's sensor voltages, and the Breeze, paired and fed
 * characteristic values through BreezeDevice. Each flow test signs in, chooses the device,
 * launches past the notice, enters at HasItBeen20MinutesFragment and follows Blow to Results,
 * checking the shown BAC and the measurement posted to the server. Other tests drive the Original
 * controller's poll classification, the 20-minute reminder, the result bands, and MERTest's breath
 * detection and BAC on their own.
 */
package com.sytabex.breathometerapp;

import static com.sytabex.breeze.MERDeviceBLEProfile.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.apis.original.OriginalDeviceController;
import com.sytabex.breathometerapp.models.Measurement;
import com.sytabex.breeze.BreezeSamples;
import com.sytabex.breeze.MERTest;
import com.syntek.BreathoComLib.BreathoComLib;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

/** The breath test, from behind the switched-off notice: its tests begin at HasItBeen20MinutesFragment. */
public class BreathTest extends AppTestCase {

    /**
     * sensorVoltages is static and outlives a test; this puts back the sequence the default
     * Original test expects, after tests that replace it.
     */
    @After
    public void restoreTheOriginal() {
        BreathoComLib.Device.sensorVoltages = new double[]{200, 180, 150, 120, 100, 90};
    }

    /**
     * The Start button's text changing to the start string marks the plugged-in Original as ready.
     */
    private void connectedOriginal() throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        plugOriginal(true);
        waitForText(R.id.start_sytabex, activity.getString(R.string.start_start));
    }

    /**
     * Pushes the question screen directly instead of tapping Start, then answers it.
     */
    private void answerHasItBeen20Minutes(int button) throws Exception {
        activity.next(new HasItBeen20MinutesFragment());
        waitForScreen(HasItBeen20MinutesFragment.class);
        click(button);
    }

    /**
     * The screen shows .05 while the posted value is 0.045; the posted date must lie within two
     * minutes of now.
     */
    @Test
    public void originalTestWarmsUpTakesTheBreathAndPostsTheResult() throws Exception {
        connectedOriginal();
        answerHasItBeen20Minutes(R.id.has_it_been_yes);
        waitForScreen(CalibrationFragment.class);
        waitForScreen(BlowFragment.class);
        assertEquals(View.VISIBLE, text(R.id.blow_counter).getVisibility());

        waitForScreen(ResultsFragment.class);
        assertEquals(".05", text(R.id.results_result).getText().toString());
        assertEquals(activity.getString(R.string.results_likely_displaying), text(R.id.results_alcohol_level_text).getText().toString());

        waitFor(() -> !server.measurementsOf("ann@example.com").isEmpty());
        Map<String, Object> posted = server.measurementsOf("ann@example.com").get(0);
        assertEquals("original", posted.get("device_type"));
        assertEquals(0.045, (Double) posted.get("value"), 1e-9);
        // Round-trips the posted fields through Gson into the app's Measurement model, to check
        // its date parses.
        Measurement stored = new Gson().fromJson(new Gson().toJson(posted), Measurement.class);
        assertNotNull(stored.getDate());
        assertTrue(Math.abs(stored.getDate().getTime() - System.currentTimeMillis()) < 120000);
    }

    /**
     * The voltages 85 then 80 are a reading the app classes as a false positive, so the error
     * shows the false-positive heading and detail.
     */
    @Test
    public void originalUnsteadyReadingShowsTheFalsePositiveTexts() throws Exception {
        BreathoComLib.Device.sensorVoltages = new double[]{85, 80};
        connectedOriginal();
        answerHasItBeen20Minutes(R.id.has_it_been_yes);
        waitForScreen(BlowFragment.class);
        waitFor(() -> view(R.id.blow_error).getVisibility() == View.VISIBLE
                && text(R.id.blow_error_heading).getText().toString().equals(
                activity.getString(R.string.blow_error_false_positive_false_positive_heading)));
        assertEquals(activity.getString(R.string.blow_error_false_positive_false_positive_detail),
                text(R.id.blow_error_detail).getText().toString());
    }

    /**
     * Runs one poll cycle on the controller: warm-up is started and cancelled at once to skip its
     * wait, polling runs for one simulated second, and the BAC callback is read at once, so it
     * must have run before processBACResultWithBlock returns.
     */
    private OriginalDeviceController.DevicePollResult poll(OriginalDeviceController original, double... voltages) {
        BreathoComLib.Device.sensorVoltages = voltages;
        original.warmupWithBlock(() -> { });
        original.cancelWarmupBlock();
        original.startPolling();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        original.stopPolling();
        // A one-element array lets the lambda store into a local.
        final OriginalDeviceController.DevicePollResult[] result = new OriginalDeviceController.DevicePollResult[1];
        original.processBACResultWithBlock((bac, pollResult, fpIndex) -> result[0] = pollResult);
        return result[0];
    }

    /**
     * The same unsteady reading gives FalsePositive twice and HyperFalsePositive the third time,
     * so the controller keeps state between polls; a steady reading afterwards is Positive again.
     */
    @Test
    public void originalReadingsSplitIntoNegativePositiveAndFalsePositive() throws Exception {
        connectedOriginal();
        // The controller the app holds, already connected by connectedOriginal.
        OriginalDeviceController original = DeviceController.sharedInstance(activity).originalDeviceController;
        assertEquals(OriginalDeviceController.DevicePollResult.Negative, poll(original, 200, 10));
        assertEquals(OriginalDeviceController.DevicePollResult.Positive, poll(original, 200, 90));
        assertEquals(OriginalDeviceController.DevicePollResult.FalsePositive, poll(original, 85, 80));
        assertEquals(OriginalDeviceController.DevicePollResult.FalsePositive, poll(original, 85, 80));
        assertEquals(OriginalDeviceController.DevicePollResult.HyperFalsePositive, poll(original, 85, 80));
        assertEquals(OriginalDeviceController.DevicePollResult.Positive, poll(original, 200, 90));
    }

    /**
     * Baseline temperature voltage; blow rises 20 above it and the short-breath test falls 20
     * below it.
     */
    private static final int BREATH_COLD = 2500;

    /** The Breeze blows: temperature rises (breath found) while sensor 1 falls from 2000 to 1300. */
    private void blow(BreezeDevice breeze) {
        // While testing, the first sensor 1 value becomes the test's start, posted below as
        // measurement_vbegin 2000.
        breeze.send(MERIDIAN_HUMIDITY_VOLTAGE_CHAR, 4000);
        breeze.send(MERIDIAN_SENSOR_1_VOLTAGE_CHAR, 2000);
        // Steady readings first, so the rise that follows has a baseline over the detection
        // period.
        for (int i = 0; i < 6; i++) {
            breeze.send(MERIDIAN_TEMPERATURE_VOLTAGE_CHAR, BREATH_COLD);
        }
        breeze.send(MERIDIAN_TEMPERATURE_VOLTAGE_CHAR, BREATH_COLD + 20);
        // Lets the app act on the breath start before sensor 1 falls.
        idle();
        // Seven values, 1900 down to 1300; with the 2000 above, the first and last sensor 1 values
        // are 2000 and 1300, the two inputs of the BAC.
        for (int v = 1900; v >= 1300; v -= 100) {
            breeze.send(MERIDIAN_SENSOR_1_VOLTAGE_CHAR, v);
        }
        idle();
    }

    /**
     * Signs in with the Breeze chosen and its tutorial marked seen, so launch goes to pairing,
     * then pairs through BreezePairingTest.pair.
     */
    private BreezeDevice pairedBreeze() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice breeze = new BreezeDevice("Breeze 0042", "00:11:22:33:44:55");
        signIn();
        chooseDevice("Breeze");
        settings().edit().putBoolean("SAW_BREEZE_TUTORIAL", true).commit();
        launchPastNotice();
        waitForScreen(BreezePairingFragment.class);
        BreezePairingTest.pair(this, breeze);
        waitForScreen(StartFragment.class);
        return breeze;
    }

    /**
     * First and last sensor 1 values of 2000 and 1300 give .070 on screen, and both are posted as
     * measurement_vbegin and measurement_vend.
     */
    @Test
    public void breezeTestFindsTheBreathAndGivesTheBacOfTheCalibrationPlane() throws Exception {
        BreezeDevice breeze = pairedBreeze();
        answerHasItBeen20Minutes(R.id.has_it_been_yes);
        waitForScreen(BlowFragment.class);
        assertEquals(activity.getString(R.string.blow_flow_when_you_are_ready), text(R.id.blow_instructions).getText().toString());

        blow(breeze);
        // The counter shows once the temperature rise has marked the breath as found.
        assertEquals(View.VISIBLE, view(R.id.blow_counter_frame).getVisibility());
        waitFor(() -> view(R.id.blow_analyzing).getVisibility() == View.VISIBLE);

        waitForScreen(ResultsFragment.class);
        assertEquals(".070", text(R.id.results_result).getText().toString());
        waitFor(() -> !server.measurementsOf("ann@example.com").isEmpty());
        Map<String, Object> posted = server.measurementsOf("ann@example.com").get(0);
        assertEquals("breeze", posted.get("device_type"));
        assertEquals(2000.0, (Double) posted.get("measurement_vbegin"), 0);
        assertEquals(1300.0, (Double) posted.get("measurement_vend"), 0);
    }

    @Test
    public void shortBreezeBreathShowsTheErrorAndRetryStartsAgain() throws Exception {
        BreezeDevice breeze = pairedBreeze();
        answerHasItBeen20Minutes(R.id.has_it_been_yes);
        waitForScreen(BlowFragment.class);

        blow(breeze);
        // Drops the temperature voltage below the baseline right after the rise, so the breath
        // ends almost as soon as it began and the app shows the error.
        breeze.send(MERIDIAN_TEMPERATURE_VOLTAGE_CHAR, BREATH_COLD - 20);
        breeze.send(MERIDIAN_SENSOR_1_VOLTAGE_CHAR, 1200);
        idle();
        assertEquals(View.VISIBLE, view(R.id.blow_error).getVisibility());

        click(R.id.blow_retry);
        // Retry returns to the ready state, with the blowing view and the first instruction.
        assertEquals(View.VISIBLE, view(R.id.blow_blowing).getVisibility());
        assertEquals(activity.getString(R.string.blow_flow_when_you_are_ready), text(R.id.blow_instructions).getText().toString());
    }

    @Test
    public void reminderPostsTheTimeToTestNotificationIn20Minutes() throws Exception {
        connectedOriginal();
        // Answering no shows the offer of a reminder; accepting it with the yes button schedules
        // the alarm.
        answerHasItBeen20Minutes(R.id.has_it_been_no);
        assertEquals(View.VISIBLE, text(R.id.has_it_been_would_you_like).getVisibility());
        click(R.id.has_it_been_yes);
        waitForScreen(StartFragment.class);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Whole minutes: time passes between scheduling and this line, so 20 minutes can come out
        // as 19.
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 19 && minutes <= 20);

        // Fires the alarm's PendingIntent by hand, as Robolectric records alarms without firing
        // them.
        alarm.operation.send();
        idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Time to test", shadowOf(posted.get(0)).getContentText().toString());
    }

    /**
     * One BAC per band: 0 is good to go, 0.02 some alcohol, 0.05 and 0.1 the two higher bands; the
     * get-home-safe link shows from 0.05 up and the should-be-back line for any BAC above 0.
     */
    @Test
    public void resultBandsFollowTheBac() throws Exception {
        signIn();
        chooseDevice("Original");
        // launch, not launchPastNotice: each result screen is pushed directly over whatever is
        // showing.
        launch();
        double[] bacs = {0.0, 0.02, 0.05, 0.1};
        int[] texts = {R.string.results_good_to_go, R.string.results_some_alcohol_detected,
                R.string.results_likely_displaying, R.string.results_dont_think_about_it};
        int[] homeSafe = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < bacs.length; i++) {
            ResultsFragment results = new ResultsFragment();
            results.setCalculatedBAC(bacs[i]);
            results.setRawBAC(bacs[i]);
            activity.next(results, false);
            waitForScreen(ResultsFragment.class);
            assertEquals(activity.getString(texts[i]), text(R.id.results_alcohol_level_text).getText().toString());
            assertEquals(homeSafe[i], view(R.id.results_get_home_safe).getVisibility());
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, text(R.id.results_should_be_back).getVisibility());
        }
        // Done on the last result screen returns to Start.
        click(R.id.results_done);
        waitForScreen(StartFragment.class);
    }

    /**
     * Checks MERTest apart from the app: a calibration built from two byte arrays for the BAC,
     * then breath detection from temperature samples alone.
     */
    @Test
    public void merTestFindsTheBreathInTheTemperatureAndTheBacOnTheCalibrationPlane() {
        MERTest test = MERTest.merTestWithCalibration(com.sytabex.breeze.MERCalibration.calibrationWithData(
                new byte[]{20, 0, 15, 0, 20, 0, 12, 0, 18, 0, 15, 0, 22, 0, 10, 0},
                new byte[]{0, 50, 0, 0, 0, 80, 0, 0, 0, 30, 0, 0, 1, 20, 0, 0}));
        // No breath yet, so both times are null and the duration is 0.
        assertEquals(0, test.breathDuration(), 0);
        // 2000 and 1300 give 0.07, matching the .070 the Breeze flow test shows; the smaller fall
        // of 1800 to 1600 gives 0.02.
        assertEquals(0.07, BreezeSamples.bacFor(test, 2000, 1300), 1e-9);
        assertEquals(0.02, BreezeSamples.bacFor(test, 1800, 1600), 1e-9);

        // No calibration is needed to detect the breath.
        MERTest breath = new MERTest();
        for (double t : new double[]{77, 77, 77, 77, 77, 77.1}) {
            BreezeSamples.temperature(breath, t);
        }
        // Not yet significant; adding 77.3 makes the rise over the period reach the threshold.
        assertTrue(!breath.hasTemperatureSignificantlyChanged());
        BreezeSamples.temperature(breath, 77.3);
        assertTrue(breath.hasTemperatureSignificantlyChanged());
        assertTrue(!breath.hasTemperatureInflectionOccured());
        // The falling run brings the change over the period down to the negative threshold, so the
        // peak counts as passed.
        for (double t : new double[]{77.3, 77.2, 77.1, 77.0, 76.9}) {
            BreezeSamples.temperature(breath, t);
        }
        assertTrue(breath.hasTemperatureInflectionOccured());
    }
}
