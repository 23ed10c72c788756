/*
 * Robolectric tests for signing in and creating accounts: email login opened from the venue menu,
 * the Facebook button, the sign-up screen, and direct calls on ClassSolreLioAccount, which reports
 * problems as toasts. Accounts are created on the local service with the same SHA-1 hash the app
 * sends. Results are read back from the app's preferences file, the AccountManager and the
 * service's own userLogin answers.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	/**
	 * This is the same preferences file that Host.logIn writes and that the app reads for the
	 * current user.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** ActivityLogin as the venue screen's Login item opens it, for request 11. */
	private static ShadowActivity.IntentForResult openLogin(ActivityEvent event) throws Exception {
		// The options menu only exists after the main looper idles, so its Login item is looked up
		// after this wait.
		Host.waitFor(() -> shadowOf(event).getOptionsMenu() != null);
		event.onOptionsItemSelected(shadowOf(event).getOptionsMenu().findItem(R.id.action_login));
		ShadowActivity.IntentForResult started = shadowOf(event).getNextStartedActivityForResult();
		assertEquals(11, started.requestCode);
		return started;
	}

	@Test
	public void emailLoginFromVenueMenuStoresUserAndSwitchesMenu() throws Exception {
		String email = "l" + System.nanoTime() + "@test.com";
		String hash = ClassSolreLioAccount.Encrypt.get_SHA_1_SecurePassword("secret12");
		// The account is stored under the hash of "secret12", so typing the plain password in the
		// app must produce the same hash to log in.
		Host.call("createUser&firstName=Lee&lastName=Ames&email=" + email + "&password=" + hash);
		ActivityEvent event = Host.venue("10", "Soldier Field");
		ShadowActivity.IntentForResult started = openLogin(event);
		ActivityLogin login = Host.show(ActivityLogin.class, started.intent);

		type(login, R.id.login_username_edittext, email);
		type(login, R.id.login_password_edittext, "wrongpass1");
		login.findViewById(R.id.solrelio_login_button).performClick();
		// A wrong password answers with a toast and leaves the login screen open.
		Host.waitFor(() -> "Email or Password incorrect".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.login_password_edittext, "secret12");
		login.findViewById(R.id.solrelio_login_button).performClick();
		// A correct login finishes the screen with RESULT_OK after storing the user's IDs, names
		// and email.
		Host.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String userID = Host.call("userLogin&email=" + email + "&password=" + hash).getJSONObject("result").getString("userID");
		assertEquals(userID, prefs().getString("userID", ""));
		assertFalse(prefs().getString("secureID", "").isEmpty());
		assertEquals("Lee", prefs().getString("firstName", ""));
		assertEquals("Ames", prefs().getString("lastName", ""));
		assertEquals(email, prefs().getString("email", ""));
		// The AccountManager keeps the plain password under the authenticator's account type, not
		// the hash.
		assertEquals("secret12", AccountManager.get(app).getPassword(new Account(email, "com.solrelio.deamon.authenticator")));

		// The login screen's own result intent is handed back so that the venue screen swaps Login
		// for Logout.
		shadowOf(event).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		Host.waitFor(() -> shadowOf(event).getOptionsMenu().findItem(R.id.action_logout) != null);
		assertNull(shadowOf(event).getOptionsMenu().findItem(R.id.action_login));
	}

	@Test
	public void facebookButtonLogsInThroughService() throws Exception {
		ActivityLogin login = Host.show(ActivityLogin.class, openLogin(Host.venue("10", "Soldier Field")).intent);
		login.findViewById(R.id.facebook_login_button).performClick();
		// Both conditions are awaited, so the check does not read the preferences before secureID
		// has been written.
		Host.waitFor(() -> login.isFinishing() && !prefs().getString("secureID", "").isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String fbID = prefs().getString("facebookId", "");
		assertFalse(fbID.isEmpty());
		// Logging in again with the stored facebookId returns the same userID, which shows the
		// service matches the account by that ID.
		String userID = Host.call("facebookLogin&fbID=" + fbID + "&firstName=Stand&lastName=In").getJSONObject("result").getString("userID");
		assertEquals(userID, prefs().getString("userID", ""));
	}

	@Test
	public void signUpCreatesAccountThatCanLogIn() throws Exception {
		ActivityLogin login = Host.show(ActivityLogin.class, new Intent(app, ActivityLogin.class));
		login.findViewById(R.id.solrelio_signup_button).performClick();
		// The sign-up button starts the create-account screen with a plain intent, not for a
		// result.
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivityCreateAccount.class.getName(), started.getComponent().getClassName());
		ActivityCreateAccount create = Host.show(ActivityCreateAccount.class, started);

		String email = "c" + System.nanoTime() + "@test.com";
		type(create, R.id.create_firstname_edittext, "jane");
		type(create, R.id.create_lastname_edittext, "DOE");
		type(create, R.id.create_email_edittext, email);
		type(create, R.id.create_password_edittext, "secret12");
		type(create, R.id.confirm_password_edittext, "secret13");
		create.findViewById(R.id.create_submit_button).performClick();
		// The mismatch is caught before any request is sent, so the toast is there at once without
		// waiting.
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

		type(create, R.id.confirm_password_edittext, "secret12");
		create.findViewById(R.id.create_submit_button).performClick();
		Host.waitFor(create::isFinishing);
		String hash = ClassSolreLioAccount.Encrypt.get_SHA_1_SecurePassword("secret12");
		JSONObject answer = Host.call("userLogin&email=" + email + "&password=" + hash);
		assertEquals("1", answer.getString("loginPassed"));
		// The service stores the first name capitalized: "jane" comes back as "Jane".
		assertEquals("Jane", answer.getJSONObject("result").getString("firstName"));
	}

	private void assertCreateRefused(String message, String first, String last, String email, String pass, String confirm) {
		// Resetting first means a toast left over from an earlier case cannot satisfy the check.
		ShadowToast.reset();
		new ClassSolreLioAccount(first, last, email, pass, confirm).tryCreateAccount(app);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountChecksSayWhatIsWrong() {
		// Each case breaks one rule; a digit in the first name and a hyphen in the last name give
		// different messages.
		assertCreateRefused("Please enter your first name", "", "Doe", "a@b.com", "secret12", "secret12");
		assertCreateRefused("Please enter your last name", "Jane", "", "a@b.com", "secret12", "secret12");
		assertCreateRefused("Name can only contain letters", "Jane2", "Doe", "a@b.com", "secret12", "secret12");
		assertCreateRefused("Names can only contain letters", "Jane", "Doe-Ray", "a@b.com", "secret12", "secret12");
		assertCreateRefused("Invalid Email", "Jane", "Doe", "jane@doe", "secret12", "secret12");
		// The match is case-sensitive, and "secre1" fails only because it has 6 characters where
		// at least 7 are needed.
		assertCreateRefused("Passwords do not match", "Jane", "Doe", "a@b.com", "Secret12", "secret12");
		assertCreateRefused("Password length must at least 7 characters ", "Jane", "Doe", "a@b.com", "secre1", "secre1");
		assertCreateRefused("Password can only contain letters and numbers", "Jane", "Doe", "a@b.com", "secret 12", "secret 12");

		assertTrue(ClassSolreLioAccount.isEmailValid("jane.doe-1@mail.example.com"));
		assertFalse(ClassSolreLioAccount.isEmailValid("jane doe@mail.com"));
		ShadowToast.reset();
		// Seven letters and digits pass without any toast.
		assertTrue(ClassSolreLioAccount.isPasswordValid(app, "secre12"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// A malformed email stops the login before any request: it returns null and shows a toast.
		assertNull(new ClassSolreLioAccount().doSolreLioLogin(app, "jane@", "secret12"));
		assertEquals("Incorrect Email", ShadowToast.getTextOfLatestToast());
		// This pins the hash of "password1", the password Host.logIn gives every account it makes.
		assertEquals("e3bf3f8b4dc7755c4a1bb485bb82a7608c63acd1", ClassSolreLioAccount.Encrypt.get_SHA_1_SecurePassword("password1"));
	}
}
