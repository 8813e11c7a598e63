/*
 * Holds the settings for one profile edit row: its label, current value, keyboard input type,
 * optional picker, the callback that receives edited text, and a metric flag.
 */
package com.sytabex.breathometerapp.profile;

import com.sytabex.breathometerapp.pickers.PickerFragment;
import com.sytabex.breathometerapp.profile.EditProfileAdapter.ProfileAdapterInterface;

public class EditProfileRow {
	private String property;
	private String value;
	private int inputType;
	private PickerFragment pickerFragment;
	private ProfileAdapterInterface callback;
	private boolean shouldUseMetric;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getInputType() {
		return inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public PickerFragment getPickerFragment() {
		return pickerFragment;
	}

	public void setPickerFragment(PickerFragment pickerFragment) {
		this.pickerFragment = pickerFragment;
	}

	public ProfileAdapterInterface getCallback() {
		return callback;
	}

	public void setCallback(ProfileAdapterInterface callback) {
		this.callback = callback;
	}

	public boolean shouldUseMetric() {
		return shouldUseMetric;
	}

	/**
	 * Shares its name with the getter above; this overload sets the flag.
	 */
	public void shouldUseMetric(boolean shouldUseMetric) {
		this.shouldUseMetric = shouldUseMetric;
	}

	/**
	 * shouldUseMetric is a boxed Boolean that is unboxed into the field, so passing null throws
	 * NullPointerException. pickerFragment is null for several rows that EditProfileFragment
	 * builds.
	 */
	public EditProfileRow(String property, String value, int inputType,
			PickerFragment pickerFragment, ProfileAdapterInterface callback, Boolean shouldUseMetric) {
		this.property = property;
		this.value = value;
		this.inputType = inputType;
		this.pickerFragment = pickerFragment;
		this.callback = callback;
		this.shouldUseMetric = shouldUseMetric;
	}
}
