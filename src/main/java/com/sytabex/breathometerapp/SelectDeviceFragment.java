/*
 * Shows a device-choice screen with two selectable panels and a buy button. Tapping either panel
 * clears the stored paired serial key from the "sytabexPreferences" file and records the chosen
 * device type in the shared DeviceController. It then passes the next fragment to next(): a Breeze
 * pairing screen for the Breeze panel, otherwise a tutorial or a start screen depending on a saved
 * flag. The buy button opens a web page through an ACTION_VIEW intent.
 */
package com.sytabex.breathometerapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;

public class SelectDeviceFragment extends BaseFragment {

    private static final String LOG_TAG = "SELECT_DEVICE_FRAGMENT";

    @Override
    public int getTitle() {
        return R.string.select_device;
    }

    LinearLayout selectDeviceOriginal;
    LinearLayout selectDeviceBreeze;
    Button buyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).showMenu();
        View view = viewForFragment(inflater, R.layout.fragment_select_device, container, false);
        setListeners(view);
        return view;
    }

    /**
     * Both panels share one handler that tells them apart by view id, so the ids looked up here
     * must match the one tested in onDeviceSelect.
     */
    private void setListeners(View view) {

        selectDeviceOriginal = (LinearLayout) view.findViewById(R.id.select_device_original);
        selectDeviceOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeviceSelect(view);
            }
        });

        selectDeviceBreeze = (LinearLayout) view.findViewById(R.id.select_device_breeeze);
        selectDeviceBreeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeviceSelect(view);
            }
        });

        buyButton = (Button) view.findViewById(R.id.select_device_buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyDevice();
            }
        });
    }

    private void buyDevice() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devicestore.example"));
        startActivity(browserIntent);
    }

    private void onDeviceSelect(final View view) {
        SharedPreferences settings = getActivity().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the old pairing key is gone before the new device type
        // is selected.
        settings.edit().remove("pairedDeviceSerialKey").commit();

        // Click callbacks already arrive on the UI thread, so runOnUiThread runs this block at
        // once rather than queueing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences sharedPref = getActivity().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);

                BaseFragment newFragment;

                // Any view other than the Breeze panel falls through to the Original device.
                if(view.getId() == R.id.select_device_breeeze) {
                    DeviceController.sharedInstance(getActivity()).selectDevice(DeviceController.DeviceType.Breeze);
                    newFragment = new BreezePairingFragment();
                } else {
                    DeviceController.sharedInstance(getActivity()).selectDevice(DeviceController.DeviceType.Original);
                    // The flag defaults to false, so when no value is saved the Original path
                    // shows the tutorial; once it is true the path goes straight to the start
                    // screen.
                    Boolean sawTutorial = sharedPref.getBoolean("SAW_ORIGINAL_TUTORIAL", false);
                    if(!sawTutorial) {
                        newFragment = new TutorialFragment();
                    } else {
                        newFragment = new StartFragment();
                    }
                }
                next(newFragment);
            }
        });
    }

    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private View.OnClickListener onCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(LOG_TAG, "onCancel");
            popFragment();
        }
    };

}
