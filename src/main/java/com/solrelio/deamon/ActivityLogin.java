/*
 * Login screen offering email and password sign-in through ClassSolreLioAccount, or Facebook
 * sign-in through the Facebook SDK. On the Facebook path, statusCallback sees the session open and
 * asks the login button for the user's profile; once the profile is fetched, the screen logs in
 * with the Facebook id and names, sets RESULT_OK and finishes. The callback is attached in onStart
 * and removed in onStop, and activity results and saved state go to a UiLifecycleHelper so the SDK
 * can finish its own flow.
 */
package com.solrelio.deamon;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

/**
 * Login screen that accepts SolreLio email and password or Facebook. A Facebook login returns
 * RESULT_OK to its caller.
 */
public class ActivityLogin extends AccountAuthenticatorActivity implements View.OnClickListener {
	private EditText emailField;
	private EditText passField;
	private TextView signUp;
	private TextView login;
	private LoginButton faceBookLoginButton;
	private UiLifecycleHelper uiHelper;
	
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Opening the session only registers the user-info callback. The SolreLio login
            // happens once the user's profile has been fetched. A closed session does nothing.
            if (state.isOpened()) {
            	saveFacebookPrefs();
            } else if (state.isClosed()) {
         
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
		
		if(!Singleton.hasBeenInitialized()) {
			Singleton.initialize(getBaseContext());
		}
		
		emailField = (EditText) findViewById(R.id.login_username_edittext);
    	passField = (EditText) findViewById(R.id.login_password_edittext);
        
        signUp = (TextView) findViewById(R.id.solrelio_signup_button);
        signUp.setOnClickListener(this);

        login = (TextView) findViewById(R.id.solrelio_login_button);
        login.setOnClickListener(this);
        
        faceBookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
    	// The helper gets the same callback, so session changes also reach statusCallback through
    	// the lifecycle helper.
    	uiHelper = new UiLifecycleHelper(this, statusCallback);
    	uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart adds the callback again when the screen comes back.
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding lets the Facebook SDK complete a login that returns from its own dialog or
	    // app.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	private void saveFacebookPrefs() {
    	// Runs each time the session opens, replacing any earlier profile callback on the button.
    	faceBookLoginButton.setReadPermissions(Arrays.asList("public_profile"));
        faceBookLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                // A null user does nothing; RESULT_OK is set right after the login call without
                // reading any outcome from it.
                if (user != null) {
                	ClassSolreLioAccount solreLioAccount = new ClassSolreLioAccount();
                	solreLioAccount.doSolreLioLoginWithFacebook(ActivityLogin.this,user.getId().toString(), user.getFirstName().toString(), user.getLastName().toString());
                	setResult(RESULT_OK);
                	finish();
                }
            }
        });
    }

	@Override
	public void onClick(View v) {
		// Views are compared by reference against the two stored buttons.
		if (v == signUp) {
			Intent i = new Intent(this, ActivityCreateAccount.class);
			startActivity(i);
		} else if (v == login) {
			ClassSolreLioAccount solreLioAccount = new ClassSolreLioAccount(); 
			// Passes the raw field texts; this branch itself neither sets a result nor finishes
			// the screen.
			solreLioAccount.doSolreLioLogin(ActivityLogin.this, emailField.getText().toString(), passField.getText().toString());  
		}
	}
}
