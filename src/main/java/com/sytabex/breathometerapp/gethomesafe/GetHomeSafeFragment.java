/*
 * Wires three buttons to three ways home. One opens the Uber app through its URI scheme, asking
 * for a pickup at the current location. One pushes a results list that searches for "taxi" under a
 * call-a-cab title. One opens the phone dialer with no number.
 */
package com.sytabex.breathometerapp.gethomesafe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.staynearby.StayNearbyResultsFragment;

/**
 * Ways home: a ride with Uber, a cab nearby or a call to a friend.
 */
public class GetHomeSafeFragment extends BaseFragment {

	@Override
	public int getTitle() {
		return R.string.get_home_safe;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.get_home_safe, container, false);
		view.findViewById(R.id.gethomesafe_uber).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startActivity throws ActivityNotFoundException when no installed app handles the
				// uber scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("uber://?action=setPickup&pickup=my_location")));
			}
		});
		view.findViewById(R.id.gethomesafe_cab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StayNearbyResultsFragment results = new StayNearbyResultsFragment();
				// The results screen searches for this term and shows the title set below, both
				// set before next.
				results.setTerm("taxi");
				results.setTitle(R.string.get_home_safe_call_a_cab);
				next(results, true);
			}
		});
		view.findViewById(R.id.gethomesafe_callAfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL with no data opens the dialer empty and needs no call permission.
				startActivity(new Intent(Intent.ACTION_DIAL));
			}
		});
		return view;
	}

	@Override
	public int getBackgroundImage() {
		return R.drawable.background_blue;
	}
}
