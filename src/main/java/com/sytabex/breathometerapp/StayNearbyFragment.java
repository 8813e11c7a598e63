/*
 * Shows a screen with two tappable areas, food and bed, over a blue background, titled with the
 * stay-nearby string. onCreateView inflates the layout, looks up both areas and then attaches
 * click handlers to them.
 */
package com.sytabex.breathometerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class StayNearbyFragment extends BaseFragment {

	static final String LOG_TAG = "StayNearbyFragment";

	@Override
	public int getTitle() {

		return R.string.stay_nearby;
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	RelativeLayout foodLayout;
	RelativeLayout bedLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = viewForFragment(inflater, R.layout.fragment_stay_nearby, container, false);
		// Both layouts must be looked up before setListeners runs, because setListeners reads
		// these fields and not its View argument.
		foodLayout = (RelativeLayout) v.findViewById(R.id.stay_nearby_food);
		bedLayout = (RelativeLayout) v.findViewById(R.id.stay_nearby_bed);
		setListeners(v);
		return v;
	}

	private void setListeners(View v) {

		foodLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

			}
		});

		bedLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

			}
		});
	}

	@Override
	public int getBackgroundImage() {

		return R.drawable.background_blue;
	}

}
