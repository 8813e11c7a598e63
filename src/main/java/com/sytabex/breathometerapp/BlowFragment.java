/*
 * Runs one breath test on screen, switching a layout between waiting, blowing, error and analyzing
 * as broadcasts from the device controller arrive. A one-second Timer counts down five seconds of
 * blowing and, once isAnalyzing is set, five more seconds before the result is worked out. For
 * DeviceType.Breeze the result comes from a script loaded into a hidden WebView, with a ten-second
 * fallback to the uncorrected value. For DeviceType.Original it comes from a callback on
 * originalDeviceController. Either way the result is handed to a ResultsFragment. onResume must
 * set deviceController before startTest, and the two device receivers are registered in onResume
 * and removed in onPause.
 */
package com.sytabex.breathometerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import sytabex.breathometerapp.api.ApiClient;

import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.apis.original.OriginalDeviceController;
import com.sytabex.breathometerapp.shapes.Circle;
import com.sytabex.breathometerapp.utils.AnalyticsHandler;
import com.sytabex.breathometerapp.utils.EmailUtils;
import com.sytabex.breathometerapp.utils.FormatResult;
import com.sytabex.breathometerapp.utils.JavaScriptInterface;
import com.sytabex.breeze.MERDevice;
import com.sytabex.breeze.MERDeviceController;
import com.sytabex.breeze.MERDeviceOperationParams;
import com.sytabex.breeze.MERTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BlowFragment extends BaseFragment {

	/**
	 * Tick period of the countdown, in milliseconds.
	 */
	static final long INTERVAL = 1000;
	/**
	 * Length of each countdown in milliseconds; with INTERVAL at 1000 the task runs five times per
	 * countdown.
	 */
	static final long TIMEOUT = 5000;
	
	/**
	 * Lower bound for test.breathDuration(); a shorter breath ends in ERROR instead of ANALYZING.
	 */
	private static final double BREATH_TEST_DURATION = 4.5;
	private static final String LOG_TAG = "BlowFragment";

	private LinearLayout layoutBlowing;
	private LinearLayout layoutError;
	private LinearLayout layoutAnalyzing;
	private FrameLayout counterFrame;
	private FrameLayout analyzingFrame;
	
	private TextView counter;
	private TextView instructions;
	private TextView errorHeading;
	private TextView errorDetail;
	private Button retry;
	private Timer counterTimer;
	/**
	 * Written by the Timer thread on each tick and read in the UI-thread runnable that draws the
	 * countdown.
	 */
	long elapsed;
	/**
	 * Picks what the countdown does when it runs out: false means blowing time is over, true means
	 * the analysis step starts.
	 */
	private boolean isAnalyzing = false;
	/**
	 * The current countdown task; changeState and the receivers cancel it to stop ticks.
	 */
	TimerTask task;
	 
	private DeviceController deviceController;
	/**
	 * Last test fetched in deviceTestingFinished; javascriptTimeout reads its uncorrected BAC.
	 */
	private MERTest test;
	/**
	 * Set by whichever comes first, the script's answer or the ten-second time-out, so only one of
	 * them opens a ResultsFragment.
	 */
	private boolean finishedJS;

	/**
	 * Only setCurrentState writes this; onCreateView reads it to jump straight into BLOWING.
	 */
	private BlowFlowState currentState = BlowFlowState.BEFORE_FLOW;

	public BlowFlowState getCurrentState() {
		return this.currentState;
	}

	public void setCurrentState(BlowFlowState newState) {
		this.currentState = newState;
	}

	@Override
	public int getTitle() {
		return R.string.testing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.activity_blow_fragment, container, false);

		layoutBlowing = (LinearLayout) view.findViewById(R.id.blow_blowing);
		layoutError = (LinearLayout) view.findViewById(R.id.blow_error);
		layoutAnalyzing = (LinearLayout) view.findViewById(R.id.blow_analyzing);

		counterFrame = (FrameLayout) view.findViewById(R.id.blow_counter_frame);
		// Index 0 makes the Circle the first child, so it is drawn behind the counter text.
		counterFrame.addView(new Circle(getActivity()), 0);
		analyzingFrame = (FrameLayout) view.findViewById(R.id.blow_analyzing_frame);
		analyzingFrame.addView(new Circle(getActivity()),0);
	
		
		
		counter = (TextView) view.findViewById(R.id.blow_counter);

		instructions = (TextView) view.findViewById(R.id.blow_instructions);

		errorHeading = (TextView) view.findViewById(R.id.blow_error_heading);
		errorDetail = (TextView) view.findViewById(R.id.blow_error_detail);

		retry  = (Button) view.findViewById(R.id.blow_retry);

		setListeners(view);

		// if we get thrown a notification while blowing let's jump into that state
		// the breeze might be saying that we're testing even if the app was just drawn.
		if(currentState == BlowFlowState.BLOWING) {
			changeState(BlowFlowState.BLOWING);
		}

		// Registered here and removed in onDestroyView, so unlike the two device receivers it
		// stays active across pause and resume.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(activityOnPauseReceiver, new IntentFilter(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_BACKGROUND));

		ApiClient.sharedClient(getActivity()).getLocationReady();

		return view;
	}

	private void setListeners(View view) {

		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// BEFORE_FLOW starts a new test, or goes back to StartFragment when no usable
				// device is connected.
				changeState(BlowFlowState.BEFORE_FLOW);
			}
		});

	}

	/**
	 * Fallback for the Breeze script: after 10000 ms, if no answer has come, the uncorrected
	 * test.calculatedBAC() is shown as both the calculated and the raw value.
	 */
	private void javascriptTimeout(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	// only while the screen is shown, and unless the script has answered
		    	if(!finishedJS && isActive){
		    		finishedJS = true;
		    		AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_error_javascript_timed_out");
		    		ResultsFragment resultsFragment = new ResultsFragment();
		    		final double result = test.calculatedBAC();
                    resultsFragment.setCalculatedBAC(result);
                    resultsFragment.setJsVersion("couldn't find JS");
                    resultsFragment.setRawBAC(result);
                    next(resultsFragment, false);
		    	}
		    }
		}, 10000);
	}
	
	/**
	 * A new countdown always starts from zero. The first tick comes one INTERVAL after scheduling:
	 * ticks at 1000 to 4000 ms show 4, 3, 2 and 1, and the tick at 5000 ms runs the time-out
	 * branch.
	 */
	private void startCounterTimer() {
		
		elapsed = 0;
		task = new TimerTask() {
			@Override
			public void run() {
				elapsed += INTERVAL;

				if (elapsed >= TIMEOUT) {
					// Stops this task from running again; the Timer object itself is left alone.
					cancel();
                    if(isAnalyzing){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only reached once isAnalyzing is set. DeviceType.Breeze takes
                                // the script path; any other type takes handleOriginalResult.
                                if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze) {
                                    final WebView webView = new WebView(getActivity());
                                    webView.getSettings().setJavaScriptEnabled(true);

                                    JavaScriptInterface.JavaScriptInterfaceCallback callback = new JavaScriptInterface.JavaScriptInterfaceCallback() {

                                        @Override
                                        public void onGotVersion(String version) {
                                        }
                                        @Override
                                        public void onGotResult(final String result) {
                                            // Runs on the WebView's JavaScript bridge thread,
                                            // which is why the UI work below is posted back with
                                            // runOnUiThread.
                                            Log.d(LOG_TAG, result);
                                            // too late: the time-out has shown the results, or the screen is gone
                                            if (finishedJS || !isActive) {
                                                return;
                                            }
                                            finishedJS = true;
                                            getActivity().runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    char sep = (char) 127;
                                                    // The script's answer holds two fields split on char
                                                    // 127: the adjusted BAC, then the script version.
                                                    // For example "0.05", sep, "1.2" gives BAC 0.05 and
                                                    // version "1.2".
                                                    final String[] split = result.split(String.valueOf(sep));

                                                    ResultsFragment resultsFragment = new ResultsFragment();
                                                    resultsFragment.setCalculatedBAC(Double.valueOf(split[0]));
                                                    resultsFragment.setJsVersion(split[1]);
                                                    DeviceController myDevice = DeviceController.sharedInstance(getActivity().getApplicationContext());
                                                    MERTest test = myDevice.meridianDeviceController.getLastTest();
                                                    // The raw value comes again from the controller's
                                                    // last test, not from the script.
                                                    resultsFragment.setRawBAC(test.calculatedBAC());
                                                    // show the results
                                                    next(resultsFragment, false);
                                                }
                                            });
                                        }
                                    };

                                    // The page reaches the callback through the object name
                                    // "MyAndroid".
                                    webView.addJavascriptInterface(new JavaScriptInterface(getActivity(),callback), "MyAndroid");

                                    webView.setWebViewClient(new WebViewClient() {
                                        // Runs after the page loads, so androidAdjustBAC is
                                        // defined before the javascript: URL below calls it.
                                        public void onPageFinished(WebView view, String url) {
                                            super.onPageFinished(view, url);

                                            DeviceController myDevice = DeviceController.sharedInstance(getActivity().getApplicationContext());
                                            MERTest test = myDevice.meridianDeviceController.getLastTest();
                                            MERDevice device = myDevice.meridianDeviceController._device;

                                            String serialString = device.deviceSerialNumber;
                                            double uncorrectedBAC = test.calculatedBAC();
                                            double humidityAtStart = test.tempVbegin;
                                            String firmwareVersion = device.deviceFirmwareVersion;
                                            double vStart = test.vStart;
                                            int firstSensor1Value =test.firstSensor1Value();
                                            int lastSensor1Value =test.lastSensor1Value();
                                            // Reads the first humidity sample, so the test must
                                            // hold at least one.
                                            double firstHumiditySample = test._humiditySampleData.get(0);
                                            ArrayList sensor1SampleData = test._sensor1SampleData;
                                            ArrayList calPoints = test._calibration._calPoints;
                                            ArrayList planeParameters = test._calibration.calibrationPlaneParameters();

                                            // Eleven arguments in the order the page function
                                            // takes them. The string fields and the list and
                                            // humidity values are put inside single quotes, and
                                            // the lists are written with their toString form.
                                            webView.loadUrl(String.format("javascript:androidAdjustBAC('%s',%s,%s,'%s',%s,%s,%s,'%s','%s','%s','%s');",
                                                    serialString, uncorrectedBAC, humidityAtStart, firmwareVersion, vStart, firstSensor1Value, lastSensor1Value, firstHumiditySample, sensor1SampleData, calPoints, planeParameters));

                                        }
                                    });

                                    // use the downloaded script when both files exist, otherwise the bundled one
                                    File jsFile = new File(getActivity().getDir("filesdir", Context.MODE_PRIVATE) + "/adjustBAC.js");
                                    File htmlFile = new File(getActivity().getDir("filesdir", Context.MODE_PRIVATE) + "/adjustBAC.html");
                                    if (jsFile.exists() && htmlFile.exists()) {
                                        webView.loadUrl("file://" + htmlFile.getPath());
                                    } else {
                                        webView.loadUrl("file:///android_asset/adjustBAC.html");
                                    }

                                    // Starts the ten-second fallback at the same time as the page
                                    // load.
                                    javascriptTimeout();
                                }else{
									handleOriginalResult();
								}
                            }
                        });

                    }else{
                        // With a Breeze, the end of blowing time does nothing here;
                        // kMERDeviceTestingEnded moves the test on instead.
                        if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(LOG_TAG, "startCounter stopPolling");
                                    deviceController.originalDeviceController.stopPolling();
                                    // ANALYZING starts a second five-second countdown that, with
                                    // isAnalyzing now true, ends in handleOriginalResult.
                                    changeState(BlowFlowState.ANALYZING);

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(LOG_TAG, "startCounter stopFlashingLED");
                                            deviceController.originalDeviceController.stopFlashingLED();
                                        }
                                    }, 750);
                                }
                            });
                        }
					}
				}else{

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							//Countdown!!!
							long secondsLeft = (TIMEOUT - elapsed) / 1000;
							counter.setText(String.valueOf(secondsLeft));
						}
					});
				}
			}
		};

		// Only one countdown runs at a time; a cancelled Timer can't take new tasks, so a new one
		// is created each time.
		if (counterTimer != null) {
			counterTimer.cancel();
		}
		counterTimer = new Timer();
		counterTimer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);

	}

    /**
     * First hides all three layouts, so each state shows exactly one of them, except BEFORE_FLOW
     * when it leaves for StartFragment.
     */
    private void changeState(BlowFlowState newState) {

		layoutBlowing.setVisibility(View.GONE);
		layoutError.setVisibility(View.GONE);
        layoutAnalyzing.setVisibility(View.GONE);
		switch (newState) {
			case BEFORE_FLOW:
					// the device is connected and is not a Sytabex Original
				if (deviceController.isConnected() && DeviceController.currentDeviceType(getActivity()) != DeviceController.DeviceType.Original) {
					layoutBlowing.setVisibility(View.VISIBLE);
					// The counter stays hidden while waiting for a breath; BLOWING shows it.
					counterFrame.setVisibility(View.GONE);

					instructions.setText(R.string.blow_flow_when_you_are_ready);
					startTest();
				} else {

					// otherwise punt back to the start page
					next(new StartFragment(), false);
					// Returns at once because this fragment is being replaced.
					return;
				}
				break;
			case BLOWING:
				{
					layoutBlowing.setVisibility(View.VISIBLE);
					counterFrame.setVisibility(View.VISIBLE);
					String deviceType = DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze ? "Breeze" : "Sytabex";
					instructions.setText(String.format(getString(R.string.blow_into_the_breeze), deviceType));
					startCounterTimer();
				}
				break;
			case ERROR:
				// The task is null if no countdown has run yet.
				if(task!=null){
					task.cancel();
				}

				layoutError.setVisibility(View.VISIBLE);
				// Resets the counter text for the next try; the first tick of a new countdown then
				// writes 4.
				counter.setText("5");
				stopTest();
				break;
            case ANALYZING:{

				// Stops the blowing countdown before the analysis countdown takes its place.
				task.cancel();
                isAnalyzing = true;
                layoutAnalyzing.setVisibility(View.VISIBLE);
                startCounterTimer();

            }
                break;
		}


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
	public void onPause(){
		super.onPause();
		AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_cancelled");
		if(counterTimer != null ){
			counterTimer.cancel();
		}

		// A Breeze test does not go on in the background: the fragment moves to ERROR, which also
		// stops the test.
		if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze){
			changeState(BlowFlowState.ERROR);
		}

		if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original){
			// Polling stops at once and the LED stops 750 ms later, the same order as when blowing
			// time runs out.
			deviceController.originalDeviceController.stopPolling();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					deviceController.originalDeviceController.stopFlashingLED();
				}
			}, 750);

		}
		// Paired with registerNotificationListeners in onResume, so device broadcasts reach this
		// fragment only while it is resumed.
		unregisterNotificationListeners();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Must come before startTest, which uses deviceController; changeState(BLOWING) in
		// onCreateView does not use it.
		deviceController = DeviceController.sharedInstance(getActivity().getApplicationContext());

        startTest();
		registerNotificationListeners();
	}

    private void startTest() {
        Log.d(LOG_TAG, "startTest");

        if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze) {
            deviceController.meridianDeviceController.startTest();
        }else{
            deviceController.originalDeviceController.startPolling();
        }
    }

    private void stopTest() {
        Log.d(LOG_TAG, "stopTest");

        if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze) {
            deviceController.meridianDeviceController.stopTest();
        }else{

			// For DeviceType.Original the LED stops first and polling stops 1000 ms later.
			deviceController.originalDeviceController.stopFlashingLED();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					deviceController.originalDeviceController.stopPolling();
				}
			}, 1000);

        }
    }

    private void registerNotificationListeners(){
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceDisconnectedBlock, new IntentFilter(DeviceController.DeviceState.Disconnected.toString()));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceControllerReceiver, new IntentFilter(MERDeviceController.MERDeviceControllerIntentFilter));
	}

	private void unregisterNotificationListeners(){
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceDisconnectedBlock);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceControllerReceiver);
	}

	/**
	 * When the app goes to the background, an Original test is dropped and the user goes back to
	 * StartFragment; a Breeze test is handled in onPause instead.
	 */
	private BroadcastReceiver activityOnPauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original){
				if(task!=null){
					task.cancel();
				}
				next(new StartFragment(), false);
			}

		}

	};

	/**
	 * Acts only for DeviceType.Original. BEFORE_FLOW then restarts the test, or goes to
	 * StartFragment unless isConnected() still reports true.
	 */
	private BroadcastReceiver deviceDisconnectedBlock = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG,"deviceDisconnectedBlock - onReceive");
			
			if(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original){
				if(task!=null){
					task.cancel();
				}
				changeState(BlowFlowState.BEFORE_FLOW);
			}
		}
	};


	private BroadcastReceiver deviceControllerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int rawValue = intent.getIntExtra(MERDeviceController.MERDeviceControllerIntentExtra, 0);
			// The extra is the constant's ordinal. A missing extra gives 0 and so the first
			// constant.
			MERDeviceController.MERDeviceControllerIntents intentType = MERDeviceController.MERDeviceControllerIntents.values()[rawValue];

			switch (intentType) {
			case kMERDeviceDisconnected:
				Log.d(LOG_TAG,String.format("BroadcastReceiver-onReceive intentType:%s", intentType.toString()));
				
				break;
			case kMERDeviceTestingStarted:
				Log.d(LOG_TAG,String.format("BroadcastReceiver-onReceive intentType:%s", intentType.toString()));

				break;
			case kMERDeviceTestingEnded:
				// Only the end-of-test and breath-start intents change state; the others are only
				// logged.
				deviceTestingFinished();
				Log.d(LOG_TAG,String.format("BroadcastReceiver-onReceive intentType:%s", intentType.toString()));
				break;
			case kMERDeviceTestingBreathTimedOut:
				Log.d(LOG_TAG,String.format("BroadcastReceiver-onReceive intentType:%s", intentType.toString()));
				break;
			case kMERDeviceBreathStartDetected:
				Log.d(LOG_TAG, String.format("BroadcastReceiver-onReceive intentType:%s", intentType.toString()));
				// The breath start shows the counter and starts the five-second blowing countdown.
				changeState(BlowFlowState.BLOWING);
				break;
			case kMERDeviceBreathStopDetected:
				Log.d(LOG_TAG, String.format("BroadcastReceiver-onReceive intentType:%s", intentType.toString()));

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Decides between ERROR and ANALYZING from the breath length. With a 3.0 duration, 3.0 < 4.5
	 * and 3.0 > 0, so the short-breath event is logged and ERROR shown. With 0 the no-breath event
	 * is logged instead, and with 5.0 the test goes to ANALYZING.
	 */
	private void deviceTestingFinished()
	{
        DeviceController myDevice = DeviceController.sharedInstance(getActivity().getApplicationContext());
        test = myDevice.meridianDeviceController.getLastTest();

		if (test.breathDuration() < BREATH_TEST_DURATION){
			if(test.breathDuration() > 0)
				AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_error_short_breath");
			else
				AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_error_no_breath");
			changeState(BlowFlowState.ERROR);

		} else {
			changeState(BlowFlowState.ANALYZING);
		}
	}

    private void handleOriginalResult(){
        Log.d(LOG_TAG, "handleOriginalResult");
        // The result callback opens fragments and sets views, so nothing is asked for once the
        // screen is inactive.
        if (!isActive)
            return;

        deviceController.originalDeviceController.processBACResultWithBlock(new OriginalDeviceController.BACResultBlock(){
            @Override
            public void resultBlock(Double rawResult, OriginalDeviceController.DevicePollResult aResult, Double aFpIndex){
               
            	// Both false-positive kinds show ERROR first, and the texts below fill that error
            	// layout.
            	if(aResult == OriginalDeviceController.DevicePollResult.FalsePositive || aResult == OriginalDeviceController.DevicePollResult.HyperFalsePositive){

					changeState(BlowFlowState.ERROR);

                    // A battery below 20 percent takes the place of both false-positive messages;
                    // a HyperFalsePositive at 15 percent shows the low-battery text and keeps
                    // retry as it was.
                    if (deviceController.originalDeviceController.getBatteryPercentage() < 20.0) 
					{
						AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_error_original_battery_low");
						errorHeading.setText(R.string.blow_error_false_positive_battery_low_heading);
						errorDetail.setText(R.string.blow_error_false_positive_battery_low_detail);
                    }
                    else if (aResult == OriginalDeviceController.DevicePollResult.FalsePositive) 
					{
						AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_error_false_positive");
						errorHeading.setText(R.string.blow_error_false_positive_false_positive_heading);
						errorDetail.setText(R.string.blow_error_false_positive_false_positive_detail);
                    } 
					else if(aResult == OriginalDeviceController.DevicePollResult.HyperFalsePositive)
					{
						AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "test_error_hyper_false_positive");
						errorHeading.setText(R.string.blow_error_false_positive_hyper_false_positive_heading);
						errorDetail.setText(R.string.blow_error_false_positive_hyper_false_positive_detail);
						retry.setText(R.string.blow_error_false_positive_hyper_false_positive_button_title);
						// From then on retry opens an email draft instead of restarting, since
						// setListeners runs only in onCreateView.
						retry.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									EmailUtils.sendEmail(getActivity(), "support@vendor.example", "Original Sensor Check", EmailUtils.getDefaultEmailTemplate(getActivity()));
								}
							});
					}
                }
                else if(aResult == OriginalDeviceController.DevicePollResult.Negative)
    			{
					// A null raw result is logged as 0.0.
					double resultValue = rawResult == null ? 0.0 : rawResult;
					double adjustedBACFinal = 0.0;

					adjustedBACFinal = FormatResult.boundTheResults((float)adjustedBACFinal, DeviceController.DeviceType.Original.toString());
					Log.v(LOG_TAG, String.format("ANALYZED result value: %f   rounded to:  %f", resultValue, adjustedBACFinal));
					
					ResultsFragment result = new ResultsFragment();
	    			result.setCalculatedBAC(adjustedBACFinal);
					result.setRawBAC(rawResult);
	    			result.setFpIndex(aFpIndex);
	    			next(result,false);

    			}
				else
				{
					double resultValue = rawResult == null ? 0.0 : rawResult;
					double adjustedBACFinal = resultValue;
                    // The raw value is cast to float and passed to FormatResult.boundTheResults
                    // for the Original type before it is shown; the unbounded value goes to
                    // setRawBAC.
                    adjustedBACFinal = FormatResult.boundTheResults((float)adjustedBACFinal, DeviceController.DeviceType.Original.toString());
					Log.v(LOG_TAG, String.format("ANALYZED result value: %f   rounded to:  %f", resultValue, adjustedBACFinal));
					
                    ResultsFragment result = new ResultsFragment();
                    result.setCalculatedBAC(adjustedBACFinal);
					result.setRawBAC(rawResult);
                    result.setFpIndex(aFpIndex);
                    next(result,false);
				}
            }
        });
    }

	
	/**
	 * Each state matches a view: BEFORE_FLOW is the blowing layout without the counter, BLOWING
	 * adds the counter, and ERROR and ANALYZING show their own layouts.
	 */
	enum BlowFlowState {
		BEFORE_FLOW, BLOWING, ERROR, ANALYZING,
	}

	@Override
	public void onDestroyView() {
		// Removes the receiver registered in onCreateView, so each view holds one registration.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activityOnPauseReceiver);

		super.onDestroyView();
	}
}
