package com.solrelio.deamon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the tests: the stand-in service, a device's package signature, waiting. */
class Host {
	static final String API = "http://127.0.0.1:8089/api?call=";

	/** Call first: the app then starts as in a new process. */
	static void setUp() throws Exception {
		// Once per JVM, outside Robolectric's sandbox.
		if (System.getProperty("standin.started") == null) {
			Class.forName("standin.WebService", true, ClassLoader.getSystemClassLoader()).getMethod("start", int.class).invoke(null, 8089);
			System.setProperty("standin.started", "1");
		}
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
		pi.signatures = new Signature[] { new Signature("cafebabe") };
		shadowOf(pm).installPackage(pi);
		Field instance = Singleton.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Each test's rule: the app starts as in a new process, and the test's screens go at its end. */
	static class NewProcess extends ExternalResource {
		@Override
		protected void before() throws Exception {
			setUp();
		}

		@Override
		protected void after() {
			tearDown();
		}
	}

	/**
	 * Call at the end of a test that shows a screen. A new process keeps no screen of the last test;
	 * here they live on, and a late answer would lay out an old feed against the reset Singleton.
	 * Their windows go, as with the process.
	 */
	static void tearDown() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (View root : new ArrayList<View>(ReflectionHelpers.<List<View>>getField(windows, "mViews"))) {
			windows.removeView(root, true);
		}
	}

	/**
	 * Android removes the window of a screen that has finished; Robolectric keeps it, where a late
	 * answer (a drawer pick reloads the finishing list) would still lay it out.
	 */
	static void finished(Activity screen) {
		screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
	}

	/**
	 * Starts a screen as Android does. On a device its first frame, and the options menu, come
	 * before any answer from the network; under Robolectric they come at idle, so its AsyncTasks
	 * wait until then.
	 */
	static <T extends Activity> T show(Class<T> type, Intent intent) {
		List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : waiting) {
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
		return activity;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The venue screen as ServiceUploadImage opens it. */
	static ActivityEvent venue(String locationId, String venueName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEvent.class);
		intent.putExtra("locationId", locationId).putExtra("venueName", venueName);
		return show(ActivityEvent.class, intent);
	}

	static String text(View parent, int id) {
		return parent == null ? "" : ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A form POST to the stand-in, as ClassUploadFileTask sends them. */
	static JSONObject post(String call, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + call).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	static JSONObject call(String query) throws Exception {
		InputStream in = new URL(API + query).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	/** A new account on the service, stored as the app's login stores it; returns its userID. */
	static String logIn(Context context, String email) throws Exception {
		String hash = ClassSolreLioAccount.Encrypt.get_SHA_1_SecurePassword("password1");
		call("createUser&firstName=Test&lastName=User&email=" + email + "&password=" + hash);
		JSONObject user = call("userLogin&email=" + email + "&password=" + hash).getJSONObject("result");
		context.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE).edit()
				.putString("userID", user.getString("userID")).putString("secureID", user.getString("secureID"))
				.putString("firstName", "Test").putString("lastName", "User").commit();
		return user.getString("userID");
	}
}
