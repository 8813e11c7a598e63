/*
 * Shows a menu with two tappable tiles, one for food and one for a place to sleep. Each tile's
 * click listener builds a new StayNearbyResultsFragment, sets its search term and title, and
 * passes it to next with true. The tile views are looked up in onCreateView and stored in fields
 * before setListeners attaches the handlers to them.
 */
package com.sytabex.breathometerapp.staynearby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;

public class StayNearbyFragment extends BaseFragment {

    static final String LOG_TAG = "StayNearbyFragment";
    RelativeLayout foodLayout;
    RelativeLayout bedLayout;

    @Override
    public int getTitle() {
        return R.string.stay_nearby;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_stay_nearby, container, false);

        // Both lookups must finish before setListeners, which calls methods on these fields; an id
        // missing from the layout would leave a field null and throw NullPointerException there.
        foodLayout = (RelativeLayout) view.findViewById(R.id.stay_nearby_food);
        bedLayout = (RelativeLayout) view.findViewById(R.id.stay_nearby_bed);

        setListeners(view);
        return view;
    }

    private void setListeners(View view) {
        foodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a fresh fragment, and the term and title are set before it is
                // handed to next.
                StayNearbyResultsFragment results = new StayNearbyResultsFragment();
                results.setTerm("restaurant");
                results.setTitle(R.string.food_nearby);
                next(results, true);
            }
        });

        bedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Same flow as the food tile, with the term "hotel" and the room title.
                StayNearbyResultsFragment results = new StayNearbyResultsFragment();
                results.setTerm("hotel");
                results.setTitle(R.string.room_nearby);
                next(results, true);
            }
        });
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }
}
