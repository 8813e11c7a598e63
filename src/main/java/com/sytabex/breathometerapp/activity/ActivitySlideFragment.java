/*
 * Shows one measurement as a slide holding a line graph and its date. The static factory stores
 * the current, previous and next measurements in the fragment's arguments under fixed keys.
 * onCreateView reads them back by the same keys and passes all three to a GraphEntity placed in
 * the frame layout. It then labels the slide with the current measurement's month and day.
 */
package com.sytabex.breathometerapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.models.Measurement;
import com.sytabex.breathometerapp.shapes.GraphEntity;

public class ActivitySlideFragment extends Fragment {

	static final String LOG_TAG = "ActivitySlideFragment";

	/**
	 * Of the three, only current is read directly here; previous and next go straight to the
	 * graph.
	 */
	Measurement current;
	Measurement next;
	Measurement previous;

	FrameLayout activity_layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// the measurements travel in the arguments, which survive the fragment being made again
		current = (Measurement) getArguments().getSerializable("current");
		previous = (Measurement) getArguments().getSerializable("previous");
		next = (Measurement) getArguments().getSerializable("next");

		// activity layout
		View v = inflater.inflate(R.layout.fragment_activity_graph, container, false);

		// find the widgets resources
		TextView date = (TextView) v.findViewById(R.id.activity_graph_date);
		activity_layout = (FrameLayout) v.findViewById(R.id.activity_layout);

		// set the line graph
		GraphEntity graphEntity = new GraphEntity(getActivity());
		graphEntity.setCurrent(current);
		graphEntity.setPrevious(previous);
		graphEntity.setNext(next);

		// set resources to widgets
		activity_layout.addView(graphEntity);
		// current must not be null, because its date is read here.
		date.setText(current.getDateMonthAndDay());

		return v;
	}

	// instantiates fragment
	public static ActivitySlideFragment newInstance(Measurement current, Measurement previous, Measurement next) {

		ActivitySlideFragment f = new ActivitySlideFragment();
		Bundle arguments = new Bundle();
		// These keys must match the ones read in onCreateView, or that measurement comes back
		// null.
		arguments.putSerializable("current", current);
		arguments.putSerializable("previous", previous);
		arguments.putSerializable("next", next);
		f.setArguments(arguments);
		return (f);
	}
}
