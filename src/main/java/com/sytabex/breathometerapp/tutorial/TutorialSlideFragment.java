/*
 * Shows one tutorial slide by inflating a layout resource whose id is given to newInstance. The id
 * is stored in a field and in the arguments, and onCreateView reads it back from the arguments.
 */
package com.sytabex.breathometerapp.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialSlideFragment extends Fragment {

	public int layoutId = -1;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the layout travels in the arguments, which survive the fragment being made again
		if (getArguments() != null)
			layoutId = getArguments().getInt("layoutId", -1);
		// -1 means no layout was given, so the fragment has no view.
		if (layoutId == -1)
			return null;
		return inflater.inflate(layoutId, container, false);
	}

	public static TutorialSlideFragment newInstance(int layoutId) {
		TutorialSlideFragment newInstance = new TutorialSlideFragment();
		newInstance.layoutId = layoutId;
		Bundle arguments = new Bundle();
		arguments.putInt("layoutId", layoutId);
		newInstance.setArguments(arguments);
		return newInstance;
	}
}
