/*
 * Shows the first screen: it either offers register and sign-in buttons or skips ahead.
 * onCreateView inflates the layout, sets up the shared device controller and wires the buttons. It
 * then branches on whether the API client holds an access token. With a token it moves on at once
 * to a screen chosen by the stored device type. Without one, it waits for a button tap, which
 * builds a sign-in screen and may route it through a device-compatibility warning first.
 */
package com.sytabex.breathometerapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import sytabex.breathometerapp.api.ApiClient;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.utils.DeviceCompatibility;

/**
 * The welcome screen, the first screen any user sees when they install the
 * application.
 *
 */
public class WelcomeFragment extends BaseFragment {

	/**
	 * Debug TAG.
	 */
	public static final String LOG_TAG = "WELCOME";

	/**
	 * Both are assigned in setListeners, which onCreateView calls before the token check that sets
	 * their visibility.
	 */
	private Button register;
	private Button signIn;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.sytabex.breathometerapp.BaseFragment#getTitle()
	 */
	@Override
	public int getTitle() {

		return R.string.welcome;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.sytabex.breathometerapp.BaseFragment#shouldShowActionBarOnLoad()
	 */
	@Override
	public boolean shouldShowActionBarOnLoad() {

		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = viewForFragment(inflater, R.layout.fragment_welcome, container, false);
		// Initializes the shared device controller
		DeviceController.sharedInstance(getActivity());
		setListeners(v);
		// A null token takes the signed-out path, which hides the menu and shows both buttons. Any
		// token, whatever its value, skips the buttons and navigates away.
		if (ApiClient.sharedClient(getActivity()).getAccessToken() == null) {
			((MainActivity) getActivity()).hideMenu();
			signIn.setVisibility(View.VISIBLE);
			register.setVisibility(View.VISIBLE);
		} else {
			// Breeze goes to pairing and Original goes to the start screen. Any other value,
			// including null, falls through to device selection.
			DeviceController.DeviceType deviceType = DeviceController.currentDeviceType(getActivity());
			BaseFragment nextFragment;
			if (deviceType == DeviceController.DeviceType.Breeze) {
				// Go to Breeze pairing
				nextFragment = new BreezePairingFragment();
			} else if (deviceType == DeviceController.DeviceType.Original) {
				nextFragment = new StartFragment();
			} else {
				nextFragment = new SelectDeviceFragment();
			}
			next(nextFragment, false);
		}
		return v;
	}

	private void setListeners(View v) {

		register = (Button) v.findViewById(R.id.welcome_register);
		signIn = (Button) v.findViewById(R.id.welcome_sign_in);
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Register and sign in open the same SignInFragment, differing only in this flag:
				// true here, false below.
				openSignInScreen(true);
			}
		});
		signIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openSignInScreen(false);
			}
		});
	}

	/**
	 * Opens the sign in screen.
	 *
	 * @param isRegister Whether to start in "Register" pane instead of "Sign in"
	 */
	private void openSignInScreen(Boolean isRegister) {
		Log.d(LOG_TAG, String.format("openSignInScreen isRegister:%s", isRegister));
		// Load the SignInFragment
		SignInFragment screen = new SignInFragment();
		// The flag is set on the new screen before it is handed to next, so the screen has it when
		// shown.
		screen.setIsRegister(isRegister);

		// Compatible devices go straight to sign-in. Otherwise a stored flag decides whether the
		// warning screen comes first.
		if (DeviceCompatibility.isDeviceCompatible(getActivity())) {
			next(screen);
		} else {
			SharedPreferences preferences = getActivity().getSharedPreferences("sytabexPreferences", Activity.MODE_PRIVATE);
			// This flag is only read here and defaults to false. So an incompatible device that
			// has no stored value gets the warning screen, with the sign-in screen passed on as
			// its follow-up.
			Boolean sawDeviceNotCompatible = preferences.getBoolean("PREFERENCES_DEVICE_NOT_COMPATIBLE", false);
			if (sawDeviceNotCompatible) {
				next(screen);
			} else {
				DeviceNotCompatibleFragment fragment = new DeviceNotCompatibleFragment();
				fragment.setNextFragment(screen);
				next(fragment);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.sytabex.breathometerapp.BaseFragment#getBackgroundImage()
	 */
	@Override
	public int getBackgroundImage() {

		return R.drawable.splash_background;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.sytabex.breathometerapp.BaseFragment#getActionBarBackground()
	 */
	@Override
	public int getActionBarBackground() {

		return android.R.color.darker_gray;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();
		// The drawer is locked while this screen is in front and unlocked in onPause. The two
		// calls must stay paired, or the drawer stays locked on later screens.
		lockNavigationDrawer();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {

		super.onPause();
		unlockNavigationDrawer();
	}

}
