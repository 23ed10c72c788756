/*
 * Validates sign-up and login input, builds GET query URLs against a production or debug web
 * service chosen by the app's signing certificate, and hands each URL to an AsyncTask that fetches
 * and parses the JSON reply. The reply's "callback" field picks the branch. A login stores profile
 * fields in the shared preferences file and registers an AccountManager account, account creation
 * only sets a result code, and a Facebook login stores profile fields. The outer instance shares
 * serverUrl, password and secureId with the inner task, so the task reads whatever password the
 * constructor or doSolreLioLogin last set. Validation failures reach the user as toasts, not
 * exceptions.
 */
package com.solrelio.deamon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassSolreLioAccount {

	private String firstName;
	private String lastName;
	private String email;
	private String password;
	private String passConfirm;
	/**
	 * Rewritten by every public request method and again by each DownloadFilesTask constructor,
	 * always with the production or debug base URL.
	 */
	private String serverUrl;
	/**
	 * Set only by the background task, after a userLogin reply whose loginPassed is "1".
	 */
	private String secureId;

	/**
	 * Holds raw sign-up input; nothing is checked until tryCreateAccount calls checkFields.
	 */
	public ClassSolreLioAccount(String firstName, String lastName, String email,
			String password, String passConfirm) {

		this.firstName = firstName;

		this.lastName = lastName;

		this.email = email;

		this.password = password;

		this.passConfirm = passConfirm;

	}

	/**
	 * Leaves every field null, so only the login methods, which take their input as parameters,
	 * suit an instance built this way.
	 */
	public ClassSolreLioAccount() {

	}

	/**
	 * Checks first name, last name, email, password match and password rules in that order, and
	 * stops at the first failure with a single toast, so the user sees one problem at a time.
	 * Names must be ASCII letters only, so "Anne-Marie" fails. Returns true only when every check
	 * passes.
	 */
	private boolean checkFields(Context context) {
		boolean valid = false;

		if (!firstName.equalsIgnoreCase("")) {

			if (!firstName.matches("[a-zA-Z]+")) {

				Toast.makeText(context, "Name can only contain letters",
						Toast.LENGTH_SHORT).show();

			} else if (!lastName.equalsIgnoreCase("")) {

				if (!lastName.matches("[a-zA-Z]+")) {

					Toast.makeText(context, "Names can only contain letters",
							Toast.LENGTH_SHORT).show();

				} else {

					if (!isEmailValid(email)) {

						Toast.makeText(context, "Invalid Email",
								Toast.LENGTH_SHORT).show();

					} else {

						// The confirmation is compared before the password rules run, so a
						// mismatch is reported even when both values are too short.
						if (passConfirm.equals(password)) {

							if (isPasswordValid(context,password)) {

								valid = true;

							}

						} else {
							Toast.makeText(context, "Passwords do not match",
									Toast.LENGTH_SHORT).show();
						}
					}

				}

			} else {
				Toast.makeText(context, "Please enter your last name",
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(context, "Please enter your first name",
					Toast.LENGTH_SHORT).show();
		}

		return valid;

	}

	/**
	 * Only toasts when checkFields fails; otherwise it sends the request asynchronously and
	 * returns at once, leaving the reply to DownloadFilesTask.
	 */
	public void tryCreateAccount(Context context) {
		serverUrl = context.getResources().getString(
				R.string.webservice_url_production);

		if (this.isDebuggable(context)) {
			serverUrl = context.getResources().getString(
					R.string.webservice_url_debug);
		}

		if (checkFields(context)) {

			// Only the SHA-1 hex digest of the password goes into the URL.
			String securePassword = Encrypt.get_SHA_1_SecurePassword(password);

			// Uppercases the first letter and lowercases the rest, e.g. "mARY" becomes "Mary";
			// checkFields has already rejected empty names, so substring(0, 1) cannot fail.
			String capFirstName = (firstName.substring(0, 1).toUpperCase())
					+ firstName.substring(1).toLowerCase();

			String capLastName = (lastName.substring(0, 1).toUpperCase())
					+ lastName.substring(1).toLowerCase();

			String urlToSend = serverUrl
					+ context.getResources().getString(R.string.user_create);

			// The email is lowercased, so the same address typed in different case sends the same
			// value.
			String authURLString = urlToSend + "&firstName=" + capFirstName
					+ "&lastName=" + capLastName + "&email="
					+ email.toLowerCase() + "&password=" + securePassword;

			new DownloadFilesTask(context).execute(authURLString);
		}

	}

	/**
	 * Accepts only passwords of 7 or more ASCII letters and digits. Length is checked first, so
	 * "abc!" gets the length toast, not the character toast. Each failure shows exactly one toast.
	 */
	public static boolean isPasswordValid(Context context, String password) {
		boolean valid = false;

		if (password.length() > 6) {

			if (!password.matches("[a-zA-Z0-9]+")) {
				Toast.makeText(context,
						"Password can only contain letters and numbers",
						Toast.LENGTH_SHORT).show();
			} else {
				// password is acceptable
				valid = true;
			}

		} else {

			Toast.makeText(context, "Password length must at least 7 characters ",
					Toast.LENGTH_SHORT).show();

		}

		return valid;
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Stores the password on the instance so the background task can save it and use it for the
	 * AccountManager account after a successful reply. Returns null when the email or password
	 * check fails, with a toast for the failure.
	 */
	public String doSolreLioLogin(Context context, String email, String password) {

		serverUrl = context.getResources().getString(
				R.string.webservice_url_production);

		if (this.isDebuggable(context)) {
			serverUrl = context.getResources().getString(
					R.string.webservice_url_debug);
		}

		String authURLString = null;
		// Set before validation so the task created below sees this password.
		this.password = password;

		if (isEmailValid(email)) {

			if (isPasswordValid(context,password)) {

				String securePassword = Encrypt
						.get_SHA_1_SecurePassword(password);
				String urlToSend = serverUrl
						+ context.getResources().getString(R.string.user_login);
				authURLString = urlToSend + "&email=" + email + "&password="
						+ securePassword;

				try {
					new DownloadFilesTask(context).execute(authURLString);
					return secureId;
				} catch (Exception e) {

				}

			}

		} else {
			Toast.makeText(context, "Incorrect Email", Toast.LENGTH_SHORT)
					.show();
		}

		return null;

	}

	/**
	 * Runs no input checks, unlike the password login. It saves facebookId to shared preferences
	 * before the request is sent, so the id is kept whatever the reply is. The three values are
	 * URI-encoded before being appended.
	 */
	public void doSolreLioLoginWithFacebook(Context context,String facebookId, String firstName,
			String lastName) {

		serverUrl = context.getResources().getString(
				R.string.webservice_url_production);

		if (this.isDebuggable(context)) {
			serverUrl = context.getResources().getString(
					R.string.webservice_url_debug);
		}
		
		String urlToSend = serverUrl
				+ context.getResources().getString(R.string.user_facebook_login);
		// values are encoded so they cannot break or extend the query
		String url = urlToSend + "&fbID=" + Uri.encode(facebookId)
				+ "&firstName=" + Uri.encode(firstName) + "&lastName=" + Uri.encode(lastName);
		context.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE).edit().putString("facebookId", facebookId).commit();
		try {
			new DownloadFilesTask(context).execute(url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subject name of the certificate the Android SDK uses to sign debug builds.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal(
			"CN=Android Debug,O=Android,C=US");

	/**
	 * Reads the app's own signing certificates and returns true as soon as one has the debug
	 * subject. A missing package or an unparsable certificate leaves the result false, which keeps
	 * the production URL.
	 */
	boolean isDebuggable(Context ctx) {
		boolean debuggable = false;

		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature signatures[] = pinfo.signatures;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			for (int i = 0; i < signatures.length; i++) {
				ByteArrayInputStream stream = new ByteArrayInputStream(
						signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if (debuggable)
					break;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// debuggable variable will remain false
		} catch (CertificateException e) {
			// debuggable variable will remain false
		}
		return debuggable;
	}

	/**
	 * Takes one URL, performs the GET off the main thread, and maps the JSON reply to one of the
	 * string codes below; onPostExecute turns that code into a toast or finishes the calling
	 * activity. The Context is cast without a check, so it must be an ActivityLogin for userLogin
	 * replies and an ActivityCreateAccount for createUser replies.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		private Context context;
		/**
		 * Codes passed from doInBackground to onPostExecute, where they are compared with
		 * equalsIgnoreCase.
		 */
		private final String LOGIN_SUCCESS = "0";
		private final String INVALID_EMAIL = "1";
		private final String CREATE_ACCOUNT_SUCCESS = "2";
		private final String LOGIN_ERROR = "3";
		private final String JSON_ERROR = "4";
		private final String CREATE_ACCOUNT_ERROR = "5";

		public DownloadFilesTask(Context context) {
			this.context = context;

			// Overwrites the outer serverUrl with the same choice the calling method already made.
			serverUrl = context.getResources().getString(
					R.string.webservice_url_production);

			if (isDebuggable(context)) {
				serverUrl = context.getResources().getString(
						R.string.webservice_url_debug);
			}

		}

		@Override
		protected String doInBackground(String... url) {

			String resultCode = null;

			try {
				String result = getJSON(url[0], 10000);
				if (result == null) {
					return resultCode;
				}
				JSONObject jsonResult = new JSONObject(result);

				if (jsonResult != null) {

					String callback = jsonResult.getString("callback");

					// callback names the request that produced the reply, so one task class serves
					// all three requests.
					if (callback.equalsIgnoreCase("userLogin")) {

						String success = jsonResult.getString("loginPassed");
						if (success.equalsIgnoreCase("1")) {

							JSONObject userInfo = jsonResult
									.getJSONObject("result");

							// Each profile value is committed on its own to the same preferences
							// file that the Facebook branch and doSolreLioLoginWithFacebook write.
							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("firstName",
											userInfo.getString("firstName"))
									.commit();

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("lastName",
											userInfo.getString("lastName"))
									.commit();

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("userID",
											userInfo.getString("userID"))
									.commit();

							secureId = userInfo.getString("secureID");

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("secureID",
											userInfo.getString("secureID"))
									.commit();

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("img",
											userInfo.getString("img"))
									.commit();
							
							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("email",
											userInfo.getString("email"))
									.commit();
							
							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("password",
											password)
									.commit();
							
							/**
							 * Register the signed in account with
							 * AccountManager
							 */
							
							String email = userInfo.getString("email");
                            // Adds an account of the authenticator type, with the password as its
                            // credential. The same name and type are then handed back to the
                            // calling ActivityLogin.
                            final AccountManager accMgr = AccountManager.get(context);
                            final Account account = new Account(email, "com.solrelio.deamon.authenticator");                                                          
                            
                            accMgr.addAccountExplicitly(account, password, null);     
							
                            
                            // Intent using putExtra
                            Intent intent = new Intent();
                            // These extras become the authenticator result and activity result
                            // that the login activity reports before it finishes.
                            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.solrelio.deamon.authenticator");

                            ((ActivityLogin) context).setAccountAuthenticatorResult(intent.getExtras());  
                            ((ActivityLogin) context).setResult(Activity.RESULT_OK, intent);
							((ActivityLogin) context).finish();
							resultCode = LOGIN_SUCCESS;

						} else {
							resultCode = LOGIN_ERROR;
						}
					}

					else if (callback.equalsIgnoreCase("createUser")) {

						String success = jsonResult.getString("success");

						// Success needs success "1" and then result "1"; result "0" gives the
						// error code, and any other combination leaves the code null so nothing is
						// shown.
						if (success.equalsIgnoreCase("1")) {

							if (jsonResult.getString("result")
									.equalsIgnoreCase("1")) {
								resultCode = CREATE_ACCOUNT_SUCCESS;
							} else if (jsonResult.getString("result")
									.equalsIgnoreCase("0")) {
								resultCode = CREATE_ACCOUNT_ERROR;
							}

						}

					}

					else if (callback.equalsIgnoreCase("facebookLogin")) {
						// The Facebook branch stores only four profile fields and neither
						// registers an account nor finishes the activity.
						String success = jsonResult.getString("loginPassed");
						if (success.equalsIgnoreCase("1")) {
							JSONObject userInfo = jsonResult
									.getJSONObject("result");

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("firstName",
											userInfo.getString("firstName"))
									.commit();

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("lastName",
											userInfo.getString("lastName"))
									.commit();

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("userID",
											userInfo.getString("userID"))
									.commit();

							context.getSharedPreferences(
									"com.solrelio.deamon",
									Context.MODE_PRIVATE)
									.edit()
									.putString("secureID",
											userInfo.getString("secureID"))
									.commit();

							resultCode = LOGIN_SUCCESS;

						} else {
							resultCode = LOGIN_ERROR;
						}
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				resultCode = JSON_ERROR;
			}

			return resultCode;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Null covers both failed requests and replies that matched no branch; JSON_ERROR and
			// CREATE_ACCOUNT_ERROR also fall through without a message.
			if (result == null) {
				return;
			}
			if (result.equalsIgnoreCase(LOGIN_SUCCESS)) {
				Toast.makeText(context, "Login Success", Toast.LENGTH_SHORT)
						.show();

			} else if (result.equalsIgnoreCase(INVALID_EMAIL)) {
				Toast.makeText(context, "Email address unavailable",
						Toast.LENGTH_SHORT).show();

			} else if (result.equalsIgnoreCase(CREATE_ACCOUNT_SUCCESS)) {

				((ActivityCreateAccount) context).finish();

			} else if (result.equalsIgnoreCase(LOGIN_ERROR)) {
				Toast.makeText(context, "Email or Password incorrect",
						Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Returns the body, each line ending in '\n', for status 200 or 201. Returns null for any
		 * other status or any I/O error. The timeout (10000 ms from doInBackground) applies
		 * separately to connecting and to reading, and the connection is always disconnected in
		 * the finally block.
		 */
		private String getJSON(String url, int timeout) {
			HttpURLConnection httpUrlConnection = null;
			try {
				URL targetUrl = new URL(url);
				httpUrlConnection = (HttpURLConnection) targetUrl
						.openConnection();
				httpUrlConnection.setRequestMethod("GET");
				httpUrlConnection.setRequestProperty("Content-length", "0");
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setAllowUserInteraction(false);
				httpUrlConnection.setConnectTimeout(timeout);
				httpUrlConnection.setReadTimeout(timeout);

				httpUrlConnection.connect();

				int status = httpUrlConnection.getResponseCode();

				switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									httpUrlConnection.getInputStream()), 8192);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					return sb.toString();
				}

			} catch (MalformedURLException ex) {

				ex.printStackTrace();

			} catch (IOException ex) {

				ex.printStackTrace();
			} finally {
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}
			}
			return null;
		}

	}

	static class Encrypt {

		/**
		 * Returns the digest as 40 lowercase hex characters, or null if SHA-1 is unavailable;
		 * getBytes uses the platform default charset.
		 */
		static String get_SHA_1_SecurePassword(String passwordToHash) {
			String generatedPassword = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");

				byte[] bytes = md.digest(passwordToHash.getBytes());
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytes.length; i++) {
					// Adding 0x100 forces three hex digits so that substring(1) keeps two, with
					// any leading zero. Byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 255 +
					// 256 = 511, "1ff", then "ff".
					sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
							.substring(1));
				}
				generatedPassword = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return generatedPassword;
		}

	}

}
