/*
 * Shows places near the device's current position for a search term, both as a list and as markers
 * on a map. When GPS is on, onResume calls getLocation, which registers gpsReceiver, starts the
 * shared GPSHandler and shows a progress dialog. The first location broadcast starts
 * getNearbyFromLocation. It runs the search on a background thread, parses the JSON with Gson,
 * sorts and filters the businesses, then returns to the UI thread to build rows through
 * generateData, fill the list and fit the map camera to the markers. onPause unregisters the
 * receivers, stops GPS and dismisses the dialog.
 */
package com.sytabex.breathometerapp.staynearby;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.YelpHTTPClient;
import com.sytabex.breathometerapp.models.YelpResult;
import com.sytabex.breathometerapp.models.YelpResultAdapter;
import com.sytabex.breathometerapp.models.YelpResultRow;
import com.sytabex.breathometerapp.utils.GPSHandler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StayNearbyResultsFragment extends BaseFragment {

    static final String LOG_TAG = "StayNearbyFragment";

    /**
     * Created in getLocation and dismissed by the search thread once a response is parsed, and
     * again by onPause; null until getLocation first runs.
     */
    ProgressDialog progress;
    LocationManager locationManager;
    private GoogleMap mMap;


    private ListView listView;

    /**
     * Businesses kept from the last response that had any: sorted by review count, and only those
     * with a non-null phone; null until then.
     */
    private List<YelpResult.YelpResultObject> results;
    /**
     * One row per entry in results, in the same order; rebuilt by generateData before each adapter
     * is made.
     */
    private ArrayList<YelpResultRow> items;

    /**
     * Read when a location arrives and passed to the search.
     */
    private String term;
    /**
     * Returned unchanged by getTitle.
     */
    private int title;
    TextView notificationText;


    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    @Override
    public int getTitle() {
        return title;
    }

    /**
     * Acts only while the inherited isActive flag is set; it takes the latest fix from the shared
     * GPSHandler and starts the search with the current term.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive) {
                Location location = GPSHandler.sharedGPSHandler(getActivity()).getUpdatedLocation();
                getNearbyFromLocation(location, getTerm());

                Geocoder geocoder = new Geocoder(getActivity());
                List<Address> geocoderElements = null;
                try {
                    geocoderElements = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (Exception e) {

                } finally {
                    if (geocoderElements != null && geocoderElements.size() != 0) {
                        Address address = geocoderElements.get(0);
                    }
                }

                // Stopping after the first fix means one location gives one search; later fixes
                // start nothing until getLocation starts GPS again.
                GPSHandler.sharedGPSHandler(getActivity()).stop();
            }
        }
    };

    private BroadcastReceiver sytabexConnectionManager = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra("connected", false );
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_stay_nearby_results, container, false);

        listView = (ListView) view.findViewById(R.id.stay_nearby_list);
        notificationText = (TextView) view.findViewById(R.id.stay_nearby_notification);
        // The map sits in a separate MapFragment found through the fragment manager, not inside
        // this view, which is why onDestroyView removes it by hand.
        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();


        return view;
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }

    @Override
    public boolean shouldAddToStack() {
        return false;
    }

    @Override
    public int getActionBarBackground() {
        return android.R.color.white;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume asks for them again
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sytabexConnectionManager);
        // GPS is stopped here as well because a pause before the first fix leaves it running,
        // since gpsReceiver has not stopped it yet.
        GPSHandler.sharedGPSHandler(getActivity()).stop();
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * The receiver is registered before GPS starts, so the first location broadcast cannot arrive
     * unheard; the dialog stays up until a response is parsed or the fragment pauses.
     */
    public void getLocation() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                gpsReceiver, new IntentFilter(GPSHandler.NOTIFICATION_LOCATION_RECEIVED));
        GPSHandler.sharedGPSHandler(getActivity()).start(getActivity());

        progress = new ProgressDialog(getActivity());
        progress.setTitle(R.string.stay_nearby_searching_message);
        progress.setMessage(getString(R.string.please_wait));
        progress.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager
                .isProviderEnabled( LocationManager.GPS_PROVIDER);

        // With GPS off, no search starts and nothing listens for location: the message replaces
        // the list until a later resume finds GPS on.
        if (!enabled) {
            notificationText.setText(getString(R.string.turn_on_gps));
            notificationText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {

            getLocation();

            notificationText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                sytabexConnectionManager, new IntentFilter());

    }

    /**
     * The search blocks, so it runs on its own thread. The activity is captured first, and the UI
     * work at the end is posted back to it through runOnUiThread.
     */
    public void getNearbyFromLocation(Location location, final String term) {

        final Activity activity = getActivity();
        Thread thread = new Thread() {

            @Override
            public void run() {

                YelpHTTPClient yelp = YelpHTTPClient.getInstance(activity.getApplicationContext());
                 String result = yelp.search(term, location.getLatitude(), location.getLongitude());

                Gson gson = new Gson();

                // Gson returns null for a null or empty response string, and the check below
                // treats that like a response with no businesses.
                YelpResult yelpResults = gson.fromJson(result, YelpResult.class);
                progress.dismiss();

                if (yelpResults != null && yelpResults.businesses != null) {

                    // Most reviewed places first
                    Collections.sort(yelpResults.businesses, new Comparator<YelpResult.YelpResultObject>() {
                        // Descending by review_count: with counts 12 and 40 this returns 1, so the
                        // 40-review place comes first; equal counts return 0 and keep their order
                        // because Collections.sort is stable.
                        public int compare(YelpResult.YelpResultObject o1, YelpResult.YelpResultObject o2) {
                            return o1.review_count > o2.review_count ? -1 : o1.review_count < o2.review_count ? 1 : 0;
                        }
                    });
                    results = new ArrayList<YelpResult.YelpResultObject>();
                    // Businesses without a phone number are dropped; the rest keep their sorted
                    // order.
                    for (int i=0; i <yelpResults.businesses.size(); i++){
                        if (yelpResults.businesses.get(i).phone != null ) {
                            YelpResult.YelpResultObject obj = yelpResults.businesses.get(i);
                            results.add(obj);
                        }

                    }
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // the user has left the screen
                        if (!isAdded()) {
                            return;
                        }
                        // Missing or empty results hide the list and show the no-places message
                        // instead.
                        if (results != null && !results.isEmpty()) {

                            generateData();

                            if (items != null) {
                                YelpResultAdapter resultAdapter = new YelpResultAdapter(getActivity(), items);


                                // The bounds grow to hold every marker, so one camera move can
                                // frame all results.
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                LatLng latLng = null;
                                for (int i = 0 ;i < results.size(); i++) {
                                    // Each result must carry both "latitude" and "longitude" in
                                    // its coordinate map; the values unbox to double here.
                                    latLng = new LatLng(results.get(i).location.coordinate.get("latitude"),
                                            results.get(i).location.coordinate.get("longitude"));
                                    mMap.addMarker(new MarkerOptions().position(latLng).title(results.get(i).name));


                                    builder.include(latLng);
                                }
                                if (!results.isEmpty()) {
                                    LatLngBounds bounds = builder.build();

                                    int padding = 10; // offset from edges of the map in pixels
                                    // The 10-pixel padding keeps edge markers off the border; with
                                    // a single result the bounds are one point and the camera
                                    // centres on it.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                    mMap.animateCamera(cu);
                                }


                                listView.setAdapter(resultAdapter);
                                listView.setVisibility(View.VISIBLE);
                                notificationText.setVisibility(View.GONE);
                            }
                        } else {
                            listView.setVisibility(View.GONE);
                            notificationText.setVisibility(View.VISIBLE);
                            notificationText.setText(R.string.stay_nearby_no_local_places);
                        }
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Must run after results is set: it wraps each result in a YelpResultRow in list order, so row
     * positions match marker order.
     */
    private void generateData(){
        items = new ArrayList<YelpResultRow>();

        for (int i = 0; i < results.size(); i++) {
            items.add(new YelpResultRow(results.get(i)));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map fragment was found through the fragment manager rather than this view, so it is
        // removed explicitly to keep it from outliving this screen.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.map);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();
    }
}
