/*
 * Shows a loading screen while the data for a target screen, chosen by setScreen, is fetched.
 * setScreen must be called before the view is created, since switching on a null enum throws
 * NullPointerException. For the Activity target it fetches measurements when online and caches the
 * raw JSON string in a private file. When offline it reads that cached string instead. Either way,
 * the JSON is parsed, reversed and handed to a new ActivityFragment. When there is nothing to
 * show, a try-again panel replaces the loading view. The screenHasFocus flag makes callbacks that
 * arrive after onPause do nothing.
 */
package com.sytabex.breathometerapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

import com.sytabex.breathometerapp.activity.ActivityFragment;
import com.sytabex.breathometerapp.models.Measurement;
import com.sytabex.breathometerapp.views.LoadingView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadingScreen extends BaseFragment {

    public enum LoadScreen {
        Activity
    }

    public static final String LOG_TAG = "LoadingScreen";

    private LoadScreen screen;
    private LinearLayout linearLayout;
    private LoadingView loadingView;
    private Button tryAgain;
    /**
     * Name of the file in the app's private storage that holds the last successful response,
     * written with Java object serialization.
     */
    private static String fileName = "SaveMeasurements";

    /**
     * Set to true only in onCreateView and to false in onPause; the measurements callback checks
     * it before doing anything.
     */
    public boolean screenHasFocus = false;

    @Override
    public int getTitle() {
        return R.string.loading;
    }

    @Override
    public boolean shouldShowActionBarOnLoad(){
        return false;
    }

    public LoadScreen getScreen() {
        return screen;
    }

    public void setScreen(LoadScreen screen) {
        this.screen = screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_loading_screen, container, false);

        setListeners(view);
        this.screenHasFocus = true;

        executeAccordingToNextScreen();

        return view;
    }

    private void setListeners(View view) {
        linearLayout = (LinearLayout)view.findViewById(R.id.loading_screen_no_connection_layout);
        loadingView = (LoadingView)view.findViewById(R.id.loading_screen_loading_view);
        tryAgain = (Button)view.findViewById(R.id.loading_screen_try_again);

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);

                // After the loading view is shown again, the retry runs one second later on the
                // main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeAccordingToNextScreen();
                    }
                }, 1000);
            }
        });
    }

    private void executeAccordingToNextScreen() {
        // Dispatches on the target chosen by setScreen; any value without its own case goes to
        // StartFragment.
        switch (screen) {
            case Activity: {
                loadActivityFragment();
                break;
            }
            default: {
                next(new StartFragment(), false);
                break;
            }
        }
    }

    public void loadActivityFragment() {

        // Offline, the cached copy is used if one exists; otherwise the try-again panel appears.
        if(!ApiClient.sharedClient(getActivity()).isOnline()) {
            String resultStringFromFile = loadMeasurements(getActivity());
            // loadMeasurements returns null when the file is missing or cannot be read.
            if (resultStringFromFile != null) {
                handleMeasurementsResultString(resultStringFromFile);
            } else {
                loadingView.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        } else {
            ApiClient.sharedClient(getActivity().getApplicationContext()).measurementsGet(new ApiResponseBlock() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "measurementsGet");

                    // A response that arrives after onPause is dropped entirely: nothing is cached
                    // and no views change.
                    if (LoadingScreen.this.screenHasFocus) {
                        if (!isResponseOK()) {
                            // nothing to show: offer to try again, and keep the cached copy
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                    linearLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            // The cache file is left untouched on failure, so a later offline load
                            // still sees the last good response.
                            return;
                        }
                        // Cached before parsing; the boolean from saveMeasurements is ignored, so
                        // a failed write still shows the fetched data.
                        saveMeasurements(getActivity(), resultString);
                        handleMeasurementsResultString(resultString);
                    }
                }
            });
        }
    }

    private void handleMeasurementsResultString(String resultString) {
        // TypeToken keeps the generic element type, so Gson builds Measurement objects rather than
        // generic maps.
        Type type = new TypeToken<ArrayList<Measurement>>(){}.getType();
        final List<Measurement> measurements = new Gson().fromJson(resultString, type);
        // Reversed in place, so ActivityFragment gets the items in the opposite order from the
        // JSON array; three items A, B, C become C, B, A.
        Collections.reverse(measurements);
        // Parsing runs on the calling thread, and only the fragment switch is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityFragment nextFragment = new ActivityFragment();
                nextFragment.setMeasurements(measurements);
                next(nextFragment, false);
            }
        });
    }

    /**
     * Overwrites any previous file, since MODE_PRIVATE without append truncates. Returns true once
     * the string is written and false after logging a file or IO error.
     */
    public boolean saveMeasurements(Context context, String measurements) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(measurements);
            os.close();
            return true;
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "FileNotFoundException");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "IOException");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads back the single String written by saveMeasurements. Returns null after logging when
     * the file is missing, unreadable or holds an unknown class.
     */
    public String loadMeasurements(Context context) {
        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            String measurements = (String)is.readObject();
            is.close();
            return measurements;
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "FileNotFoundException");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "IOException");
            ex.printStackTrace();
        }  catch (ClassNotFoundException ex) {
            Log.e(LOG_TAG, "ClassNotFoundException");
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.splash_background;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, pending measurement callbacks are ignored.
        this.screenHasFocus = false;
    }
}
