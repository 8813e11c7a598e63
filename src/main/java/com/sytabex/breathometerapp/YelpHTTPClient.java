/*
 * Runs a blocking business search against a configurable server. The singleton reads the base
 * address once from the app's private preferences. search builds a GET URL from the encoded term
 * and the coordinates, reads the whole body on status 200, and returns null on any other status or
 * exception. It does network I/O on the calling thread, which Android rejects on the main thread.
 */
package com.sytabex.breathometerapp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Searches Yelp for businesses near a point. The server's address is the
 * "yelpBaseUrl" setting, Yelp's own by default.
 */
public class YelpHTTPClient {

	private static final String LOG_TAG = "YelpHTTPClient";
	/**
	 * Created on the first getInstance call. The base address is read only then, so later changes
	 * to the setting are not seen.
	 */
	private static YelpHTTPClient instance;
	private String baseUrl;

	private YelpHTTPClient(Context context) {
		baseUrl = context.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE)
				.getString("yelpBaseUrl", "https://api.yelp.com");
	}

	public static YelpHTTPClient getInstance(Context context) {
		if (instance == null) {
			instance = new YelpHTTPClient(context);
		}
		return instance;
	}

	/**
	 * @return the body of the search answer, or null when the search fails
	 */
	public String search(String term, double latitude, double longitude) {
		try {
			// Only the term is encoded; the coordinates use the default double text, so 37.5 and
			// -122.1 give ll=37.5,-122.1.
			URL url = new URL(String.format("%s/v2/search?term=%s&ll=%s,%s", baseUrl,
					URLEncoder.encode(term, "UTF-8"), latitude, longitude));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line endings, so each line gets one back and the result ends
					// with a newline.
					body.append(line).append("\n");
				}
				reader.close();
				return body.toString();
			} finally {
				// Runs on every way out of the inner try, the early null return included.
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "search failed", e);
			return null;
		}
	}
}
