/*
 * A date picker dialog that opens at the stored user birthday, or at today when none is stored. It
 * reports the chosen date through the callback inherited from the base picker.
 */
package com.sytabex.breathometerapp.pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import com.sytabex.breathometerapp.models.UserObject;

import java.util.Calendar;

public class DatePickerFragment extends PickerFragment implements DatePickerDialog.OnDateSetListener {

	String date;

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		UserObject user = UserObject.load(getActivity().getApplicationContext());
		int year, month, day;
		if (user.getBirthdayDateCalender() != null) {
			year = user.getBirthdayDateCalender().get(Calendar.YEAR);
			month = user.getBirthdayDateCalender().get(Calendar.MONTH);
			day = user.getBirthdayDateCalender().get(Calendar.DAY_OF_MONTH);
		} else {
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		Log.d("DatePickerFragment", "onDateSet");
		// Calendar months count from 0, hence the plus one. Fields are not zero-padded, so month
		// index 2 and day 7 give a string ending in "-3-7".
		date = String.format("%s-%s-%s", year, month + 1, day);
		// The callback must be set before a date is chosen. The index 0 is ignored by
		// returnSelectIndexText below, which returns the formatted date.
		this.callback.onClick(getDialog(), 0);
	}

	@Override
	public String returnSelectIndexText(int i) {
		return date;
	}

}
