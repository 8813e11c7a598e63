/*
 * Covers the profile screens and UserObject's unit handling. Tests check that a signed-in user's
 * profile loads from the fake server and that edits made through each field's picker dialog are
 * saved back. They also check that the editor will not open while offline and that leaving before
 * the server answers does no harm. openProfile goes from device choice past the notice to the
 * start menu, can drop connectivity through the ConnectivityManager shadow, then taps menu
 * position 3. The map returned by signIn is read after saving to see what reached the server.
 */
package com.sytabex.breathometerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.sytabex.breathometerapp.models.UserObject;
import com.sytabex.breathometerapp.profile.EditProfileFragment;
import com.sytabex.breathometerapp.profile.ProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class ProfileTest extends AppTestCase {

    /**
     * getChildAt indexes only the rows currently laid out, not adapter positions, so the first
     * visible position is subtracted; a row that is scrolled out of view gives null and a
     * NullPointerException.
     */
    private EditText row(int position) {
        ListView list = (ListView) view(R.id.edit_profile_list);
        return (EditText) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.edit_profile_value_edit);
    }

    /** Taps a row's value, which opens its picker. */
    private void pick(int position) {
        ListView list = (ListView) view(R.id.edit_profile_list);
        list.setSelection(position);
        // Lets the list lay out the scrolled-to row; without this idle, row() may find no child at
        // that index.
        idle();
        row(position).requestFocus();
        idle();
    }

    @Test
    public void profileComesFromTheServerAndEditsAreSavedThere() throws Exception {
        Map<String, Object> user = signIn();
        openProfile(true);
        waitForScreen(ProfileFragment.class);
        waitForText(R.id.profile_name, "Ann Lee");
        assertEquals("ann@example.com", text(R.id.profile_email).getText().toString());

        activity.getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_layout).performClick();
        idle();
        waitForScreen(EditProfileFragment.class);

        // The saved values asserted at the end expect item 1 at row 3 to give gender Female, and
        // item 0 at row 5 to give measurements "ft,in,lbs".
        pick(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        pick(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        pick(4);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the saved birthday reads "1990-5-21".
        date.updateDate(1990, 4, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pick(6);
        AlertDialog height = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) height.findViewById(R.id.dialog_height_picker_foot)).setValue(5);
        ((NumberPicker) height.findViewById(R.id.dialog_height_picker_inch)).setValue(0);
        height.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Weight is typed in pounds because measurements are now imperial; 154 lb is about 69.853
        // kg, the saved weight.
        row(7).setText("154");
        row(7).setSelection(1);
        // Forcing a layout rebinds the visible rows; the assertion checks that the cursor set at
        // index 1 on row 7 survives that rebinding.
        view(R.id.edit_profile_list).requestLayout();
        idle();
        assertEquals(1, row(7).getSelectionStart());

        activity.getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_layout).performClick();
        // Saving is asynchronous, so the test polls for the birthday first and then reads the
        // other fields from the same map.
        waitFor(() -> "1990-5-21".equals(user.get("birthday_date")));
        assertEquals("Female", user.get("gender"));
        assertEquals("ft,in,lbs", user.get("measurements"));
        assertEquals(152.4, Double.parseDouble((String) user.get("height")), 0.01);
        assertEquals(69.853, Double.parseDouble((String) user.get("weight")), 0.001);
    }

    private void openProfile(boolean online) throws Exception {
        chooseDevice("Original");
        launchPastNotice();
        waitForScreen(StartFragment.class);
        if (!online) {
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, the ConnectivityManager reports the phone as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        ListView menu = (ListView) activity.findViewById(R.id.menu_items);
        menu.performItemClick(null, 3, 3);
        idle();
    }

    @Test
    public void editWaitsForTheUserFromTheServer() throws Exception {
        signIn();
        openProfile(false);
        waitForScreen(ProfileFragment.class);

        // Offline, no user record arrives, so tapping edit must leave the profile screen current
        // instead of opening the editor.
        activity.getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_layout).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ProfileFragment);
    }

    @Test
    public void leavingTheProfileBeforeTheServerAnswersIsHarmless() throws Exception {
        signIn();
        // Same pattern as in PlacesTest: while this monitor is held, any part of the fake server
        // that synchronizes on it waits. The user leaves for the start screen first, and the late
        // answer is then given a second to run.
        synchronized (server) {
            openProfile(true);
            waitForScreen(ProfileFragment.class);
            activity.findViewById(R.id.menu_start_button).performClick();
            waitForScreen(StartFragment.class);
        }
        idleFor(1000);
    }

    @Test
    public void heightAndWeightFollowTheUnits() {
        // With no measurements set, the values come back exactly as given, in centimetres and
        // kilograms.
        UserObject metric = new UserObject();
        metric.setHeight("180");
        metric.setWeight("70");
        assertEquals("180", metric.getHeight());
        assertEquals("70", metric.getWeight());
        assertEquals("(cm)", metric.getHeightUnits());
        assertEquals("(kg)", metric.getWeightUnits());

        UserObject imperial = new UserObject();
        imperial.setMeasurements("ft,in,lbs");
        // 6 ft 0 in is 72 in, and 72 × 2.54 = 182.88, which reads back as "183" in metric.
        // getWeight does not echo its input: 220.46 comes back as "220.0", and 151 as "151.0".
        imperial.setHeight("6' 0''");
        imperial.setWeight("220.46");
        assertEquals("183", metricHeight(imperial));
        assertEquals("6' 0''", imperial.getHeight());
        assertEquals("220.0", imperial.getWeight());
        imperial.setWeight("151");
        assertEquals("151.0", imperial.getWeight());
        assertEquals("(ft, in)", imperial.getHeightUnits());
        assertEquals("(lbs)", imperial.getWeightUnits());
    }

    /**
     * getHeight formats according to the current measurements, so the helper switches to metric to
     * read the height and then restores imperial, leaving the user as it found it.
     */
    private static String metricHeight(UserObject user) {
        user.setMeasurements("meters,kgs");
        String height = user.getHeight();
        user.setMeasurements("ft,in,lbs");
        return height;
    }
}
