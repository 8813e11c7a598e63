/*
 * Builds the profile edit list with one row per user field. Each row pairs a label, the current
 * value, a keyboard input type, an optional picker dialog, and a callback that writes the edited
 * text back into a single UserObject held by the fragment. Edits change only that in-memory
 * object; the right action-bar button saves it and confirms success in a dialog. Changing the
 * measurement system rebuilds every row so the unit labels follow the new setting.
 */
package com.sytabex.breathometerapp.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.models.UserObject;
import com.sytabex.breathometerapp.pickers.DatePickerFragment;
import com.sytabex.breathometerapp.pickers.HeightPickerFragment;
import com.sytabex.breathometerapp.pickers.PickerFragment;
import com.sytabex.breathometerapp.profile.EditProfileAdapter.ProfileAdapterInterface;

import java.util.ArrayList;

public class EditProfileFragment extends BaseFragment {
	
	private static final String LOG_TAG = "EditProfileFragment";
	private ListView listView;
	private EditProfileAdapter adapter;
	/**
	 * Loaded once, on the first generateData call, and then shared by every row callback, so later
	 * rebuilds keep unsaved edits.
	 */
	private UserObject user;
	private ArrayList<EditProfileRow> items;

	@Override
	public int getTitle() {
		return R.string.edit_profile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = viewForFragment(inflater, R.layout.fragment_edit_profile,
				container, false);
		listView = (ListView) view.findViewById(R.id.edit_profile_list);
		// With TRANSCRIPT_MODE_NORMAL, the list scrolls to the bottom on a data change only when
		// its last item is already visible.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		adapter = new EditProfileAdapter(getActivity(), generateData());
		listView.setAdapter(adapter);
		return view;
	}
	

	/**
	 * Each call creates new picker instances and a new row list, and stores that list in the items
	 * field.
	 */
	private ArrayList<EditProfileRow> generateData() {
		
		final PickerFragment genderPicker = new PickerFragment();
		genderPicker.setList(getResources().getStringArray(R.array.gender_array));
		genderPicker.setTitle(getString(R.string.edit_profile_pick_gender));
		
		final PickerFragment measurementsPicker = new PickerFragment();
		measurementsPicker.setList(getResources().getStringArray(R.array.measurements_array));
		measurementsPicker.setTitle(getString(R.string.edit_profile_pick_measurement));
		
		final DatePickerFragment datePickerFragment = new DatePickerFragment();
		final HeightPickerFragment heightPickerFragment = new HeightPickerFragment();
		
		items = new ArrayList<EditProfileRow>();
		
		if (this.user == null)
			this.user = UserObject.load(getActivity().getApplicationContext());
		
		
		
		items.add(new EditProfileRow(
			getString(R.string.edit_profile_first_name),
			user.getFirstName(),
			InputType.TYPE_CLASS_TEXT,
			null,
			new ProfileAdapterInterface() {
				@Override
				public void onFinishUpdate(String result) {
					user.setFirstName(result);
				}
			}, false));
		
		items.add(new EditProfileRow(
			getString(R.string.edit_profile_last_name),
			user.getLastName(),
			InputType.TYPE_CLASS_TEXT,
			null,
			new ProfileAdapterInterface() {
				@Override
				public void onFinishUpdate(String result) {
					user.setLastName(result);
				}
			}, false));
		
		items.add(new EditProfileRow(
			getString(R.string.edit_profile_email),
			user.getEmail(),
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			null,
			new ProfileAdapterInterface() {
				@Override
				public void onFinishUpdate(String result) {
					user.setEmail(result);
				}
			}, false));
		
		items.add(new EditProfileRow(
				getString(R.string.edit_profile_gender),
				user.getGender(),
				InputType.TYPE_CLASS_TEXT,
				genderPicker,
				new ProfileAdapterInterface() {
				@Override
				public void onFinishUpdate(String result) {
					user.setGender(result);
				}
			}, false));
		
		// Without a stored birthday, the row shows an empty string.
		String birthday = "";
		if (user.getBirthday_date() != null) {
			birthday = user.getBirthday_date().toString();
		}
		
		items.add(new EditProfileRow(
			getString(R.string.edit_profile_birthday),
			birthday,
			InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME,
			datePickerFragment,
			new ProfileAdapterInterface() {
				@Override
				public void onFinishUpdate(String result) {
					user.setBirthday_date(result);
				}
			}, false));
		
		items.add(new EditProfileRow(
			getString(R.string.edit_profile_measurements),
			user.getMeasurements(),
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
			measurementsPicker,
					new ProfileAdapterInterface() {
						@Override
						public void onFinishUpdate(String result) {
							user.setMeasurements(result);
							// Rebuilding lets the height and weight labels pick up the new units,
							// and gives the height row its new metric flag.
							adapter.setItems(generateData());
							adapter.notifyDataSetChanged();
						}
					}, false));

		// The label resource is a format string that is filled with the user's height units.
		items.add(new EditProfileRow(
				String.format(getString(R.string.edit_profile_height), user.getHeightUnits()),
				user.getHeight(),
				InputType.TYPE_CLASS_NUMBER,
				heightPickerFragment,
				new ProfileAdapterInterface() {
					@Override
					public void onFinishUpdate(String result) {
						// An empty entry clears the height by storing null rather than an empty
						// string.
						if(result.isEmpty())
							user.setHeight(null);
						else
							user.setHeight(result);
					}
				}, user.isMetric()));
		
		items.add(new EditProfileRow(
				String.format(getString(R.string.edit_profile_weight), user.getWeightUnits()),
				user.getWeight(),
				InputType.TYPE_CLASS_NUMBER,
				null,
				new ProfileAdapterInterface() {
					@Override
					public void onFinishUpdate(String result) {
						// As with height, an empty entry is stored as null.
						if(result.isEmpty())
							user.setWeight(null);
						else
							user.setWeight(result);
					}
				}, false));
		return items;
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
	
	@Override
	public View.OnClickListener getRightButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	saveProfile();
            }
        };
    }
	
	/**
	 * Writes the user to storage through its save method. Only a true result shows the
	 * confirmation dialog; a failed save shows nothing.
	 */
	private void saveProfile() {

		boolean didSave = user.save(getActivity().getApplicationContext());
		if (didSave) {

			// runOnUiThread runs the dialog code at once when already on the UI thread, and posts
			// it to the UI thread otherwise.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setTitle("Save Profile")
							.setMessage("Profile was saved")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										// The button only dismisses the dialog.
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			});

		}
	}
	
	@Override
    public int getRightButtonText() {
        return R.string.save;
    }
}
