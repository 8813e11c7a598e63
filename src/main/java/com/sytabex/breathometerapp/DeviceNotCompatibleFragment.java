/*
 * Shows the not-compatible notice with two buttons. Continue stores a true flag under
 * PREFERENCES_DEVICE_NOT_COMPATIBLE in the app's private preferences, then moves to whatever
 * fragment a caller set beforehand. Contact opens an email to support that uses the default
 * template.
 */
package com.sytabex.breathometerapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytabex.breathometerapp.utils.EmailUtils;

/**
 * Tells the user that this phone is not on the list of compatible phones.
 */
public class DeviceNotCompatibleFragment extends BaseFragment {

	/**
	 * Must be set through setNextFragment before continue is pressed, because the click passes it
	 * to next unchanged.
	 */
	private BaseFragment nextFragment;

	public void setNextFragment(BaseFragment nextFragment) {
		this.nextFragment = nextFragment;
	}

	@Override
	public int getTitle() {
		return R.string.device_not_compatible;
	}

	@Override
	public boolean shouldShowActionBarOnLoad() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.fragment_device_not_compatible, container, false);
		Button continueButton = (Button) view.findViewById(R.id.not_compatible_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before next runs. The same
				// preferences file is read by YelpHTTPClient.
				getActivity().getSharedPreferences("sytabexPreferences", Activity.MODE_PRIVATE).edit()
						.putBoolean("PREFERENCES_DEVICE_NOT_COMPATIBLE", true).commit();
				next(nextFragment, false);
			}
		});
		Button contact = (Button) view.findViewById(R.id.not_compatible_contact);
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subject is this screen's title string.
				EmailUtils.sendEmail(getActivity(), "support@vendor.example", getString(R.string.device_not_compatible),
						EmailUtils.getDefaultEmailTemplate(getActivity()));
			}
		});
		return view;
	}

	@Override
	public int getBackgroundImage() {
		return R.drawable.splash_background;
	}
}
