/*
 * Drives the Stay Nearby and Get Home Safe screens end to end. A signed-in user with the
 * "Original" device goes past the notice to the start screen, and the phone's GPS state and last
 * fix are set through Robolectric's LocationManager shadow. A start-menu row then opens the
 * search. Tests read place names from the results list adapter, and read markers and camera bounds
 * from the stubbed GoogleMap, which records calls instead of drawing. The @After step backs out of
 * any results screen before the next test.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.sytabex.breathometerapp.gethomesafe.GetHomeSafeFragment;
import com.sytabex.breathometerapp.models.YelpResultRow;
import com.sytabex.breathometerapp.staynearby.StayNearbyFragment;
import com.sytabex.breathometerapp.staynearby.StayNearbyResultsFragment;
import com.sytabex.breathometerapp.utils.GPSHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlacesTest extends AppTestCase {

    /** The results screen gives its map back to the activity when the user leaves it. */
    @After
    public void leaveTheResults() {
        if (activity.getCurrentFragment() instanceof StayNearbyResultsFragment) {
            activity.onBackPressed();
            idle();
        }
    }

    /**
     * The provider flag and the fix are set separately, so a fix exists even with GPS off, as
     * gpsOffAsksToTurnItOn needs; the fix is stamped with the current wall-clock time.
     */
    private void phoneAt(double latitude, double longitude, boolean gpsOn) {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * The order matters: phoneAt reads the activity's LocationManager, so it runs only after the
     * activity is up and on the start screen. row is the view id tapped on the Stay Nearby screen,
     * such as R.id.stay_nearby_food or R.id.stay_nearby_bed.
     */
    private StayNearbyResultsFragment search(int row, double latitude, double longitude, boolean gpsOn) throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        phoneAt(latitude, longitude, gpsOn);
        ListView menu = (ListView) activity.findViewById(R.id.menu_items);
        // Menu position 2 is the row that opens Stay Nearby, as the wait below confirms.
        menu.performItemClick(null, 2, 2);
        idle();
        waitForScreen(StayNearbyFragment.class);
        click(row);
        return waitForScreen(StayNearbyResultsFragment.class);
    }

    /**
     * Keeps adapter order, so the assertions check ranking as well as content; any item that is
     * not a YelpResultRow throws ClassCastException.
     */
    private String[] names(ListAdapter adapter) {
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((YelpResultRow) adapter.getItem(i)).getResult().name;
        }
        return names;
    }

    @Test
    public void foodNearbyListsTheMostReviewedFirstWithAMarkerEach() throws Exception {
        search(R.id.stay_nearby_food, 37.7749, -122.4194, true);
        final ListView list = (ListView) view(R.id.stay_nearby_list);
        // The adapter stays null until the search has answered, so the test polls rather than
        // reading it at once.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("[Noe Valley Bistro, Mission Street Tacos]", java.util.Arrays.toString(names(list.getAdapter())));

        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, map.getMarkers().size());
        assertEquals("Noe Valley Bistro", map.getMarkers().get(0).getTitle());
        // The stub's Builder keeps plain minimum and maximum latitudes, so 37.7502 and 37.7599 are
        // the southern and northern extremes of the points the screen included.
        assertEquals(37.7502, map.getCameraBounds().southwest.latitude, 1e-9);
        assertEquals(37.7599, map.getCameraBounds().northeast.latitude, 1e-9);

        // back on the screen, one more search
        controller.pause().resume();
        waitFor(() -> map.getMarkers().size() >= 4);
        idleFor(500);
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    public void leavingBeforeTheSearchAnswersIsHarmless() throws Exception {
        // The search and the back press both happen while this test holds the yelp monitor, so any
        // part of the fake that synchronizes on it has to wait. After release, idleFor(1000) lets
        // the late answer arrive once the results screen is gone, and the test passes if nothing
        // throws.
        synchronized (yelp) {
            search(R.id.stay_nearby_food, 37.7749, -122.4194, true);
            activity.onBackPressed();
            waitForScreen(StayNearbyFragment.class);
        }
        idleFor(1000);
    }

    @Test
    public void gpsOffAsksToTurnItOn() throws Exception {
        search(R.id.stay_nearby_bed, 37.7749, -122.4194, false);
        assertEquals(View.VISIBLE, text(R.id.stay_nearby_notification).getVisibility());
        assertEquals(activity.getString(R.string.turn_on_gps), text(R.id.stay_nearby_notification).getText().toString());

        // With GPS still off, starting the handler raises an alert; after the negative button and
        // an idle, assertSame checks that declining did not raise a fresh dialog.
        GPSHandler.sharedGPSHandler(activity).start(activity);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nothingNearbyShowsTheNoPlacesText() throws Exception {
        // At this location the search returns no places; waitForText polls because the
        // notification text changes only once the answer arrives.
        search(R.id.stay_nearby_bed, 34.0983, -118.3267, true);
        waitForText(R.id.stay_nearby_notification, activity.getString(R.string.stay_nearby_no_local_places));
        assertEquals(View.VISIBLE, text(R.id.stay_nearby_notification).getVisibility());
    }

    @Test
    public void getHomeSafeOffersUberACabNearbyAndTheDialer() throws Exception {
        signIn();
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        phoneAt(37.7749, -122.4194, true);
        // A results screen with a BAC of 0.1 is pushed straight in, skipping a breath test, so the
        // Get Home Safe button can be reached.
        ResultsFragment results = new ResultsFragment();
        results.setCalculatedBAC(0.1);
        activity.next(results, false);
        waitForScreen(ResultsFragment.class);
        click(R.id.results_get_home_safe);
        waitForScreen(GetHomeSafeFragment.class);

        click(R.id.gethomesafe_uber);
        // getNextStartedActivity pops the oldest recorded intent, so each click is checked before
        // the next one to keep the intents paired with their buttons.
        Intent uber = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, uber.getAction());
        assertEquals("uber", uber.getData().getScheme());

        click(R.id.gethomesafe_callAfriend);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // The cab button reuses the Stay Nearby results screen, filled this time with taxi
        // companies.
        click(R.id.gethomesafe_cab);
        waitForScreen(StayNearbyResultsFragment.class);
        final ListView list = (ListView) view(R.id.stay_nearby_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("[Yellow Cab SF, Flywheel Taxi]", java.util.Arrays.toString(names(list.getAdapter())));
    }
}
