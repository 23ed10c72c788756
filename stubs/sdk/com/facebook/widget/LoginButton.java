/*
 * Stand-in for the Facebook SDK 3 LoginButton (a sign-in service that can't be had here). A click
 * opens the active session, as a completed Facebook login would, and then hands the user-info
 * callback a stand-in Facebook user.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private static final GraphUser STAND_IN_USER = new GraphUser() {
		public String getId() {
			return "100000000000001";
		}

		public String getFirstName() {
			return "Stand";
		}

		public String getLastName() {
			return "In";
		}
	};

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setReadPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	@Override
	public void onClick(View v) {
		Session.getActiveSession().open();
		if (userInfoChangedCallback != null) {
			userInfoChangedCallback.onUserInfoFetched(STAND_IN_USER);
		}
	}
}
