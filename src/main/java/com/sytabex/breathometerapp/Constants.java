/*
 * Holds the build's fixed debug flag, off here, and the analytics token, read through static
 * getters.
 */
package com.sytabex.breathometerapp;

/**
 * Build-wide settings of the app.
 */
public class Constants {

	private static final boolean DEBUG = false;

	private static final String MIXPANEL_TOKEN = "breathometer-android";

	public static boolean isDebug() {
		return DEBUG;
	}

	public static String getMixpanelToken() {
		return MIXPANEL_TOKEN;
	}
}
