/*
 * Stand-in for Google Analytics (an analytics service that can't be had here). It records nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
