/*
 * Shows a user's test history, with one of three views chosen by the measurements list. If the
 * list is null, it navigates to a loading screen and returns no view. If it is empty, it shows a
 * "no activity" layout with a button that starts a test. Otherwise it fills a set of distinct test
 * days and shows three circles: the average BAC, average test days per week and average test days
 * per month. Below them is a pager of slides, one per measurement, each built with its neighbours.
 * The hosting activity, captured in onAttach, supplies the FragmentManager for that pager.
 */
package com.sytabex.breathometerapp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.LoadingScreen;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.StartFragment;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.models.Measurement;
import com.sytabex.breathometerapp.shapes.CircleWithText;
import com.sytabex.breathometerapp.utils.FixedFragmentStatePagerAdapter;
import com.sytabex.breathometerapp.utils.FormatResult;
import com.sytabex.breathometerapp.views.CustomViewPager;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityFragment extends BaseFragment {

	static final String LOG_TAG = "ActivityFragment";

	/**
	 * A null list means not yet loaded and an empty list means no tests; onCreateView treats these
	 * differently.
	 */
	private List<Measurement> measurements;

	private Button startTestButton;

	private CircleWithText cwt_avgbac;
	private CircleWithText cwt_wk;
	private CircleWithText cwt_mo;

	/**
	 * Filled in onCreateView, so the weekly and monthly averages depend on that having run first.
	 * Duplicate days collapse because it is a set.
	 */
	Set<Date> uniqueDates = new HashSet<Date>();

	public List<Measurement> getMeasurements() {

		return measurements;
	}

	public void setMeasurements(List<Measurement> measurements) {

		this.measurements = measurements;
	}

	@Override
	public int getTitle() {

		return R.string.activity;
	}

	/**
	 * Captured in onAttach and used later by buildAdapter to get the support FragmentManager.
	 */
	private FragmentActivity context;

	@Override
	public void onAttach(Activity activity) {

		context = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Mean of each measurement's displayed value, with the raw value used when the text is null or
	 * empty, clamped to 0 to 0.25. For example, displayed "0.05" plus a raw 0.03 with empty text
	 * gives 0.08 / 2 = 0.04. Text that is not a number makes Float.valueOf throw
	 * NumberFormatException.
	 */
	private float getAVGBAC() {

		float ret = 0;
		if (measurements.size() == 0) {
			return ret;
		}

		float totalBAC = 0;
		for (int i = 0; i < measurements.size(); i++) {

			Measurement measurement = measurements.get(i);
			if (measurement.value_displayed == null || measurement.value_displayed.compareTo("") == 0) {
				totalBAC += measurement.value;
			} else {
				totalBAC += Float.valueOf(measurement.value_displayed);
			}
		}
		ret = totalBAC / measurements.size();

		if (ret > 0.25) { // cap max range
			ret = 0.25F;
		} else if (ret < 0) {
			ret = 0F;
		}

		return ret;
	}

	private long avgDaysWk() {

		// Whole days since the date of the measurement at index 0, with integer division
		// truncating partial days.
		long elapsedTimeInDays = (System.currentTimeMillis() - measurements.get(0).getDate().getTime()) / (1000 * 60 * 60 * 24);

		long elapsedWeeks = elapsedTimeInDays / 7;

		// Clamping to at least one week avoids division by zero. For example, 20 days gives 20 / 7
		// = 2 weeks, so 10 distinct test days gives 10 / 2 = 5.
		if (elapsedWeeks < 1) {
			elapsedWeeks = 1;
		}

		return uniqueDates.size() / elapsedWeeks;
	}

	private long avgDaysMo() {

		long elapsedTimeInDays = (System.currentTimeMillis() - measurements.get(0).getDate().getTime()) / (1000 * 60 * 60 * 24);

		// 20 days gives 0 months, clamped to 1, so 10 distinct test days gives 10. Long division
		// truncates here too.
		long elapsedMonths = elapsedTimeInDays / 30;

		if (elapsedMonths < 1) {
			elapsedMonths = 1;
		}

		return uniqueDates.size() / elapsedMonths;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v;

		// If measurements is null, is because we haven't loaded
		// the measurements yet.
		if (measurements == null) {

			// So we start the loading screen
			// to load the measurements.
			LoadingScreen loadingScreen = new LoadingScreen();
			loadingScreen.setScreen(LoadingScreen.LoadScreen.Activity);
			// Navigation happens during view creation, and null is returned as this fragment's
			// view.
			next(loadingScreen, false);
			v = null;
		} else {
			// If measurements is an empty list,
			// then the user has no tests
			// So we open a no_activity fragment
			if (measurements.size() == 0) {
				v = viewForFragment(inflater, R.layout.fragment_no_activity, container, false);
				startTestButton = (Button) v.findViewById(R.id.no_activity_start_test);
				startTestButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						startATest();
					}
				});
			} else {

				// If the user has tests, we open the fragment_activity
				// so we first build
				// the adapter for the activity to be able
				// to scroll over each activity.
				for (int i = 0; i < measurements.size(); i++) {

					// Days without their time part, so several tests on one day count once in the
					// weekly and monthly averages.
					uniqueDates.add(measurements.get(i).getDateWithOutHour());
				}

				v = viewForFragment(inflater, R.layout.fragment_activity, container, false);
				cwt_avgbac = (CircleWithText) v.findViewById(R.id.activity_avg);
				cwt_wk = (CircleWithText) v.findViewById(R.id.activity_avg_days_wk);
				cwt_mo = (CircleWithText) v.findViewById(R.id.activity_avg_days_mo);

				float avg = getAVGBAC();

				CustomViewPager pager = (CustomViewPager) v.findViewById(R.id.pager);
				pager.setAdapter(buildAdapter());

				//
				// Scroll to the last item
				//
				pager.setCurrentItem(measurements.size());
				// Set the margin between pages
				pager.setPageMargin(-1);
				//
				// Disable paging
				//
				if (measurements.size() < 3) {
					// Each page is a third of the width, so with fewer than three measurements
					// every slide fits on screen at once.
					pager.setPagingEnabled(false);
				}

				// Set colors according to BAC value
				cwt_avgbac.setColorAccordingToBAC(avg);
				// Show the average BAC formatted as HTML
				cwt_avgbac.setText(Html.fromHtml(FormatResult.displayValueFormatted(avg, DeviceController.DeviceType.Breeze.toString())));
				cwt_wk.setText(String.valueOf(avgDaysWk()));
				cwt_mo.setText(String.valueOf(avgDaysMo()));
			}
		}

		return v;
	}

	private void startATest() {

		StartFragment startFragment = new StartFragment();
		next(startFragment, true);
	}

	@Override
	public int getBackgroundImage() {

		return R.drawable.background_blue;
	}

	/**
	 * getCount and getItem read the outer measurements list directly, so they track that field
	 * rather than a copy.
	 */
	private class ActivityAdapter extends FixedFragmentStatePagerAdapter {

		Context ctxt = null;

		public ActivityAdapter(Context ctxt, FragmentManager mgr) {

			super(mgr);
			this.ctxt = ctxt;
		}

		@Override
		public int getCount() {

			return measurements.size();
		}

		@Override
		public Fragment getItem(int position) {

			Measurement m = measurements.get(position);

			// make sure that previous and next doesn't go out of bounds
			Measurement next = ((position + 1) >= measurements.size() ? null : measurements.get(position + 1));
			Measurement previous = ((position - 1) < 0 ? null : measurements.get(position - 1));
			return (ActivitySlideFragment.newInstance(m, next, previous));
		}

		@Override
		public float getPageWidth(int position) {

			// Makes each page a third of the pager's width.
			return (0.333f);
		}
	}

	private FixedFragmentStatePagerAdapter buildAdapter() {

		// Uses the activity's support FragmentManager, taken from the context field set in
		// onAttach.
		return (new ActivityAdapter(getActivity(), context.getSupportFragmentManager()));
	}
}
