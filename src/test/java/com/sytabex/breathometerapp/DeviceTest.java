/*
 * Tests the Original device path and several screens that need no Breeze. The Original is plugged
 * and unplugged with plugOriginal, and its answers come from static fields on
 * BreathoComLib.Device, so a test that changes a field puts it back in a finally block. Other
 * tests step through device selection and the tutorial. Further tests check the copied BAC script,
 * the start and notice flow, the device-info rows, the Breeze error screen and the tell-a-friend
 * text. Stored choices and flags are read back from settings.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.breathometerapp.mydevice.DeviceInfoFragment;
import com.sytabex.breathometerapp.mydevice.MyDeviceRow;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;
import com.syntek.BreathoComLib.BreathoComLib;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DeviceTest extends AppTestCase {

    private String startText() {
        return text(R.id.start_sytabex).getText().toString();
    }

    @Test
    public void selectDeviceLeadsToTutorialStartPairingOrTheShop() throws Exception {
        signIn();
        launchPastNotice();
        waitForScreen(SelectDeviceFragment.class);

        // With no tutorial flag, choosing the Original stores the type and shows the tutorial
        // first.
        click(R.id.select_device_original);
        waitForScreen(TutorialFragment.class);
        assertEquals("Original", settings().getString("selectedDeviceType", null));
        activity.onBackPressed();
        waitForScreen(SelectDeviceFragment.class);

        // Once the flag is set, the same button goes straight to the start screen.
        settings().edit().putBoolean("SAW_ORIGINAL_TUTORIAL", true).commit();
        click(R.id.select_device_original);
        waitForScreen(StartFragment.class);
        activity.onBackPressed();
        waitForScreen(SelectDeviceFragment.class);

        click(R.id.select_device_breeeze);
        waitForScreen(BreezePairingFragment.class);
        assertEquals("Breeze", settings().getString("selectedDeviceType", null));
        activity.onBackPressed();
        waitForScreen(SelectDeviceFragment.class);

        click(R.id.select_device_buy_button);
        // getNextStartedActivity takes the intent the buy button started from the shadow's queue.
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
    }

    @Test
    public void pluggingTheOriginalInRunsTheHandshakeToReady() throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        // Before the device is plugged in, the start button asks the user to connect it.
        assertEquals(activity.getString(R.string.start_connect_sytabex), startText());

        plugOriginal(true);
        waitForText(R.id.start_sytabex, activity.getString(R.string.start_start));
        // The stored serial is the library's numeric serial as a string.
        assertEquals(String.valueOf(BreathoComLib.Device.serialNumber), settings().getString("pairedDeviceSerialKey", null));

        // Unplugging brings back the connect prompt.
        plugOriginal(false);
        waitForText(R.id.start_sytabex, activity.getString(R.string.start_connect_sytabex));
    }

    @Test
    public void originalWithAFlatBatteryCannotStart() throws Exception {
        // A battery voltage of 60 makes the start button show the low-battery text instead of
        // start.
        BreathoComLib.Device.batteryVoltage = 60;
        try {
            signIn();
            chooseDevice("Original");
            launchPastNotice();
            waitForScreen(StartFragment.class);
            plugOriginal(true);
            waitForText(R.id.start_sytabex, activity.getString(R.string.start_low_battery));
        } finally {
            // The field is static and outlives this test, so 75 is put back even when a wait
            // fails.
            BreathoComLib.Device.batteryVoltage = 75;
        }
    }

    @Test
    public void tutorialPagesToItsEndAndIsNotShownAgainForThatDevice() throws Exception {
        signIn();
        launchPastNotice();
        waitForScreen(SelectDeviceFragment.class);
        click(R.id.select_device_original);
        TutorialFragment tutorial = waitForScreen(TutorialFragment.class);
        ViewPager pager = (ViewPager) tutorial.getView().findViewById(R.id.pager);
        // Four pages, indexed 0 to 3.
        assertEquals(4, pager.getAdapter().getCount());

        // Each right arrow moves one page, checked for pages 1, 2 and 3; the left arrow then goes
        // back from 3 to 2.
        for (int page = 1; page < 4; page++) {
            click(R.id.tutorial_pager_right_arrow);
            assertEquals(page, pager.getCurrentItem());
        }
        click(R.id.tutorial_pager_left_arrow);
        assertEquals(2, pager.getCurrentItem());
        click(R.id.tutorial_pager_right_arrow);
        click(R.id.tutorial_pager_done);

        waitForScreen(StartFragment.class);
        // Only the tutorial for the chosen device is marked as seen.
        assertTrue(settings().getBoolean("SAW_ORIGINAL_TUTORIAL", false));
        assertFalse(settings().getBoolean("SAW_BREEZE_TUTORIAL", false));
    }

    @Test
    public void startScreenKeepsTheBacScriptAndLeadsOnlyToTheNotice() throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        final File dir = activity.getDir("filesdir", Context.MODE_PRIVATE);
        // The start screen writes the script into the app's private dir; the test waits for the
        // file before reading it.
        waitFor(() -> new File(dir, "adjustBAC.js").exists());
        // The copy must match the asset in the source tree, read relative to the working
        // directory; trim ignores leading and trailing whitespace.
        assertEquals(Files.readString(Path.of("src/main/assets/adjustBAC.js"), StandardCharsets.UTF_8).trim(),
                Files.readString(new File(dir, "adjustBAC.js").toPath(), StandardCharsets.UTF_8).trim());
        assertTrue(new File(dir, "adjustBAC.html").exists());

        plugOriginal(true);
        waitForText(R.id.start_sytabex, activity.getString(R.string.start_start));
        // Start leads to the notice screen and records who is being tested: self here, friend from
        // the second button.
        click(R.id.start_sytabex);
        waitForScreen(DisabledFragment.class);
        assertEquals("self", settings().getString("currentlyTesting", null));
        click(R.id.disabled_continue_button);
        waitForScreen(StartFragment.class);

        click(R.id.start_for_a_friend);
        waitForScreen(DisabledFragment.class);
        assertEquals("friend", settings().getString("currentlyTesting", null));
    }

    @Test
    public void deviceInfoFillsInWhenTheDeviceBecomesReady() throws Exception {
        signIn();
        chooseDevice("Original");
        // A stored paired serial is set before launch, and the device icon is then expected in the
        // action bar.
        settings().edit().putString("pairedDeviceSerialKey", "20140521").commit();
        launchPastNotice();
        waitForScreen(StartFragment.class);

        View deviceIcon = activity.getActionBar().getCustomView().findViewById(R.id.action_bar_device_into);
        assertEquals(View.VISIBLE, deviceIcon.getVisibility());
        deviceIcon.performClick();
        DeviceInfoFragment info = waitForScreen(DeviceInfoFragment.class);
        assertEquals(View.VISIBLE, text(R.id.my_device_connect_device_message).getVisibility());
        ListView rows = (ListView) info.getView().findViewById(R.id.my_device_list);
        // Two rows before the device is ready; plugging in adds a third, with battery at row 1.
        assertEquals(2, rows.getAdapter().getCount());

        plugOriginal(true);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        MyDeviceRow battery = (MyDeviceRow) rows.getAdapter().getItem(1);
        assertEquals(activity.getString(R.string.my_device_battery_level), battery.getText());
        // The expected level for the library's default battery voltage.
        assertEquals("71%", battery.getValue());
    }

    @Test
    public void breezeErrorScreenShowsTheCodeAndMailsIt() throws Exception {
        launch();
        // The fragment is set up before it is shown.
        BreezeErrorFragment error = new BreezeErrorFragment();
        error.setErrorCode("3");
        error.setErrorMessage("NVRAM error");
        error.setIsContactUsButtoVisable(true);
        activity.next(error);
        waitForScreen(BreezeErrorFragment.class);
        assertEquals("3", text(R.id.breeze_error_code).getText().toString());
        assertEquals("NVRAM error", text(R.id.breeze_error_message).getText().toString());

        click(R.id.breeze_error_contact_us);
        // The started intent wraps the email intent in EXTRA_INTENT; its text must end with a
        // newline and the error code.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n3"));
    }

    @Test
    public void tellAFriendShowsItsText() throws Exception {
        launch();
        activity.next(new TellAFriendFragment());
        waitForScreen(TellAFriendFragment.class);
        // Looks for a view showing exactly the notice string anywhere in the fragment's view tree.
        assertTrue(hasText(activity.getCurrentFragment().getView(), activity.getString(R.string.notice)));
    }

    /**
     * Searches depth-first; a TextView, including a Button, matches only when its whole text
     * equals the given string, and other views or empty groups give false.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
