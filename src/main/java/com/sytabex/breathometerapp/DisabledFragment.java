package com.sytabex.breathometerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The notice that breath testing is switched off. At launch its button goes on to
 * the Welcome screen; opened from the Start screen it goes back there.
 */
public class DisabledFragment extends BaseFragment {

	public boolean isLaunch = true;

	@Override
	public int getTitle() {
		return R.string.disabled_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.fragment_disabled, container, false);
		Button done = (Button) view.findViewById(R.id.disabled_continue_button);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next(isLaunch ? new WelcomeFragment() : new StartFragment(), false);
			}
		});
		return view;
	}

	@Override
	public int getBackgroundImage() {
		return R.drawable.background_blue;
	}
}
