/*
 * Runs a swipeable tutorial whose slide layouts depend on the device type reported by
 * DeviceController. Creating the view stores a "seen" flag for that type in shared preferences and
 * selects the slide array. A ViewPager then shows one TutorialSlideFragment per layout id. The
 * page listener shows or hides the arrows and the done text by position. Tapping the pager or the
 * done text calls finishTutorial, which clears the back stack and moves on to StartFragment.
 */
package com.sytabex.breathometerapp.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.StartFragment;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.utils.FixedFragmentStatePagerAdapter;

public class TutorialFragment extends BaseFragment {

    /**
     * Slide layout ids in display order: Breeze has 3 slides, Original has 4 with an extra first
     * slide.
     */
    private int[] BREEZE_FRAGMENTS = { R.layout.fragment_wait20_minutes,
			R.layout.fragment_tutorial_breeze_blow,
			R.layout.fragment_back_to_zero };

	private int[] ORIGINAL_FRAGMENTS = { R.layout.fragment_tutorial_original,
			R.layout.fragment_wait20_minutes,
            R.layout.fragment_tutorial_original_blow,
            R.layout.fragment_back_to_zero };

	/**
	 * Must be assigned in onCreateView before buildAdapter, because the adapter reads its length
	 * and entries.
	 */
	private int[] currentSlides;
	private ImageView rightArrow;
	private ImageView leftArrow;
    private FragmentActivity context;
	private TextView doneText;

    @Override
    public void onAttach(Activity activity) {
        // Cast to FragmentActivity, whose support FragmentManager the
        // ViewPager adapter expects.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public int getTitle() {
        return R.string.tutorial;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The flag is written as soon as the view is created, so it is stored even if the user
        // leaves before the last slide; any type other than Original sets the Breeze key, and
        // commit writes synchronously.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "sytabexPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Original ? "SAW_ORIGINAL_TUTORIAL" : "SAW_BREEZE_TUTORIAL", true);
        editor.commit();

        switch (DeviceController.currentDeviceType(getActivity())) {
            case Breeze:
                currentSlides = BREEZE_FRAGMENTS;
                break;
            case Original:
                currentSlides = ORIGINAL_FRAGMENTS;
                break;
            // Matches the key choice above: every type that is not Original gets the Breeze
            // slides.
            default:
                currentSlides = BREEZE_FRAGMENTS;
                break;
        }

        final View view = viewForFragment(inflater, R.layout.fragment_tutorial, container, false);
        // Runs before the listeners below, which use the arrow and done-text fields.
        findViews(view);
        final ViewPager pager = (ViewPager)view.findViewById(R.id.pager);
        pager.setAdapter(buildAdapter());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Example with Original's 4 slides: page 3 hides the right arrow and shows done,
                // page 0 hides the left arrow, and pages 1 and 2 show both arrows. With a single
                // slide, the last-page branch wins.
                if(i == pager.getAdapter().getCount() - 1){
                    rightArrow.setVisibility(View.INVISIBLE);
                    doneText.setVisibility(View.VISIBLE);
                    leftArrow.setVisibility(View.VISIBLE);
                }
                else if(i == 0){
                    rightArrow.setVisibility(View.VISIBLE);
                    doneText.setVisibility(View.INVISIBLE);
                    leftArrow.setVisibility(View.INVISIBLE);
                }
                else{
                    rightArrow.setVisibility(View.VISIBLE);
                    doneText.setVisibility(View.INVISIBLE);
                    leftArrow.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager clamps the index to the slide range, so a tap at either end leaves the
                // page unchanged.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
		setListners();
		return view;
	}

	private void findViews(View view) {
		rightArrow = (ImageView) view
				.findViewById(R.id.tutorial_pager_right_arrow);
		leftArrow = (ImageView) view
				.findViewById(R.id.tutorial_pager_left_arrow);
		doneText = (TextView) view
				.findViewById(R.id.tutorial_pager_done);

	}

	private void setListners() {
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishTutorial();
			}
		});
	}

	private PagerAdapter buildAdapter() {
		// The FragmentManager comes from the FragmentActivity cast in onAttach.
		return (new TutorialAdapter(getActivity(), context.getSupportFragmentManager()));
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
	 * One slide fragment per entry of the enclosing fragment's currentSlides; the pager asks
	 * getItem for positions 0 to getCount() minus 1.
	 */
	private class TutorialAdapter extends FixedFragmentStatePagerAdapter {
		Context ctxt = null;

		public TutorialAdapter(Context ctxt, FragmentManager mgr) {
			super(mgr);
			this.ctxt = ctxt;
		}

		@Override
		public int getCount() {
			return currentSlides.length;
		}

		@Override
		public Fragment getItem(int position) {
			return TutorialSlideFragment.newInstance(currentSlides[position]);
		}
	}

	private void finishTutorial() {
		// Runs before next, so the start screen is pushed onto an emptied back stack, and next is
		// called with false.
		clearBackStack();
		next(new StartFragment(), false);
	}
}
