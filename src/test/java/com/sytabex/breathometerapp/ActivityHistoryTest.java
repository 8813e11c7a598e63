/*
 * Tests of the activity history screen opened from the side menu: averages and one pager page per
 * test from the server's measurements, a cached copy when offline, and the loading screen's
 * try-again when there is no network and no cache or when the server fails. Measurements are
 * seeded through measured before start launches the app with the Original chosen, and online
 * switches the phone's network off and back on.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.sytabex.breathometerapp.activity.ActivityFragment;
import com.sytabex.breathometerapp.views.CustomViewPager;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivityHistoryTest extends AppTestCase {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Dates the measurement daysAgo days before now in a 12-hour US format; value and
     * value_displayed come from the same string, so ".10" gives 0.1 and ".10".
     */
    private void measured(Map<String, Object> user, long daysAgo, String displayed) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("measurement_at", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.US)
                .format(new Date(System.currentTimeMillis() - daysAgo * DAY)));
        fields.put("value", Double.valueOf(displayed));
        fields.put("value_displayed", displayed);
        fields.put("device_type", "original");
        server.addMeasurement(user, fields);
    }

    private String circleText(int id) {
        // Each circle view holds its number in its first child.
        return ((TextView) ((ViewGroup) view(id)).getChildAt(0)).getText().toString();
    }

    private void openFromSideMenu(int position) {
        ListView menu = (ListView) activity.findViewById(R.id.menu_items);
        // Clicks by position with no row view; idle lets the new screen start.
        menu.performItemClick(null, position, position);
        idle();
    }

    private void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going back online restores the network info captured in start; null is read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? shadowOfDefaultNetwork : null);
    }

    private NetworkInfo shadowOfDefaultNetwork;

    /**
     * Captures the network info while still online, so online(true) can put it back later.
     */
    private void start(Map<String, Object> user) throws Exception {
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        shadowOfDefaultNetwork = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * Tests at .10, .00 and .05 average .050; all three count in both the week and month circles,
     * and the pager holds three pages.
     */
    @Test
    public void historyShowsTheAveragesAndTheGraphsThenTheCachedCopyOffline() throws Exception {
        Map<String, Object> user = signIn();
        measured(user, 10, ".10");
        measured(user, 2, ".00");
        measured(user, 0, ".05");
        start(user);

        openFromSideMenu(0);
        ActivityFragment history = waitForScreen(ActivityFragment.class);
        assertEquals(".050", circleText(R.id.activity_avg));
        assertEquals("3", circleText(R.id.activity_avg_days_wk));
        assertEquals("3", circleText(R.id.activity_avg_days_mo));
        CustomViewPager pager = (CustomViewPager) history.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        // With the server emptied and the network off, the second visit can only use what the
        // first one cached.
        server.reset();
        online(false);
        activity.findViewById(R.id.menu_start_button).performClick();
        waitForScreen(StartFragment.class);
        openFromSideMenu(0);
        history = waitForScreen(ActivityFragment.class);
        assertEquals(3, ((CustomViewPager) history.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }

    /**
     * Nothing cached and no network: the loading screen shows its no-connection layout, and
     * try-again once online loads the single test.
     */
    @Test
    public void offlineWithNothingCachedOffersTryAgain() throws Exception {
        Map<String, Object> user = signIn();
        measured(user, 1, ".02");
        start(user);
        online(false);

        openFromSideMenu(0);
        LoadingScreen loading = waitForScreen(LoadingScreen.class);
        assertEquals(View.VISIBLE, loading.getView().findViewById(R.id.loading_screen_no_connection_layout).getVisibility());

        online(true);
        click(R.id.loading_screen_try_again);
        ActivityFragment history = waitForScreen(ActivityFragment.class);
        assertEquals(1, ((CustomViewPager) history.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aServerErrorOffersTryAgain() throws Exception {
        Map<String, Object> user = signIn();
        measured(user, 1, ".02");
        start(user);
        // Emptied after launch, so the signed-in account no longer exists on the server and the
        // history request fails.
        server.reset();

        openFromSideMenu(0);
        LoadingScreen loading = waitForScreen(LoadingScreen.class);
        waitFor(() -> loading.getView().findViewById(R.id.loading_screen_no_connection_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * With no measurements the screen offers a start-test button that leads back to Start.
     */
    @Test
    public void noTestsYetOffersToStartOne() throws Exception {
        Map<String, Object> user = signIn();
        start(user);
        openFromSideMenu(0);
        waitForScreen(ActivityFragment.class);
        click(R.id.no_activity_start_test);
        waitForScreen(StartFragment.class);
    }
}
