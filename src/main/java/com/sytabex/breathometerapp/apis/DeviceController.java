/*
 * Wraps two device backends, the Original controller and the Breeze MERDeviceController, behind
 * one facade whose active backend is chosen by the "selectedDeviceType" string in the
 * "sytabexPreferences" shared preferences. A single lazily built instance listens for both
 * backends' local broadcasts and rebroadcasts each event as a local intent whose action is a
 * DeviceState string, so listeners need not know which backend is active. Each query (connection,
 * serial, battery, firmware) reads the stored type again and dispatches to the matching controller
 * field, which initDeviceController fills and destroyDeviceController clears. Static helpers check
 * the Breeze device's readings and error counters and map a cell voltage to a 0 to 1 battery
 * fraction.
 */
package com.sytabex.breathometerapp.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.sytabex.breathometerapp.apis.original.OriginalDeviceController;
import com.sytabex.breeze.MERDevice;
import com.sytabex.breeze.MERDeviceController;
import com.sytabex.breeze.MERDeviceOperationParams;

import java.util.HashMap;

public class DeviceController {

	/**
	 * Millivolt bounds that batteryPercentage(Context) maps linearly onto 0 to 100 for Breeze, so
	 * 2200 gives 0 and 3000 gives 100.
	 */
	private static final double BREEZE_MIN_BATTERY = 2200;
	private static final double BREEZE_MAX_BATTERY = 3000;
	private final String LOG_TAG = "Sytabex-" + DeviceController.class.getSimpleName();
	public OriginalDeviceController originalDeviceController;
	public MERDeviceController meridianDeviceController;
	private Context context;
	/**
	 * Set once by sharedInstance and reused for the rest of the process.
	 */
	private static DeviceController deviceController;

	public static enum DeviceType {

		Original("Original"),
		Breeze("Breeze"),
		Unknown("Unknown");
		private final String deviceType;
		/**
		 * Filled by the static block below with each constant's display string, so the lookup
		 * matches only those exact strings.
		 */
		private static HashMap<String, DeviceType> valueMap = new HashMap<String, DeviceType>(3);

		DeviceType(String name) {
			deviceType = name;
		}

		@Override
		public String toString() {
			return deviceType;
		}

		static {
			for (DeviceType type : DeviceType.values()) {
				valueMap.put(type.deviceType, type);
			}
		}

		/**
		 * Returns null for any string that is not exactly one of the three display strings, since
		 * HashMap.get finds only equal keys.
		 */
		public static DeviceType getEnumTypeFromStringValue(String myEnumValue) {
			return valueMap.get(myEnumValue);
		}
	}

	public static enum DeviceState {

		Discovered("discovered"),
		Connected("connected"),
		Disconnected("disconnected"),
		InfoReady("infoReady");
		private final String state;

		private DeviceState(String state) {
			this.state = state;
		}

		@Override
		public String toString() {
			return state;
		}
	}

	/**
	 * Receivers are registered before any backend is set up, so events are rebroadcast whichever
	 * backend initDeviceController later picks.
	 */
	private DeviceController(Context context) {
		super();
		this.context = context;
		registerNotificationListeners();
		initDeviceController();
	}

	/**
	 * The context passed on the first call is kept for the whole instance; contexts passed on
	 * later calls are ignored.
	 */
	public static DeviceController sharedInstance(Context context) {
		if (deviceController == null) {
			deviceController = new DeviceController(context);
		}
		return deviceController;
	}

	private void initDeviceController() {
		destroyDeviceController();

		// For Unknown no case matches and both fields stay null, so the query methods fall back to
		// their default results.
		switch (currentDeviceType(context)) {
			case Original:
				originalDeviceController = OriginalDeviceController.sharedClient(context.getApplicationContext());
				break;

			case Breeze:
				meridianDeviceController = MERDeviceController.getInstance(context.getApplicationContext());
				break;

		}
	}

	public void destroyDeviceController() {
		// Only the field for the type stored right now is cleared, which is why selectDevice calls
		// this before writing a new type; a Breeze controller is disconnected before it is
		// dropped.
		switch (currentDeviceType(context)) {
			case Original:
				originalDeviceController = null;
				break;

			case Breeze:
				if (meridianDeviceController != null)
					meridianDeviceController.disconnect();
				meridianDeviceController = null;
				break;
		}
	}

