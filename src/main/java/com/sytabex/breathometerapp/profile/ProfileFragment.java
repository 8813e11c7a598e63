/*
 * Shows the signed-in user's profile. It first tries the copy stored on the phone through
 * UserObject.load; if there is none, it asks ApiClient for the current user, parses the JSON reply
 * with Gson, fills in the first and last names, saves the result and only then fills the screen.
 * loadUserInfo writes all the view fields on the UI thread, so those fields must be bound in
 * onCreateView before it runs. The complete-profile button and the action bar's right button both
 * lead to compeleteProfile, which opens EditProfileFragment only once a user is known.
 */
package com.sytabex.breathometerapp.profile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.models.UserObject;
import com.sytabex.breathometerapp.shapes.CircleWithText;
import com.google.gson.Gson;

import java.util.Calendar;

public class ProfileFragment extends BaseFragment {

    private static final String LOG_TAG = "PROFILE_FRAGMENT";
    /**
     * Null until the stored copy or the server reply arrives; compeleteProfile checks it before
     * navigating.
     */
    private UserObject user;

    @Override
    public int getTitle() {
        return R.string.title_profile;
    }

    /**
     * Bound in onCreateView and read later by loadUserInfo, possibly from the server callback
     * after onCreateView has returned.
     */
    TextView name;
    TextView sexAndAge;
    TextView email;
    LinearLayout moreInfoLayout;
    LinearLayout completeProfileLayout;
    ImageView profilePicture;
    TextView heightText;
    TextView weightText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.profile, container, false);

        name = (TextView) view.findViewById(R.id.profile_name);
        sexAndAge = (TextView) view.findViewById(R.id.profile_age_sex);
        email = (TextView) view.findViewById(R.id.profile_email);
        moreInfoLayout = (LinearLayout) view.findViewById(R.id.profile_more_info);
        completeProfileLayout = (LinearLayout) view.findViewById(R.id.profile_complete_profile_layout);
        profilePicture = (ImageView) view.findViewById(R.id.profile_profilePicture);
        heightText = (TextView) view.findViewById(R.id.profile_height_text);
        weightText = (TextView) view.findViewById(R.id.profile_weight_text);

        setListeners(view);

        // The application context is used, so nothing here holds on to the activity.
        user = UserObject.load(getActivity().getApplicationContext());
        if (user == null) {
            // no user stored in phone. get it from server and then save it.
            ApiClient.sharedClient(getActivity().getApplicationContext()).getCurrentUser(new ApiResponseBlock() {
                @Override
                public void run() {
                    // no answer, or the user has left the screen
                    Activity activity = getActivity();
                    if (!isResponseOK() || activity == null) {
                        return;
                    }
                    user = new Gson().fromJson(resultString, UserObject.class);
                    // Replaces user with the returned object before saving, so the stored copy
                    // already has first and last names split out.
                    user = UserObject.setFirstAndLastNameFromName(user);
                    user.save(activity.getApplicationContext());
                    // Passes the inflated view because the circle views are looked up from it
                    // rather than held in fields.
                    loadUserInfo(view);
                }
            });
        } else {
            loadUserInfo(view);
        }

        return view;
    }

    /**
     * Returns without touching the views when the fragment has no activity; otherwise it posts the
     * updates to the UI thread, whatever thread the caller is on.
     */
    private void loadUserInfo(final View view) {
        // set latest user info.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment can be removed between posting and running, and getString or the
                // views would then be invalid.
                if (!isAdded()) {
                    return;
                }

                // A missing or empty name leaves the layout's default text in place.
                if (user.getName() != null && !user.getName().isEmpty()) {
                    name.setText(user.getName());
                }
                // Age is computed from years and then lowered by one if this year's birthday is
                // still ahead. Example: birth year 34 years before now, birthday in October,
                // viewed in June gives 34 - 1 = 33.
                String age = "";
                if (user.getBirthday_date() != null) {
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    int userBirthYear = user.getBirthdayDateCalender().get(Calendar.YEAR);
                    // one year less until this year's birthday
                    Calendar birthdayThisYear = user.getBirthdayDateCalender();
                    birthdayThisYear.add(Calendar.YEAR, currentYear - userBirthYear);
                    age = String.valueOf(currentYear - userBirthYear - (birthdayThisYear.after(Calendar.getInstance()) ? 1 : 0));
                }
                String sex = "";
                if (user.getGender() != null) {
                    sex = user.getGender();
                }
                // With no birthday and no gender the text is just ", ".
                sexAndAge.setText(age + ", " + sex);
                email.setText(user.getEmail());

                // The detail circles are shown only when height, weight and birthday are all
                // present; otherwise the complete-profile prompt stays visible.
                if (user.getHeight() != null && user.getWeight() != null && user.getBirthday_date() != null) {
                    completeProfileLayout.setVisibility(View.GONE);
                    moreInfoLayout.setVisibility(View.VISIBLE);

                    CircleWithText height = (CircleWithText) view.findViewById(R.id.profile_height);
                    height.setText(user.getHeight());
                    // The unit string from the user fills the format slot in the label resource.
                    heightText.setText(String.format(getString(R.string.edit_profile_height), user.getHeightUnits()));

                    CircleWithText weight = (CircleWithText) view.findViewById(R.id.profile_weight);
                    weight.setText(user.getWeight());
                    weightText.setText(String.format(getString(R.string.edit_profile_weight), user.getWeightUnits()));

                    CircleWithText birthday = (CircleWithText) view.findViewById(R.id.profile_birthdate);
                    // Calendar.MONTH counts from zero, so one is added; a birthday on March 7
                    // shows as "3/7".
                    String birthdayDate = (user.getBirthdayDateCalender().get(Calendar.MONTH) + 1) + "/" + user.getBirthdayDateCalender().get(Calendar.DAY_OF_MONTH);
                    birthday.setText(birthdayDate);
                }
            }
        });
    }


    private void setListeners(View view) {
        Button completeProfile = (Button) view.findViewById(R.id.profile_complete_profile);
        completeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compeleteProfile();
            }
        });
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }

    @Override
    public int getActionBarBackground() {
        return android.R.color.white;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Both click paths come here; it does nothing until user has been loaded.
     */
    private void compeleteProfile() {
        Log.d(LOG_TAG, "compeleteProfile");
        // nothing to edit until the user has come from the server
        if (user == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment newFragment = new EditProfileFragment();
                next(newFragment);
            }
        });
    }

    /**
     * A new listener is built on each call, doing the same as the complete-profile button.
     */
    @Override
    public View.OnClickListener getRightButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compeleteProfile();
            }
        };
    }

    @Override
    public int getRightButtonText() {
        return R.string.edit;
    }
}
