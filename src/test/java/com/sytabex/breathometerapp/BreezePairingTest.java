package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;
import com.sytabex.breeze.MERDeviceBLEProfile;

import org.junit.Test;

public class BreezePairingTest extends AppTestCase {

    private BreezePairingFragment openPairing() throws Exception {
        signIn();
        chooseDevice("Breeze");
        launchPastNotice();
        return waitForScreen(BreezePairingFragment.class);
    }

    /** Pairs the app with the Breeze from the pairing screen, up to "CONNECTED!". */
    static void pair(AppTestCase test, BreezeDevice breeze) throws Exception {
        test.waitFor(() -> !org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
                .getLeScanCallbacks().isEmpty());
        breeze.advertise(-50);
        test.waitFor(breeze::hasConnectionRequest);
        breeze.acceptConnection();
        test.idle();
        breeze.send(MERDeviceBLEProfile.MERIDIAN_BATTERY_VOLTAGE_CHAR, 2900);
        test.idle();
    }

    @Test
    public void breezeFoundIsConnectedItsSerialStoredThenTheTutorial() throws Exception {
        BreezeDevice.phone(true, true);
        BreezeDevice breeze = new BreezeDevice("Breeze 0042", "00:11:22:33:44:55");
        BreezePairingFragment pairing = openPairing();
        assertEquals(View.VISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_pair_view).getVisibility());

        pair(this, breeze);
        waitForText(R.id.pairing_state_textview, "CONNECTED!");
        assertEquals(BreezeDevice.SERIAL, settings().getString("pairedDeviceSerialKey", null));
        assertTrue(DeviceController.sharedInstance(activity).isConnected());
        assertEquals(BreezeDevice.FIRMWARE, DeviceController.sharedInstance(activity).firmwareVersion(activity));

        waitForScreen(TutorialFragment.class);
        assertTrue(settings().getBoolean("SAW_BREEZE_TUTORIAL", false));
        click(R.id.tutorial_pager_right_arrow);
        click(R.id.tutorial_pager_right_arrow);
        click(R.id.tutorial_pager_done);
        waitForScreen(StartFragment.class);
        assertEquals(activity.getString(R.string.start_start), text(R.id.start_sytabex).getText().toString());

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
        far.advertise(-90);
        near.advertise(-40);
        waitFor(() -> far.hasConnectionRequest() || near.hasConnectionRequest());
        assertTrue(near.hasConnectionRequest());
        assertFalse(far.hasConnectionRequest());
    }

    @Test
    public void bluetoothOffShowsTheTurnOnView() throws Exception {
        BreezeDevice.phone(true, false);
        BreezePairingFragment pairing = openPairing();
        assertEquals(View.VISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_off_view).getVisibility());
        assertEquals(View.INVISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_pair_view).getVisibility());
    }

    @Test
    public void phoneWithoutBleShowsTheNotAvailableView() throws Exception {
        BreezeDevice.phone(false, true);
        BreezePairingFragment pairing = openPairing();
        assertEquals(View.VISIBLE, pairing.getView().findViewById(R.id.pairing_bluetooth_not_available).getVisibility());
    }
}
