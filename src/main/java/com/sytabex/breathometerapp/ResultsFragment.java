/*
 * Shows the outcome of a breath test and records it. The owner sets calculatedBAC, rawBAC, fpIndex
 * and jsVersion through the setters before the view is built, because onCreateView reads them
 * through setResult. onCreateView stops the Original device's polling and LED, finds the views,
 * wires the two buttons and fills in the result. setResult bounds the BAC for the current device
 * type and picks a colour band, message and sober-by time. It fades the background from blue into
 * the band colour and, unless an earlier post succeeded, posts the measurement through ApiClient.
 */
package com.sytabex.breathometerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.gethomesafe.GetHomeSafeFragment;
import com.sytabex.breathometerapp.utils.FormatResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ResultsFragment extends BaseFragment {

    private static final String LOG_TAG = "ResultsFragment";
    /**
     * Set only from the API callback, and true only on an OK response, so while it is false each
     * rebuilt view posts the measurement again.
     */
    private boolean alreadySentToDB;
    /**
     * Passed as-is to the API; the screen never shows it.
     */
    private double rawBAC;
    private String jsVersion;

    public double getRawBAC() {
        return rawBAC;
    }

    public void setRawBAC(double rawBAC) {
        this.rawBAC = rawBAC;
    }

    public String getJsVersion() {
        return jsVersion;
    }

    public void setJsVersion(String jsVersion) {
        this.jsVersion = jsVersion;
    }

    public double getCalculatedBAC() {
        return calculatedBAC;
    }

    public void setCalculatedBAC(double calculatedBAC) {
        this.calculatedBAC = calculatedBAC;
    }

    public double getFpIndex() {
        return fpIndex;
    }

    public void setFpIndex(double fpIndex) {
        this.fpIndex = fpIndex;
    }

    /**
     * The band uses this value after bounding, but the sober-by time uses it unbounded.
     */
    private double calculatedBAC; // numeric representation of the alcohol calculation
    /**
     * Not read by the display; only forwarded to the API.
     */
    private double fpIndex = 0.0f;

    @Override
    public int getTitle() {
        return R.string.results;
    }

    @Override
    public int getActionBarBackground() {
        return android.R.color.white;
    }

    Button getHomeSafeButton;
    Button doneButton;
    TextView resultText;
    TextView alcoholLevelText;
    TextView shouldBeBackText;
    LinearLayout layout;

    /**
     * Acts only on the Original device type. It stops polling at once and stops the LED flashing
     * 750 ms later, on the Handler of the thread that calls it.
     */
    private void disableOriginalDeviceProcesses() {

        Log.d(LOG_TAG, "startCounter stopPolling");
        if (DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original) {
            final DeviceController deviceController = DeviceController.sharedInstance(getActivity().getApplicationContext());
            deviceController.originalDeviceController.stopPolling();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "startCounter stopFlashingLED");
                    deviceController.originalDeviceController.stopFlashingLED();
                }
            }, 750);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        disableOriginalDeviceProcesses();

        View view = viewForFragment(inflater, R.layout.fragment_results, container, false);

        findViews(view);
        setListeners();
        // Must follow findViews, because it writes into the views that findViews stores.
        setResult();

        return view;
    }

    private void findViews(View view) {
        resultText = (TextView) view.findViewById(R.id.results_result);
        alcoholLevelText = (TextView) view.findViewById(R.id.results_alcohol_level_text);
        shouldBeBackText = (TextView) view.findViewById(R.id.results_should_be_back);
        getHomeSafeButton = (Button) view.findViewById(R.id.results_get_home_safe);
        doneButton = (Button) view.findViewById(R.id.results_done);
        layout = (LinearLayout) view.findViewById(R.id.results_layout);
    }

    private void setListeners() {
        getHomeSafeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons move forward with next and build a fresh fragment on each click.
                next(new GetHomeSafeFragment(), false);
            }
        });

        doneButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next(new StartFragment(), false);
            }
        });
    }

    private void setResult() {
        double result = calculatedBAC;
        // From here on, result holds the value bounded by FormatResult for the current device
        // type, and the band is chosen from that.
        result = FormatResult.boundTheResults((float)result, DeviceController.currentDeviceType(getActivity()).toString());
        Drawable originalDrawable = getResources().getDrawable(R.drawable.background_blue);
        Drawable newDrawable;

        // Assumes a fall of 0.015 per hour. For example, 0.06 gives 4 hours, 14400 seconds added
        // to now; the int cast drops fractional seconds.
        double hoursToSober = calculatedBAC / 0.015;
        double secondsToSober = hoursToSober*60*60;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int)secondsToSober);

        SimpleDateFormat sdf =new SimpleDateFormat("h:mm a"); // "6:27 AM" sort of thing

        // Bands: exactly 0 is green, with no time and no button. Below 0.04 is yellow with a time.
        // Below 0.08 is orange, and 0.08 or more is red; both show a time and the get-home-safe
        // button. For example, 0.05 falls in orange.
        if (result == 0.0) {
            newDrawable = getResources().getDrawable(R.drawable.results_green);
            alcoholLevelText.setText(R.string.results_good_to_go);

            shouldBeBackText.setVisibility(View.INVISIBLE);
            getHomeSafeButton.setVisibility(View.INVISIBLE);

        } else if (result < 0.04) {
            newDrawable = getResources().getDrawable(R.drawable.results_yellow);
            alcoholLevelText.setText(R.string.results_some_alcohol_detected);

            shouldBeBackText.setText(String.format(getString(R.string.results_should_be_back_by), sdf.format(calendar.getTime())));

            getHomeSafeButton.setVisibility(View.INVISIBLE);

        } else if (result < 0.08) {
            newDrawable = getResources().getDrawable(R.drawable.results_orange);
            alcoholLevelText.setText(R.string.results_likely_displaying);

            shouldBeBackText.setText(String.format(getString(R.string.results_should_be_back_by), sdf.format(calendar.getTime())));

            getHomeSafeButton.setVisibility(View.VISIBLE);
        } else {
            newDrawable = getResources().getDrawable(R.drawable.results_red);
            alcoholLevelText.setText(R.string.results_dont_think_about_it);

            shouldBeBackText.setText(String.format(getString(R.string.results_should_be_back_by), sdf.format(calendar.getTime())));

            getHomeSafeButton.setVisibility(View.VISIBLE);
        }

        Drawable[] drawables= {
                originalDrawable,
                newDrawable
        };

        TransitionDrawable transition = new TransitionDrawable(drawables);
        // Padding is saved before setBackground because a new background drawable can replace the
        // layout's padding, so it is put back afterwards.
        int bottom = layout.getPaddingBottom();
        int top = layout.getPaddingTop();
        int right = layout.getPaddingRight();
        int left = layout.getPaddingLeft();
        layout.setBackground( transition );
        layout.setPadding(left, top, right, bottom);

        // Cross-fades over 500 ms from the blue start drawable to the band colour.
        transition.startTransition(500);
        // Plain text of the bounded value, sent to the API; the screen shows the HTML-formatted
        // version instead.
        String displayedValue = FormatResult.displayValue(getActivity(), result);
        // For the B.A.C.
        resultText.setText(Html.fromHtml( FormatResult.displayValueFormatted(result, DeviceController.currentDeviceType(getActivity()).toString()) ));
        if(!alreadySentToDB) {
            SharedPreferences settings = getActivity().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
            // Says who is being tested, read from shared preferences; it is "self" when nothing is
            // stored.
            String currentlyTesting = settings.getString("currentlyTesting", "self");

            // Zero unless the device type is Original, in which case it is that device's last
            // discrete sensor voltage.
            Double demoVoltage = 0d;
            if (DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original) {
                demoVoltage = DeviceController.sharedInstance(getActivity()).originalDeviceController.getLastDiscreteSensorVoltage();
            }

            ApiClient.sharedClient(getActivity()).measurementsCreate(
                    currentlyTesting, rawBAC, displayedValue, demoVoltage, fpIndex, getJsVersion(), new ApiResponseBlock() {
                        public void run(){
                            Log.v(LOG_TAG, String.format("Posted Measurement %s", resultString));
                            // A response that is not OK leaves the flag false, so the next
                            // setResult retries the post.
                            alreadySentToDB = isResponseOK();
                        }
                    });
        }
    }

    /**
     * The same blue drawable that the results transition starts from.
     */
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }

    @Override
    public void onPause() {
        // Adds nothing to the base class behaviour.
        super.onPause();
    }
}
