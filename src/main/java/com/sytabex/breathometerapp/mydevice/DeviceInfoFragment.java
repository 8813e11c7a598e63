/*
 * Shows a list of stored device details (serial number, battery level, firmware version) and a
 * message asking the user to connect a device. Each onResume rebuilds the rows from the shared
 * DeviceController. While no device is connected it registers a local broadcast receiver for the
 * InfoReady state, which rebuilds the rows again when that broadcast arrives, and onPause
 * unregisters it. When a device is connected, the message is hidden with a prepared fade-and-slide
 * animation. The views looked up in onCreateView must exist before onResume calls generateData.
 */
package com.sytabex.breathometerapp.mydevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.apis.DeviceController;

import java.util.ArrayList;

public class DeviceInfoFragment extends BaseFragment {
	
	static final String LOG_TAG = "DeviceInfoFragment";
	/**
	 * Rows for the list; every generateData call replaces this with a fresh list and hands it to a
	 * new adapter.
	 */
	private ArrayList<MyDeviceRow> items;
	private TextView connectDeviceMessage;
	private ListView listView;
	private LinearLayout listLayout;
	/**
	 * Combined fade and slide that hides the connect message; it is built in initAnimations and
	 * started from generateData.
	 */
	AnimationSet animateOut;

	@Override
	public int getTitle() {
		return R.string.my_device;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops InfoReady rebuilds while the fragment is not in the foreground; onResume registers
		// again if the device is still disconnected.
		unregisterNotificationListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.fragment_device_info,
				container, false);
		setListeners(view);
		initAnimations();
		return view;
	}

	/**
	 * Both parts last 500 ms and share the set's interpolator. The message moves up by 100 pixels
	 * while its alpha drops from 1 to 0, and fillAfter keeps it at that end state once the
	 * animation finishes.
	 */
	private void initAnimations() {
		long ANIM_DURATION = 500;

		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(ANIM_DURATION);

		TranslateAnimation translateOut = new TranslateAnimation(0, 0, 0, -100);
		translateOut.setDuration(ANIM_DURATION);

		animateOut = new AnimationSet(true);
		animateOut.addAnimation(fadeOut);
		animateOut.addAnimation(translateOut);
		animateOut.setFillAfter(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		generateData();
	}

	private void generateData() {
		Context context = getActivity();
		DeviceController deviceController = DeviceController
				.sharedInstance(context);
		items = new ArrayList<MyDeviceRow>();
		if (deviceController.storedSerialNumber() != null)
			items.add(new MyDeviceRow(getString(R.string.my_device_serial),
					deviceController.storedSerialNumber()));

		if (deviceController.isConnected()) {
			double currentBatteryLevel = deviceController
					.batteryPercentage(context);
			// A reading of -1 adds no battery row; any other reading is floored and printed with a
			// percent sign, so 87.6 shows as "87%".
			if (currentBatteryLevel != -1)
				items.add(new MyDeviceRow(getString(R.string.my_device_battery_level),
					String.format("%d%%", (int) Math.floor(currentBatteryLevel))));
			
			// We have a connection
			if (connectDeviceMessage.getVisibility() == View.VISIBLE) {
				// The message is hidden only by the animation's end state, so its visibility flag
				// stays VISIBLE.
				connectDeviceMessage.startAnimation(animateOut);
			}
			
		} else {
			// No connection
			this.connectDeviceMessage.setVisibility(View.VISIBLE);
			// Waits for an InfoReady broadcast; its receiver calls this method again to refresh
			// the rows.
			this.registerNotificationListeners();
		}
		// Firmware is checked whatever the connection state, so its row can appear while
		// disconnected.
		if (deviceController.firmwareVersion(context) != null)
			items.add(new MyDeviceRow(getString(R.string.my_device_firmware),
					deviceController.firmwareVersion(context)));

		// When no row was added, INVISIBLE hides the list area but keeps its layout space.
		if (items.size() > 0)
			this.listLayout.setVisibility(View.VISIBLE);
		else
			this.listLayout.setVisibility(View.INVISIBLE);
		
		MyDeviceAdapter adapter = new MyDeviceAdapter(getActivity(), items);
		listView.setAdapter(adapter);
	}

	/**
	 * Only looks up the three views kept in fields; no listeners are attached here.
	 */
	private void setListeners(View view) {
		this.listView = (ListView) view.findViewById(R.id.my_device_list);
		listLayout = (LinearLayout) view.findViewById(R.id.my_device_list_layout);
		connectDeviceMessage = (TextView) view
				.findViewById(R.id.my_device_connect_device_message);
	}

	@Override
	public int getBackgroundImage() {
		return R.drawable.background_blue;
	}
	
	/**
	 * Receiver for the InfoReady action; each broadcast rebuilds every row from the controller's
	 * current state.
	 */
	private BroadcastReceiver deviceInfoReadyBlock = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			generateData();
		}	
	};

	// Device connectivity notifications
	private void registerNotificationListeners() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceInfoReadyBlock,
				new IntentFilter(DeviceController.DeviceState.InfoReady.toString()));
	}
	
	private void unregisterNotificationListeners() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceInfoReadyBlock);		
	}
	
}
