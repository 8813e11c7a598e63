/*
 * Shows the start-test screen and keeps its start button in step with the measuring device's
 * connection. Receivers for the discovered, disconnected and info-ready broadcasts are registered
 * in onResume and removed in onPause. Disconnected and info-ready both rerun
 * handleDeviceConnectivity, which fades a background overlay and sets the button text through
 * enableStart or disableStart. Both start buttons record in preferences whether the test is for
 * the user or for a friend, then open DisabledFragment. Creating the view also downloads a script
 * and copies an HTML asset into the app's private files directory.
 */
package com.sytabex.breathometerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

import com.sytabex.breathometerapp.apis.DeviceController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class StartFragment extends BaseFragment {

private static final String LOG_TAG = "StartFragment";
	
	/**
	 * Fade length in milliseconds. The overlay alpha goes to 1 when disconnected and to 0 when
	 * connected.
	 */
	private static final int DURATION_ALPAH = 500;
	private static final float DISCONNECTED_ALPAH = 1f;
	private static final float CONNECTED_ALPAH = 0f;
	private Boolean canStartTest = false;
	private View backgroundView;
	private DeviceController deviceController;
	private Button startSytabex;
	private Button startForAFriend;
	
	/**
	 * Only changes the button text when a device is found; it does not recheck connectivity.
	 */
	private BroadcastReceiver deviceDiscoveredBlock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startSytabex.setText(R.string.start_connecting_to_breeze);
		};
	};
	
	public int getTitle() {
		return R.string.start_test;
	}
	
	@Override
	public View onCreateView(	LayoutInflater inflater,
							ViewGroup container,
							Bundle savedInstanceState) {
		// With no device type chosen, the user is sent to device selection, but the view is still
		// built and returned below.
		if (DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Unknown) {
			this.clearBackStack();
			this.next(new SelectDeviceFragment(), false);
			
		}
		
		View view = this.viewForFragment(inflater, R.layout.fragment_start, container, false);
		
		this.setListeners(view);
		this.getJavaScriptFile();
		// Top padding equal to the action bar height keeps the content below the bar.
		int actionBarHeight = this.obtainActionBarHeight();
		view.setPadding(0, actionBarHeight, 0, 0);
		
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The controller must be assigned before handleDeviceConnectivity runs, because that
		// method reads it.
		this.deviceController =
			DeviceController.sharedInstance(getActivity().getApplicationContext());
		
		this.handleDeviceConnectivity();
		this.registerNotificationListeners();
	}
	
	/**
	 * Scans only when the phone supports BLE and Bluetooth is on, passing the serial number stored
	 * by DeviceController; otherwise nothing happens.
	 */
	private void scanForBreezeDevice() {
		if (this.deviceController.meridianDeviceController.deviceSupportBLE() &&
			this.deviceController.meridianDeviceController.isBluetoothEnabled()) {
			Log.e(LOG_TAG, "About to scan for device");
			String serialNumber = DeviceController
				.sharedInstance(getActivity().getApplicationContext())
				.storedSerialNumber();
			this.deviceController.meridianDeviceController
				.scanForBLEDevicesWithSerialNumber(serialNumber);
		}
	}
	
	/**
	 * Broadcast actions are the toString values of the DeviceState enum, so senders must use the
	 * same strings.
	 */
	private void registerNotificationListeners() {
		LocalBroadcastManager.getInstance(this.getActivity())
			.registerReceiver(this.deviceDiscoveredBlock,
						  new IntentFilter(DeviceController.DeviceState.Discovered.toString()));
		
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
			this.deviceDisconnectedBlock,
			new IntentFilter(DeviceController.DeviceState.Disconnected.toString()));
		
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
			this.deviceInfoReadyBlock,
			new IntentFilter(DeviceController.DeviceState.InfoReady.toString())
		);
	}
	
	private void unregisterNotificationListeners() {
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(
			this.deviceDiscoveredBlock);
		
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(
			this.deviceDisconnectedBlock);
		
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(
			this.deviceInfoReadyBlock);
		
	}
	
	private BroadcastReceiver deviceDisconnectedBlock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "deviceDisconnectedBlock - onReceive");
			handleDeviceConnectivity();
		};
	};

	
	private BroadcastReceiver deviceInfoReadyBlock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "deviceInfoReadyBlock - onReceive");
			handleDeviceConnectivity();
		};
	};


	private void enableStart() {
		AlphaAnimation fadeOut = new AlphaAnimation(
			DISCONNECTED_ALPAH,
			CONNECTED_ALPAH);
		
		fadeOut.setDuration(DURATION_ALPAH);
		// setFillAfter keeps the final alpha after the animation ends; without it the overlay
		// would return to its starting alpha.
		fadeOut.setFillAfter(true);
		
		this.backgroundView.startAnimation(fadeOut);
		this.startSytabex.setText(R.string.start_start);
		canStartTest = true;
	}
	
	private void disableStart() {
		canStartTest = false;
		AlphaAnimation fadeIn = new AlphaAnimation(
			CONNECTED_ALPAH,
			DISCONNECTED_ALPAH);
		
		fadeIn.setDuration(DURATION_ALPAH);
		fadeIn.setFillAfter(true);
		
		this.backgroundView.startAnimation(fadeIn);
		
		// For Breeze devices, each call also starts a new BLE scan, including each call made on a
		// disconnect broadcast.
		if (DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze) {
			this.scanForBreezeDevice();
			this.startSytabex.setText(R.string.start_turn_on_breeze);

		} else {
			this.startSytabex.setText(R.string.start_connect_sytabex);
		}
	}
	
	/**
	 * Connected Original devices also need a battery voltage that is not flagged low. A low
	 * battery calls disableStart and then overwrites the text it set with the low-battery message,
	 * so the order of these two steps matters.
	 */
	private void handleDeviceConnectivity() {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (deviceController.isConnected()) {
					if (DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original) {
						double batteryVoltage = DeviceController
							.sharedInstance(getActivity())
							.batteryLevel();
						
						if (DeviceController.isBatteryIsLow((float)batteryVoltage)) {
							disableStart();
							startSytabex.setText(R.string.start_low_battery);
						} else {
							enableStart();
						}
					} else {
						enableStart();
					}
				} else {
					disableStart();
				}
			}
		});
	}
	
	private void setListeners(View view) {
		this.backgroundView = view.findViewById(R.id.start_background_view);
		
		this.startSytabex = (Button) view.findViewById(R.id.start_sytabex);
		this.startSytabex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(	View view) {
				setStartForAFriend(false);
				onStartSytabexTest(view);
			}
		});
		
		this.startForAFriend = (Button) view.findViewById(R.id.start_for_a_friend);
		this.startForAFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(	View view) {
				setStartForAFriend(true);
				onStartSytabexTest(view);
			}
		});
	}
	
	private void onStartSytabexTest(	View view) {
		DisabledFragment disabledFragment = new DisabledFragment();
		disabledFragment.isLaunch = false;
		next(disabledFragment, false);
	}
	
	/**
	 * commit writes synchronously, so "currentlyTesting" is stored as "friend" or "self" before
	 * the next screen opens.
	 */
	private void setStartForAFriend(	boolean startForAFriend) {
		SharedPreferences sp = getActivity().getSharedPreferences(
			"sytabexPreferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("currentlyTesting",
						 startForAFriend ? "friend" : "self");
		editor.commit();
	}
	
	@Override
	public int getBackgroundImage() {
		return R.drawable.background_blue;
	}
	
	@Override
	public int getActionBarBackground() {
		return android.R.color.white;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume, so no receiver stays registered while the screen
		// is paused.
		this.unregisterNotificationListeners();
	}
	
	/**
	 * The download is asynchronous and overwrites adjustBAC.js in the private filesdir directory
	 * only on an OK response. The asset copy below starts at once and does not wait for it.
	 */
	private void getJavaScriptFile() {
		ApiClient.sharedClient(getActivity()).downloadJavaScript(
			new ApiResponseBlock() {
			@Override
			public void run() {
				if (this.isResponseOK()) {
					try {
						File storedFile = new File(getActivity().getDir("filesdir", Context.MODE_PRIVATE) + "/adjustBAC.js");
						
						Writer output = new BufferedWriter(new FileWriter(storedFile));
						try {
							output.write(this.resultString);
						} finally {
							output.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = getActivity().getAssets().open("adjustBAC.html");
			
			File outFile = (new File(getActivity().getDir("filesdir",
														  Context.MODE_PRIVATE) + "/adjustBAC.html"));
			out = new FileOutputStream(outFile);
			
			// Copies in 1 KB chunks and writes only the bytes read. A 2500-byte asset goes out as
			// 1024, 1024 and 452 bytes, and read then returns -1.
			byte[] buffer = new byte[1024];
			int read;
			
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			// A failed copy is only logged; the view is still created.
			Log.d(LOG_TAG, e.getMessage());
		}
	}
}
