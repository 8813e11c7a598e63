/*
 * Base class for the screens hosted in MainActivity. Each subclass must supply a title resource
 * and may override the hooks for animations, action bar look, background and right button, whose
 * defaults are set here. Most navigation helpers hide the keyboard and show the host's menu, then
 * forward to the activity captured in onAttach. If that activity is not yet attached, they log an
 * error instead. isActive follows resume and pause, and each resume sends an analytics event named
 * after the concrete class.
 */
package com.sytabex.breathometerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sytabex.breathometerapp.utils.AnalyticsHandler;

public abstract class BaseFragment extends Fragment
{
	private static final String TAG = "BaseFragment";
	/**
	 * shouldAddToStack returns this flag, so it is false unless a subclass or caller sets it.
	 */
	public boolean keepPreviousFragment = false;
    /**
     * True only between onResume and the next onPause.
     */
    public boolean isActive = false;

    public abstract int getTitle();

	/**
	 * Set in onAttach by a cast, which throws ClassCastException if the host is not a
	 * MainActivity. It stays null until then, and every helper that uses it checks for that.
	 */
	private MainActivity mActivity;

	@Override
	public void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	public void onResume() {
		// The event is keyed by the runtime class's simple name, so each subclass reports under
		// its own name.
		AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), getClass().getSimpleName());
		super.onResume();
		isActive = true;
	}

	protected int obtainActionBarHeight() {

		// Calculate ActionBar height
		int[] actionBarSizeAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		// Yields -1 when the attribute is not defined. recycle must follow, because the TypedArray
		// cannot be used after that.
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

    protected View viewForFragment(LayoutInflater inflater, int id, ViewGroup parent, boolean attachToRoot) {
        View v = inflater.inflate(id, parent, attachToRoot);
        int actionBarHeight = obtainActionBarHeight();

        // Adjusting ActionBar padding
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + actionBarHeight, v.getPaddingRight(), v.getPaddingBottom());

        return v;
    }

	/**
	 * Pairs with getTransitionOutAnimation: forward navigation slides in from the left, and back
	 * navigation from the right.
	 */
	public int getTransitionInAnimation(boolean forward) {
		if (forward) {
			return R.anim.slide_in_left;
		}
		else {
			return R.anim.slide_in_right;
		}
	}

	public int getTransitionOutAnimation(boolean forward) {
		if (forward) {
			return R.anim.slide_out_left;
		}
		else {
			return R.anim.slide_out_right;
		}
	}

	public int getBackgroundImage() {
		return 0;
	}

	public boolean shouldShowActionBarOnLoad() {
		return true;
	}

	public int getActionBarBackground() {
		return android.R.color.white;
	}

	public boolean shouldAddToStack() {
		return keepPreviousFragment;
	}

	public int getRightButtonImage() {
		// These -1 and null values are the defaults that subclasses override to supply a right
		// button.
		return -1;
	}

	public OnClickListener getRightButtonListener() {
		return null;
	}

	public int getRightButtonText() {
		return -1;
	}

	protected void clearBackStack() {
		((MainActivity)getActivity()).showMenu();
		if (mActivity != null) {
			mActivity.clearBackStack();
		}
		else {
			Log.e(TAG, "loadFragment: mActivity is null! Called before onAttach");
		}
	}
	
	protected void previous() {
		hideSoftKeyboard();
		((MainActivity)getActivity()).showMenu();
		if (mActivity != null) {
			mActivity.previous();
		}
		else {
			Log.e(TAG, "loadFragment: mActivity is null! Called before onAttach");
		}
	}

	protected void next(BaseFragment nextFragment) {
		// Defaults keepScreen to true.
		next(nextFragment, true);
	}

	protected void next(BaseFragment nextFragment, boolean keepScreen) {
		hideSoftKeyboard();
		// The menu is shown only when the incoming fragment asks for it, which is the default.
		if (nextFragment.shouldShowActionBarOnLoad()) {
			((MainActivity)getActivity()).showMenu();
		}
		if (mActivity != null) {
			mActivity.next(nextFragment, keepScreen);
		}
		else {
			Log.e(TAG, "loadFragment: mActivity is null! Called before onAttach");
		}
	}
	
	protected void loadFragment(BaseFragment nextFragment) {
		hideSoftKeyboard();
		((MainActivity)getActivity()).showMenu();
		if (mActivity != null) {
			mActivity.loadFragment(nextFragment);
		}
		else {
			Log.e(TAG, "loadFragment: mActivity is null! Called before onAttach");
		}
	}

	protected void popFragment() {
		if (mActivity != null) {
			mActivity.getFragmentManager().popBackStack();
		}
		else {
			Log.e(TAG, "popFragment: mActivity is null! Called before onAttach");
		}
	}

	protected boolean hasMoreFragments() {
		boolean hasMore = false;
		if (mActivity != null) {
			// True when at least one back stack entry exists; it also returns false when not
			// attached.
			hasMore = mActivity.getFragmentManager().getBackStackEntryCount() > 0;
		}
		else {
			Log.e(TAG, "hasMoreFragments: mActivity is null! Called before onAttach");
		}
		return hasMore;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		mActivity = (MainActivity) activity;
	}

	protected void startBubbles() {
		if (mActivity != null) {
			mActivity.startBubbles();
		}
		else {
			Log.e(TAG, "startBubbles: mActivity is null! Called before onAttach");
		}
	}

	protected void stopBubbles() {
		if (mActivity != null) {
			mActivity.stopBubbles();
		}
		else {
			Log.e(TAG, "stopBubbles: mActivity is null! Called before onAttach");
		}
	}
	
	public void hideSoftKeyboard() {
		// Hides the keyboard only when an EditText holds focus. It uses this fragment's view
		// token, so the view must already exist.
		if (getActivity().getCurrentFocus()!=null && getActivity().getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	public void lockNavigationDrawer() {
		if (mActivity != null) {
			mActivity.lockNavigationDrawer();
		}
		else {
			Log.e(TAG, "stopBubbles: mActivity is null! Called before onAttach");
		}
	}

	public void unlockNavigationDrawer() {
		if (mActivity != null) {
			mActivity.unlockNavigationDrawer();
		}
		else {
			Log.e(TAG, "stopBubbles: mActivity is null! Called before onAttach");
		}
	}

	protected void showNoInternetMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.sign_in_no_internet_title));
		builder.setMessage(getString(R.string.sign_in_no_internet_message));
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						//Do nothing
					}
				});

		// The single button has an empty handler, so pressing it just dismisses the dialog.
		builder.show();
	}
}
