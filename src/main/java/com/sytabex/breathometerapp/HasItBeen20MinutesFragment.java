/*
 * Asks the user whether twenty minutes have passed before a breath test and branches on the
 * answer. Yes goes to the next test step, chosen by the connected device type. No swaps in a
 * second question and sets isAlarmMode, after which Yes schedules a broadcast twenty minutes ahead
 * and both buttons return to StartFragment. Two local broadcast receivers also send the user to
 * StartFragment. One reacts to the app going to the background and stays registered for the life
 * of the view. The other reacts to device disconnection and is registered only between onResume
 * and onPause.
 */
package com.sytabex.breathometerapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breeze.MERDeviceOperationParams;

import java.util.Calendar;

public class HasItBeen20MinutesFragment extends BaseFragment {

    private static final String LOG_TAG = "HasItBeen20MinutesFragment";

    private TextView hasItBeen;
    private TextView wouldYouLike;
    private Button yes;
    private Button no;
    /**
     * False until loadAlertViews runs; once true it changes what both buttons do, and nothing in
     * this class sets it back.
     */
    private Boolean isAlarmMode = false;

    private Animation animSlideIn;
    private Animation animSlideOut;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it listens for the whole
     * life of the view.
     */
    private BroadcastReceiver activityOnPauseReceiver= new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            next(new StartFragment(), false);
        }
    };

    /**
     * Registered in onResume and unregistered in onPause; the filter action is the string form of
     * the Disconnected enum constant.
     */
    private BroadcastReceiver deviceDisconnectedBlock = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            next(new StartFragment(), false);
        }};

    @Override
    public int getTitle() {
        return R.string.testing;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_has_it_been20_minutes, container, false);

        animSlideIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_view_in);
        animSlideOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_view_out);

        setListeners(view);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(activityOnPauseReceiver, new IntentFilter(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_BACKGROUND));
        return view;
    }

    private void registerNotificationListeners(){
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceDisconnectedBlock, new IntentFilter(DeviceController.DeviceState.Disconnected.toString()));    }

    private void unregisterNotificationListeners() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceDisconnectedBlock);
    }

    public void onPause() {
        super.onPause();
        unregisterNotificationListeners();
    }

    public void onResume() {
        super.onResume();
        registerNotificationListeners();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activityOnPauseReceiver);
        super.onDestroyView();
    }

    /**
     * Also binds the two question TextViews that loadAlertViews swaps later.
     */
    private void setListeners(View view) {
        hasItBeen = (TextView) view.findViewById(R.id.has_it_been_question);
        wouldYouLike = (TextView) view.findViewById(R.id.has_it_been_would_you_like);

        yes = (Button) view.findViewById(R.id.has_it_been_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesButtonWasClicked();
            }
        });

        no = (Button) view.findViewById(R.id.has_it_been_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noButtonWasClicked();
            }
        });
    }

    private void noButtonWasClicked() {
        // In the first question, No does not leave the screen; it only switches to the alarm
        // question.
        if(isAlarmMode) {
            clearBackStack();
            next(new StartFragment() , false);
        } else {
            loadAlertViews();
        }
    }

    private void yesButtonWasClicked() {
        if(isAlarmMode) {
            // The alarm is set before the back stack is cleared and StartFragment is shown.
            setAlarm();
            clearBackStack();
            next(new StartFragment() , false);
        } else {
            // The returned instance is discarded; the call only ensures sharedInstance has run
            // before currentDeviceType is read.
            DeviceController.sharedInstance(getActivity().getApplicationContext());
            BaseFragment nextFragment;
            switch (DeviceController.currentDeviceType(getActivity())) {
                case Original:
                    nextFragment = new CalibrationFragment();
                    break;
                case Breeze:
                    nextFragment = new BlowFragment();
                    break;
                // Any other device type is logged as an error and falls back to the Breeze flow.
                default:
                    Log.e(LOG_TAG, "Error unknown device");
                    nextFragment = new BlowFragment();
            }
            next(nextFragment , false);
        }
    }

    /**
     * Schedules a wall-clock wakeup twenty minutes from now; a call at 14:05 fires at 14:25.
     */
    private void setAlarm() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 20);

        Intent intent = new Intent(getActivity(), BlowTestAlarmReciver.class);
        // Request code 0 with flags 0 gives an equal PendingIntent on each call, so
        // AlarmManager.set replaces any earlier pending alarm for this receiver instead of adding
        // a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),0, intent,0);
        AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device if it is asleep when the time arrives.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    private void loadAlertViews() {
        isAlarmMode = true;
        // The slide-out is started and the view is hidden at once, while the second question
        // slides in with its own animation.
        hasItBeen.startAnimation(animSlideOut);
        hasItBeen.setVisibility(View.GONE);
        wouldYouLike.setVisibility(View.VISIBLE);
        wouldYouLike.startAnimation(animSlideIn);
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }

    @Override
    public int getActionBarBackground() {
        return android.R.color.white;
    }
}
