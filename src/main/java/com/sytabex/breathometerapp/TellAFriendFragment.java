/*
 * Shows the tell-a-friend layout with a blue background image and a white action bar background,
 * titled with the tell-a-friend string.
 */
package com.sytabex.breathometerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TellAFriendFragment extends BaseFragment {

	@Override
	public int getTitle() {

		return R.string.tell_a_friend;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = viewForFragment(inflater, R.layout.fragment_tell_afriend, container, false);
		return v;
	}

	@Override
	public int getBackgroundImage() {

		return R.drawable.background_blue;
	}

	@Override
	public int getActionBarBackground() {

		// This is a framework color resource, not an app resource, unlike the drawable returned
		// above.
		return android.R.color.white;
	}

	@Override
	public void onPause() {

		super.onPause();
	}

}
