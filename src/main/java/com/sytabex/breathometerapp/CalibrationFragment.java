/*
 * Runs the warm-up step before a breath test. On each resume it asks the shared device controller
 * to warm up and starts a countdown of the warm-up length. When the controller runs the callback,
 * the screen switches its message, starts the LED flashing and moves on to a blow screen set to
 * its blowing state. Pausing cancels the pending callback and the countdown, so both live only
 * while the fragment is resumed.
 */
package com.sytabex.breathometerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.apis.original.OriginalDeviceController;
import com.sytabex.breathometerapp.shapes.CountdownProgress;

/**
 * Warms the Original's sensor up, counting the warm-up down, then opens the
 * blow screen ready for the breath.
 */
public class CalibrationFragment extends BaseFragment {

	private CountdownProgress progress;
	private TextView message;
	private OriginalDeviceController originalDeviceController;

	@Override
	public int getTitle() {
		return R.string.calibration;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.fragment_calibration, container, false);
		progress = (CountdownProgress) view.findViewById(R.id.progress);
		message = (TextView) view.findViewById(R.id.calibration_message);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Kept in a field because onPause needs this same controller to cancel the warm-up.
		originalDeviceController = DeviceController.sharedInstance(getActivity()).originalDeviceController;
		message.setText(R.string.calibration_please_wait);
		originalDeviceController.warmupWithBlock(new Runnable() {
			@Override
			public void run() {
				message.setText(R.string.calibration_get_ready_to_blow);
				originalDeviceController.startFlashingLED();
				BlowFragment blowFragment = new BlowFragment();
				// Set before next so the blow screen opens already in its blowing state.
				blowFragment.setCurrentState(BlowFragment.BlowFlowState.BLOWING);
				next(blowFragment, false);
			}
		});
		// The countdown takes a whole number: the warm-up length is divided by 1000 and truncated,
		// so 15500 gives 15.
		progress.startCountdown((int) (originalDeviceController.getWarmupDuration() / 1000));
	}

	@Override
	public void onPause() {
		super.onPause();
		// onPause relies on onResume having set the controller, which the lifecycle ensures by
		// running onResume first.
		originalDeviceController.cancelWarmupBlock();
		progress.stopCountdown();
	}

	@Override
	public int getBackgroundImage() {
		return R.drawable.background_blue;
	}
}
