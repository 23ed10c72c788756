package com.solrelio.deamon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Collects name, email and the password twice and hands them to ClassSolreLioAccount. This screen
 * does no checking of its own.
 */
public class ActivityCreateAccount extends Activity  {

	private EditText firstName, lastName, email, password, passConfirm;
	private TextView submit;
	private ClassSolreLioAccount mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_activity);
		
		firstName = (EditText) findViewById(R.id.create_firstname_edittext);
		lastName = (EditText) findViewById(R.id.create_lastname_edittext);
		email = (EditText) findViewById(R.id.create_email_edittext);
		password = (EditText) findViewById(R.id.create_password_edittext);
		passConfirm = (EditText) findViewById(R.id.confirm_password_edittext);
		submit = (TextView) findViewById(R.id.create_submit_button);		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCreateUser();
			}
		});
	}

	/**
	 * Builds a new ClassSolreLioAccount from the current field text on every tap and passes this
	 * activity to tryCreateAccount.
	 */
	private void doCreateUser(){
	
		mApp = new ClassSolreLioAccount(firstName.getText().toString(), lastName.getText().toString(), 
				email.getText().toString(), password.getText().toString(), passConfirm.getText().toString());
		mApp.tryCreateAccount(this);
	}
}
