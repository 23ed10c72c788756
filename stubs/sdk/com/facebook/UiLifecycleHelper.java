/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper (a sign-in service that can't be had here).
 * onCreate makes an active session when there is none and registers the screen's callback on it;
 * the other lifecycle calls have nothing to do without the real service.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session());
		}
		Session.getActiveSession().addCallback(callback);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
