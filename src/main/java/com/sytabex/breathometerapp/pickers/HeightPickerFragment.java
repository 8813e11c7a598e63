/*
 * Shows a dialog with two number pickers for feet (1–10) and inches (0–11), both preset from the
 * saved user profile. On Done it formats the choice as a feet-and-inches string, keeps it in
 * `height` and notifies the callback inherited from PickerFragment, which can then read the string
 * through `returnSelectIndexText`.
 */
package com.sytabex.breathometerapp.pickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.models.UserObject;

public class HeightPickerFragment extends PickerFragment {

	String height;

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_height_picker, null);

		UserObject user = UserObject.load(getActivity().getApplicationContext());

		final NumberPicker footPicker = (NumberPicker) view.findViewById(R.id.dialog_height_picker_foot);
		footPicker.setMaxValue(10);
		footPicker.setMinValue(1);
		footPicker.setValue(user.getFeet());

		final NumberPicker inchPicker = (NumberPicker) view.findViewById(R.id.dialog_height_picker_inch);
		inchPicker.setMaxValue(11);
		inchPicker.setMinValue(0);
		inchPicker.setValue(user.getInches());
		// Wrapping lets the inch wheel scroll from 11 straight back to 0.
		inchPicker.setWrapSelectorWheel(true);

		builder.setTitle(getString(R.string.HeightPicker_pick_height));
		builder.setView(view).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// For example, 5 feet and 11 inches give "5' 11''".
				height = String.format("%d' %d''", footPicker.getValue(), inchPicker.getValue());
				// The index passed here is 0, and `returnSelectIndexText` below does not use it.
				HeightPickerFragment.this.callback.onClick(getDialog(), 0);
			}
		});

		return builder.create();
	}

	@Override
	public String returnSelectIndexText(int i) {
		// The index is ignored; the result is null until Done has been pressed at least once.
		return this.height;
	}

}
