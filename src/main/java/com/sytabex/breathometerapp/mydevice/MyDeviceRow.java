package com.sytabex.breathometerapp.mydevice;

/**
 * One row of the device info list: a label and its value.
 */
public class MyDeviceRow {

	private String text;
	private String value;

	public MyDeviceRow(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}
}