	private BroadcastReceiver deviceConnectedBlock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context incomingContext, Intent intent) {
			handleConnected();
		}
	};

	private BroadcastReceiver deviceDisconnectedBlock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context incomingContext, Intent intent) {
			handleDisconnected();
		}
	};

	private BroadcastReceiver deviceInfoReadyBlock = new BroadcastReceiver() {
		@Override
		public void onReceive(Context incomingContext, Intent intent) {
			handleDeviceInfoReady();

			// Stores the Original device's serial under "pairedDeviceSerialKey" so
			// storedSerialNumber can return it later without a live device; the InfoReady
			// rebroadcast above goes out first.
			SharedPreferences settings = incomingContext.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			String serialNumber = String.format("%d", originalDeviceController.getSerialNumber());
			editor.putString("pairedDeviceSerialKey", serialNumber);
			editor.commit();
		}
	};

	private BroadcastReceiver deviceControllerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context incomingContext, Intent intent) {
			// The Breeze backend sends its event as an int extra that is an ordinal of
			// MERDeviceControllerIntents; a missing extra defaults to 0, the first constant, and
			// an index past the end throws ArrayIndexOutOfBoundsException.
			int meridianDeviceControllerIntentValue = intent.getIntExtra(MERDeviceController.MERDeviceControllerIntentExtra, 0);
			MERDeviceController.MERDeviceControllerIntents meridianDeviceControllerIntent = MERDeviceController.MERDeviceControllerIntents.values()[meridianDeviceControllerIntentValue];

			switch (meridianDeviceControllerIntent) {
				case kMERDiscoveredConnectabledDevice:
					handleDiscoveredDevice();
					break;
				case kMERDeviceConnected:
					handleConnected();
					break;
				case kMERDeviceInfoReady:
					handleDeviceInfoReady();
					break;
				case kMERDeviceDisconnected:
					handleDisconnected();
					break;
				// Listeners get the same Disconnected action as for a plain disconnect.
				case kMERDeviceDidReceiveDisconnectWhileNotFinishedConnecting:
					handleDisconnectWhileNotFinishedConnected();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Original events come as three separate actions with one receiver each, while Breeze events
	 * share one action and are told apart by the int extra.
	 */
	private void registerNotificationListeners() {
		LocalBroadcastManager.getInstance(context).registerReceiver((deviceConnectedBlock),
				new IntentFilter(OriginalDeviceController.SYTABEX_DID_CONNECT_NOTIFICATION));

		LocalBroadcastManager.getInstance(context).registerReceiver((deviceDisconnectedBlock),
				new IntentFilter(OriginalDeviceController.SYTABEX_DID_DISCONNECT_NOTIFICATION));

		LocalBroadcastManager.getInstance(context).registerReceiver((deviceInfoReadyBlock),
				new IntentFilter(OriginalDeviceController.SYTABEX_IS_READY));

		LocalBroadcastManager.getInstance(context).registerReceiver((deviceControllerReceiver),
				new IntentFilter(MERDeviceController.MERDeviceControllerIntentFilter));

	}

	private void handleDiscoveredDevice() {
		// Outgoing intents carry only an action such as "discovered"; listeners filter on
		// DeviceState.toString() values.
		Intent notificationIntent = new Intent(DeviceState.Discovered.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
	}

	private void handleConnected() {
		Intent notificationIntent = new Intent(DeviceState.Connected.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);

	}

	private void handleDisconnected() {
		Intent notificationIntent = new Intent(DeviceState.Disconnected.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
	}

	private void handleDisconnectWhileNotFinishedConnected() {
		Intent notificationIntent = new Intent(DeviceState.Disconnected.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
	}

	private void handleDeviceInfoReady() {
		Intent notificationIntent = new Intent(DeviceState.InfoReady.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);

	}

	public void selectDevice(DeviceType deviceType) {
		// let the device chosen before go while its type is still the stored one
		destroyDeviceController();
		SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("selectedDeviceType", deviceType.toString());
		// commit writes before returning, so initDeviceController below reads the new type.
		editor.commit();
		initDeviceController();
	}

	/**
	 * Only the stored type is removed; the controller fields are left as they are, and later
	 * queries see Unknown.
	 */
	public void deselectDevice() {
		SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("selectedDeviceType");
		editor.commit();
	}

	public static DeviceType currentDeviceType(Context c) {
		SharedPreferences settings = c.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
		// With no stored type the default is Unknown's string, which maps back to Unknown; a
		// stored string matching no type yields null.
		String currentDeviceString = settings.getString("selectedDeviceType", DeviceType.Unknown.toString());
		DeviceType currentDeviceType = DeviceType.getEnumTypeFromStringValue(currentDeviceString);
		return currentDeviceType;
	}

	public boolean isConnected() {
		boolean connected = false;
		// For Unknown no case matches and false is returned.
		switch (currentDeviceType(context)) {
			case Original:
				connected = originalDeviceController.isReady();
				break;

			case Breeze:
				connected = meridianDeviceController.isAbleToStartTest();
				break;
		}

		return connected;
	}

	public String serialNumber() {
		String serial = null;
		switch (currentDeviceType(context)) {
			case Original:
				// The Original's numeric serial is formatted in decimal, so 12345 becomes "12345";
				// Breeze uses the sensor serial string from its device record.
				serial = String.format("%d", originalDeviceController.getSerialNumber());
				break;

			case Breeze:
				serial = meridianDeviceController._device.sensor1SerialNumber;
				break;
		}

		return serial;
	}

	public String storedSerialNumber() {
		SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
		String serialNumber = settings.getString("pairedDeviceSerialKey", null);
		return serialNumber;
	}

	public String storedName() {
		String currentName = null;
		// Original devices get a fixed name; other types read "pairedDeviceNameKey" and get null
		// if it was never stored.
		if (currentDeviceType(context) == DeviceType.Original) {
			currentName = "Origianl";
		} else {
			SharedPreferences settings = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
			currentName = settings.getString("pairedDeviceNameKey", null);
		}
		return currentName;
	}

	public float batteryLevel() {
		float level = 0;
		// The unit depends on the backend: Original gives its percentage, Breeze a value derived
		// from its millivolt reading; Unknown gives 0.
		switch (currentDeviceType(context)) {
			case Original:
				level = (float) originalDeviceController.getBatteryPercentage();
				break;

			case Breeze:
				level = meridianDeviceController._device.batteryMV / 1000;
				break;
		}

		return level;
	}

	public double rawBatteryVoltage() {
		double level = 0;
		switch (currentDeviceType(context)) {

			case Original:
				// Original reports its own battery level, Breeze its raw millivolt reading, with
				// no conversion between them.
				level = originalDeviceController.getBatteryLevel();
				break;

			case Breeze:
				level = meridianDeviceController._device.batteryMV;
				break;
		}

		return level;
	}

	public String firmwareVersion(Context c) {
		String firmwareVersion = null;
		switch (currentDeviceType(c)) {
			case Original:
				firmwareVersion = String.valueOf(originalDeviceController.getFirmware());
				break;

			case Breeze:
				// The Breeze branch returns null when either the controller or its device record
				// is missing.
				if (meridianDeviceController == null || meridianDeviceController._device == null) {
					firmwareVersion = null;
				} else {
					firmwareVersion = meridianDeviceController._device.deviceFirmwareVersion;
				}
				break;
		}

		return firmwareVersion;
	}

	public double batteryPercentage(Context c) {
		// Stays -1 when the stored type is Unknown.
		double battPercent = -1;
		switch (currentDeviceType(c)) {
			case Original:
				battPercent = originalDeviceController.getBatteryPercentage();
				break;

			case Breeze:
				// A reading of 2600 mV gives (400 / 800) * 100 = 50; readings outside 2200 to 3000
				// are not clamped, so 3100 gives 112.5.
				battPercent = ((meridianDeviceController._device.batteryMV - BREEZE_MIN_BATTERY) / (BREEZE_MAX_BATTERY - BREEZE_MIN_BATTERY)) * 100;
				break;
		}

		return battPercent;
	}

	public static Boolean isBreezeConditioned(Context c) {
		// Reads the Breeze record through the shared instance, so the Breeze backend must be the
		// active one with a device record set.
		MERDevice breeze = DeviceController.sharedInstance(c).meridianDeviceController._device;
		// True when the sensor1 reading is at or below the recovery threshold set in
		// MERDeviceOperationParams.
		return breeze.sensor1Reading <= MERDeviceOperationParams.kMERDeviceSensor1RecoveryThreshold;
	}

	public static Boolean isBreezeFunctional(Context c) {
		// True only when none of the checks in breezeFailureCode fires.
		return (breezeFailureCode(c) == 0);
	}

	public static int breezeFailureCode(Context c) {
		//generates a int specific to the problem
		//0 - no problems
		//1 - trig temp too low
		//2 - trig AD too low
		//3 - trig # error > 0
		//4 - trig ble > 0
		//5 - trig sensor > 0
		//6 - temp & humi > 0

		MERDevice breeze = DeviceController.sharedInstance(c).meridianDeviceController._device;


		//check for failures
		if (breeze.temperatureReading < -52) {
			return 1;
		} else if (breeze.sensor1Reading < 500) {
			return 2;
		} else if (breeze.countOfNVRAMError > 0) {
			return 3;
		} else if (breeze.countOfBLEError > 0) {
			return 4;
		} else if (breeze.countOfSensor1Error > 0) {
			return 5;
		} else if (breeze.countOfTemperatureHumidityError > 0) {
			return 6;
		}

		// Reached only when no check fired; the checks run in order and return at the first match,
		// so a device with a sensor1 reading under 500 and BLE errors reports 2, not 4.
		return 0;
	}

	/**
	 * Maps a cell voltage linearly from 1.3 to 1.6 V onto a fraction clamped to 0 to 1: 1.45 gives
	 * 0.5, 1.2 gives 0 and 1.7 gives 1.
	 */
	public static float batteryPercentage(float voltage) {
		float MIN_VOLTAGE = 1.3f;
		float MAX_VOLTAGE = 1.6f;

		return Math.max(0, Math.min(1, (voltage - MIN_VOLTAGE) / (MAX_VOLTAGE - MIN_VOLTAGE)));
	}

	public static Boolean isBatteryIsLow(float voltage) {
		// The fraction falls under 0.1 for voltages below about 1.33 V.
		return DeviceController.batteryPercentage(voltage) < .1;
	}
}
