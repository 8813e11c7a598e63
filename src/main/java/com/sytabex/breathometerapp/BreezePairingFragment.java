/*
 * Runs the Breeze pairing screen, showing one of three panels: no BLE support, Bluetooth off, or
 * pairing. The views and the shared DeviceController are bound in onCreateView, and onStart builds
 * the animations before onResume uses them. onResume then either goes straight to the connected
 * flow or starts a scan for the stored serial number. Device-state broadcasts are received only
 * between onResume and onPause. Once device info is ready, the serial is saved and the app moves
 * on to the tutorial or the start screen.
 */
package com.sytabex.breathometerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;
import com.sytabex.breeze.MERDeviceController;

public class BreezePairingFragment extends BaseFragment {
    private static final String LOG_TAG = "BreezePairingFragment";

    ViewGroup bluetoothOffView;
    ViewGroup pairingView;
    ViewGroup noBluetooth;
    TextView pairingTitleTextView;
    TextView pairintInstructionTextView;
    TextView pairingStatueTextView;
    AnimationSet animateIn;
    AnimationSet animateOut;

    private DeviceController deviceController;
    private MERDeviceController meridianDeviceController;

    /**
     * On discovery, the title and instruction slide up and fade out while the status text slides
     * in; this relies on animateIn and animateOut already existing, which onStart guarantees
     * before onResume registers this receiver.
     */
    private BroadcastReceiver deviceDiscoveredBlock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "deviceDiscoveredBlock");
            pairingTitleTextView.startAnimation(animateOut);
            pairintInstructionTextView.startAnimation(animateOut);
            pairingStatueTextView.startAnimation(animateIn);
        }
    };
    private BroadcastReceiver deviceConnectedBlock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "deviceConnectedBlock");
        }
    };
    private BroadcastReceiver deviceDisconnectedBlock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "deviceDisconnectedBlock");
        }
    };
    /**
     * InfoReady, not Connected, is the state treated as a finished pairing, because by then the
     * device's serial number can be read.
     */
    private BroadcastReceiver deviceInfoReadyBlock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            handledConnected(context);

        }
    };


    @Override
    public int getTitle() {
        return R.string.pairing;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_pairing, container, false);

        bluetoothOffView = (ViewGroup) view.findViewById(R.id.pairing_bluetooth_off_view);
        pairingView = (ViewGroup) view.findViewById(R.id.pairing_bluetooth_pair_view);
        noBluetooth = (ViewGroup) view.findViewById(R.id.pairing_bluetooth_not_available);
        pairingTitleTextView = (TextView) view.findViewById(R.id.pairing_title_textview);
        pairintInstructionTextView = (TextView) view.findViewById(R.id.pairing_instruction_textview);
        pairingStatueTextView = (TextView) view.findViewById(R.id.pairing_state_textview);

        // Fetched here so the controller exists before onResume asks it whether a device is
        // connected.
        deviceController = DeviceController.sharedInstance(getActivity().getApplicationContext());

        return view;
    }

    /**
     * Both sets last 500 ms: animateIn fades 0 to 1 while rising from 100 px below its place, and
     * animateOut fades 1 to 0 while rising 100 px; setFillAfter keeps a faded-out view invisible
     * after the animation ends.
     */
    private void initAnimations(){

        final long animationDuration = 500;
        // initialize alpha animations
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(animationDuration);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(animationDuration);

        // initialize translation animations
        TranslateAnimation translateIn = new TranslateAnimation(0, 0, 100, 0);
        translateIn.setDuration(animationDuration);

        TranslateAnimation translateOut = new TranslateAnimation(0, 0, 0, -100);
        translateOut.setDuration(animationDuration);

        // set up set animations
         animateIn = new AnimationSet(true);
        animateIn.addAnimation(fadeIn);
        animateIn.addAnimation(translateIn);
        animateIn.setFillAfter(true);

         animateOut = new AnimationSet(true);
        animateOut.addAnimation(fadeOut);
        animateOut.addAnimation(translateOut);
        animateOut.setFillAfter(true);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start; onStart runs before onResume, so the sets exist before any panel
        // or receiver uses them.
        initAnimations();
    }



    @Override
    public void onResume() {
        super.onResume();

        // Registered before the connection check so a Discovered or InfoReady broadcast from the
        // scan started below is not missed.
        registerNotificationListeners();

        // An existing connection skips the scan entirely and goes straight to saving the serial
        // and navigating.
        if (deviceController.isConnected()) {
            handledConnected(getActivity().getApplicationContext());
        } else {

            meridianDeviceController = DeviceController.sharedInstance(getActivity().getApplicationContext()).meridianDeviceController;

            if (meridianDeviceController.deviceSupportBLE()) {
                if (meridianDeviceController.isBluetoothEnabled()) {
                    pairingView.setVisibility(View.VISIBLE);
                    pairingView.startAnimation(animateIn);

                    // The Bluetooth-off panel is animated away only if it was showing, for example
                    // when the user returns after switching Bluetooth on.
                    if(bluetoothOffView.getVisibility() == View.VISIBLE){
                        bluetoothOffView.startAnimation(animateOut);
                    }
                    String pairedSerial = DeviceController.sharedInstance(getActivity().getApplicationContext()).storedSerialNumber();
                    // The scan is limited to the serial number stored by DeviceController.
                    meridianDeviceController.scanForBLEDevicesWithSerialNumber(pairedSerial);
                } else {
                    bluetoothOffView.setVisibility(View.VISIBLE);
                    bluetoothOffView.startAnimation(animateIn);
                    if(pairingView.getVisibility() == View.VISIBLE){
                        pairingView.startAnimation(animateOut);
                    }
                }
            } else {
                noBluetooth.setVisibility(View.VISIBLE);
                noBluetooth.startAnimation(animateIn);
                // Here pairingView is animated out without the visibility check used in the other
                // branch.
                pairingView.startAnimation(animateOut);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so broadcasts are not handled while the
        // fragment is paused.
        unregisterNotificationListeners();
    }

    @Override
    public int getBackgroundImage(){
        return R.drawable.background_blue;
    }

    @Override
    public int getActionBarBackground(){
        return android.R.color.white;
    }

    private void registerNotificationListeners() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceDiscoveredBlock, new IntentFilter(DeviceController.DeviceState.Discovered.toString()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceConnectedBlock, new IntentFilter(DeviceController.DeviceState.Connected.toString()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceDisconnectedBlock, new IntentFilter(DeviceController.DeviceState.Disconnected.toString()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceInfoReadyBlock, new IntentFilter(DeviceController.DeviceState.InfoReady.toString()));
    }

    private void unregisterNotificationListeners() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceDiscoveredBlock);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceConnectedBlock);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceDisconnectedBlock);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceInfoReadyBlock);
    }


    /**
     * Saves the device's serial under "pairedDeviceSerialKey" in the private "sytabexPreferences"
     * file, with commit writing it synchronously, then shows CONNECTED! and replaces this screen
     * 1.5 seconds later.
     */
    private void handledConnected(Context context) {

        String serialNumber = DeviceController.sharedInstance(context).meridianDeviceController._device.deviceSerialNumber;
        SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pairedDeviceSerialKey", serialNumber);
        editor.commit();

        pairingStatueTextView.setText("CONNECTED!");

        // Both callers run on the main thread, so the Handler posts the delayed navigation back to
        // the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the 1500 ms delay, in which case
                // getActivity() is null and navigation is skipped.
                if( getActivity() != null && getActivity().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE) != null){

                    Boolean sawTutorial = getActivity().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE)
                            .getBoolean("SAW_BREEZE_TUTORIAL", false);

                    BaseFragment newFragment;
                    // SAW_BREEZE_TUTORIAL defaults to false, so a user who has never set it gets
                    // the tutorial first.
                    if(!sawTutorial){
                        newFragment = new TutorialFragment();
                    } else {
                        newFragment = new StartFragment();
                    }

                    // The back stack is cleared before navigating so Back cannot return to the
                    // pairing screen.
                    clearBackStack();
                    next(newFragment, false);

                }
            }
        }, 1500);

    }
}
