/*
 * Stand-in for a Google Analytics Tracker (an analytics service that can't be had here). It records
 * nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

	Tracker() {
	}
}
