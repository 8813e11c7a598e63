/*
 * Tests the Breeze pairing screen against a simulated BreezeDevice. Each test first sets up the
 * phone with BreezeDevice.phone, then builds devices and opens the pairing screen. The shared pair
 * helper runs the handshake in order: wait for the app's scan, advertise, wait for a connection
 * request, accept it, then send a battery notification. The tests check the stored serial and the
 * tutorial, the choice between two devices, button broadcasts, repeated failing reads, switching
 * back to the Original device, and the views for Bluetooth off or without BLE support.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.settings.SettingFragment;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;
import com.sytabex.breeze.MERDeviceBLEProfile;
import com.sytabex.breeze.MERDeviceController;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BreezePairingTest extends AppTestCase {

    /**
     * Needs BreezeDevice.phone to have run, so the screen sees the BLE feature, the adapter state
     * and the bound service.
     */
    private BreezePairingFragment openPairing() throws Exception {
        signIn();
        chooseDevice("Breeze");
        launchPastNotice();
        return waitForScreen(BreezePairingFragment.class);
    }

    /** Pairs the app with the Breeze from the pairing screen, up to "CONNECTED!". */
    static void pair(AppTestCase test, BreezeDevice breeze) throws Exception {
        // Advertising before the app registers a scan callback would reach no callback, so this
        // waits for one.
        test.waitFor(() -> !org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
                .getLeScanCallbacks().isEmpty());
        breeze.advertise(-50);
        test.waitFor(breeze::hasConnectionRequest);
        breeze.acceptConnection();
        // Gives the app time to discover and read the services before the battery notification.
        test.idle();
        // Reaches the app only once it has enabled battery notifications; 2900 matches the
        // starting value.
        breeze.send(MERDeviceBLEProfile.MERIDIAN_BATTERY_VOLTAGE_CHAR, 2900);
        test.idle();
    }

    @Test
    public void breezeFoundIsConnectedItsSerialStoredThenTheTutorial() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice breeze = new BreezeDevice("Breeze 0042", "00:11:22:33:44:55");
        BreezePairingFragment pairing = openPairing();
        // The pair view shows before any device is found.
        assertEquals(View.VISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_pair_view).getVisibility());

        pair(this, breeze);
        waitForText(R.id.pairing_state_textview, "CONNECTED!");
        // The serial read from the device-info characteristic is stored under
        // pairedDeviceSerialKey.
        assertEquals(BreezeDevice.SERIAL, settings().getString("pairedDeviceSerialKey", null));
        assertTrue(DeviceController.sharedInstance(activity).isConnected());
        assertEquals(BreezeDevice.FIRMWARE, DeviceController.sharedInstance(activity).firmwareVersion(activity));

        // With no tutorial flag set, a first pairing leads on to the Breeze tutorial, which sets
        // its flag.
        waitForScreen(TutorialFragment.class);
        assertTrue(settings().getBoolean("SAW_BREEZE_TUTORIAL", false));
        // Two right-arrow clicks, then done, leave the tutorial for the start screen.
        click(R.id.tutorial_pager_right_arrow);
        click(R.id.tutorial_pager_right_arrow);
        click(R.id.tutorial_pager_done);
        waitForScreen(StartFragment.class);
        assertEquals(activity.getString(R.string.start_start), text(R.id.start_sytabex).getText().toString());

        // After the device goes away, the start button asks the user to turn the Breeze on.
        breeze.disconnect();
        waitForText(R.id.start_sytabex, activity.getString(R.string.start_turn_on_breeze));
    }

    @Test
    public void theNearestOfSeveralBreezesIsChosen() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice far = new BreezeDevice("Breeze 0001", "00:11:22:33:44:01");
        BreezeDevice near = new BreezeDevice("Breeze 0042", "00:11:22:33:44:42");
        openPairing();
        waitFor(() -> !org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
                .getLeScanCallbacks().isEmpty());
        // The far device advertises at -90 first, then 100 ms of looper time pass before the near
        // one advertises at -40; the app must connect to the stronger signal only.
        far.advertise(-90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        near.advertise(-40);
        // Waiting for either request means a request to the wrong device also ends the wait and
        // then fails the asserts.
        waitFor(() -> far.hasConnectionRequest() || near.hasConnectionRequest());
        assertTrue(near.hasConnectionRequest());
        assertFalse(far.hasConnectionRequest());
    }

    @Test
    public void buttonPressesReachTheApp() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice breeze = new BreezeDevice("Breeze 0042", "00:11:22:33:44:55");
        openPairing();
        pair(this, breeze);
        final List<Integer> heard = new ArrayList<>();
        // Registered after pairing, so only later broadcasts are counted; -1 marks a broadcast
        // without the extra.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getIntExtra(MERDeviceController.MERDeviceControllerIntentExtra, -1));
            }
        }, new IntentFilter(MERDeviceController.MERDeviceControllerIntentFilter));

        // A value of 1 on the short-press characteristic must arrive as the short-press intent.
        breeze.send(MERDeviceBLEProfile.MERIDIAN_BUTTON_SHORT_PRESS_CHAR, 1);
        idle();
        assertTrue(heard.contains(MERDeviceController.MERDeviceControllerIntents.kMERDeviceButtonShortPress.value));
    }

    @Test
    public void aReadThatKeepsFailingIsTriedThriceThenTheConnectionIsRetried() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice breeze = new BreezeDevice("Breeze 0042", "00:11:22:33:44:55");
        // Set before pairing, so every read of the model characteristic fails from the first
        // connection on.
        breeze.failing = MERDeviceBLEProfile.MERIDIAN_DEVICE_INFO_SERVICE_MODEL_CHAR;
        openPairing();
        pair(this, breeze);
        // Runs 10 s of main-looper time so the app's retries can play out; exactly three failed
        // reads are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, breeze.failedReads);
    }

    @Test
    public void switchingToTheOriginalLetsTheBreezeGo() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice breeze = new BreezeDevice("Breeze 0042", "00:11:22:33:44:55");
        // Both tutorial flags are set, so pairing goes straight to the start screen.
        settings().edit().putBoolean("SAW_BREEZE_TUTORIAL", true).putBoolean("SAW_ORIGINAL_TUTORIAL", true).commit();
        openPairing();
        pair(this, breeze);
        waitForScreen(StartFragment.class);

        ListView menu = (ListView) activity.findViewById(R.id.menu_items);
        // Relies on fixed positions: menu row 4 opens settings, and settings row 0 opens device
        // selection.
        menu.performItemClick(null, 4, 4);
        idle();
        ListView rows = (ListView) waitForScreen(SettingFragment.class).getView().findViewById(R.id.setting_list);
        rows.performItemClick(null, 0, 0);
        idle();
        waitForScreen(SelectDeviceFragment.class);
        click(R.id.select_device_original);
        waitForScreen(StartFragment.class);
        // Choosing the Original drops the Breeze controller, and the Breeze controller can no
        // longer start a test.
        assertNull(DeviceController.sharedInstance(activity).meridianDeviceController);
        assertFalse(MERDeviceController.getInstance().isAbleToStartTest());
    }

    @Test
    public void bluetoothOffShowsTheTurnOnView() throws Exception {
        BreezeDevice.phone(true, false);
        BreezePairingFragment pairing = openPairing();
        // With Bluetooth off, the turn-on view shows and the pair view is hidden.
        assertEquals(View.VISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_off_view).getVisibility());
        assertEquals(View.INVISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_pair_view).getVisibility());
    }

    @Test
    public void phoneWithoutBleShowsTheNotAvailableView() throws Exception {
        BreezeDevice.phone(false, true);
        BreezePairingFragment pairing = openPairing();
        // Without the BLE feature, the not-available view shows.
        assertEquals(View.VISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_not_available).getVisibility());
    }
}
