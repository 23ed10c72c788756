/*
 * Holds one process-wide instance, reached through getInstance once initialize has run. It carries
 * the current venue's id, name and photo-comment array, plus the Facebook lifecycle helper.
 * initialize also sets up the image loader and the pictures folder. The other helpers read the
 * login state from the app's shared preferences, clear it on logout, hand out analytics trackers,
 * and turn server timestamps into short relative text.
 */
package com.solrelio.deamon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * App-wide state (the current venue, its photo feed, the Facebook helper) and the helpers every
 * screen calls.
 */
public class Singleton {
	/**
	 * Null until initialize runs, so getInstance returns null before then; each later initialize
	 * call replaces the instance and drops its venue state.
	 */
	private static Singleton instance;
	private static final String PROPERTY_ID = "UA-XXXX-Y";
	private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/** Avatars are cached and shown round. */
	public static DisplayImageOptions userImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new BitmapDisplayer() {
				@Override
				public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
					imageAware.setImageBitmap(ClassImageManipulation.circleCropBitmap(bitmap));
				}
			})
			.build();

	public enum TrackerName {
		APP_TRACKER
	}

	private Context mContext;
	private String locationId;
	private String venueName;
	public JSONArray venuePhotoCommentListArray;
	public UiLifecycleHelper uiHelper;

	// The Facebook login itself is handled by ActivityLogin's own callback.
	public Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
		}
	};

	public static boolean hasBeenInitialized() {
		return instance != null;
	}

	public static void initialize(Context context) {
		instance = new Singleton();
		// Keeps the application context, which lives as long as the process, instead of the
		// caller's context.
		instance.mContext = context.getApplicationContext();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(instance.mContext).build());
		// The temp picture of the photo screens is written here.
		new File(Environment.getExternalStorageDirectory(), "Pictures/SolreLio").mkdirs();
	}

	public static Singleton getInstance() {
		return instance;
	}

	/**
	 * Creates each tracker once and then reuses it; it reads instance.mContext, so initialize must
	 * have run first.
	 */
	static synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(instance.mContext).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getVenueName() {
		return venueName;
	}

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	/**
	 * Delegates to ClassSolreLioAccount; the upload service uses this to choose the debug web
	 * service URL.
	 */
	public boolean isDebuggable(Context context) {
		return new ClassSolreLioAccount().isDebuggable(context);
	}

	/**
	 * A stored userID means logged in. Any action other than 0 needs a logged-in user: when there
	 * is none, the user is asked to log in (request 11, as the screens expect).
	 */
	public boolean isLoggedIn(final Context context, int action) {
		// Only the userID key decides this, and an empty stored value counts as logged out.
		boolean loggedIn = !context.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE)
				.getString("userID", "").equalsIgnoreCase("");
		if (!loggedIn && action != 0) {
			AlertDialog.Builder myDialog = ClassCustomDialog.create(context, LayoutInflater.from(context), "Login Required",
					"Please log in to do that.");
			// The cast needs context to be an Activity whenever action is non-zero and nobody is
			// logged in.
			myDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((Activity) context).startActivityForResult(new Intent(context, ActivityLogin.class), 11);
				}
			}).setNegativeButton("Cancel", null).show();
		}
		return loggedIn;
	}

	public void doLogout(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE).edit();
		// All these keys are removed in one edit, and commit writes them synchronously before the
		// Facebook session is closed.
		for (String key : new String[] { "firstName", "lastName", "userID", "secureID", "img", "email", "password", "facebookId" }) {
			editor.remove(key);
		}
		editor.commit();
		Session.getActiveSession().close();
	}

	/**
	 * Turns a server date ("yyyy-MM-dd HH:mm:ss") into how long ago it was, or the plain date past
	 * a week. Anything else is returned as it came.
	 */
	public String doDateLogic(String date) {
		Date posted;
		try {
			posted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
		} catch (ParseException e) {
			return date;
		}
		// Whole minutes since posting, truncated, with each larger unit derived from the one below
		// it. A post from 90 minutes ago gives minutes 90, hours 1 and days 0, so it reads 1 hour
		// ago. 4320 minutes gives 72 hours and 3 days, so it reads 3 days ago. A time in the
		// future gives negative minutes and reads Just now.
		long minutes = (System.currentTimeMillis() - posted.getTime()) / 60000;
		long hours = minutes / 60;
		long days = hours / 24;
		if (minutes < 1) {
			return "Just now";
		} else if (hours < 1) {
			return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
		} else if (days < 1) {
			return hours == 1 ? "1 hour ago" : hours + " hours ago";
		} else if (days < 7) {
			return days == 1 ? "1 day ago" : days + " days ago";
		}
		// Seven days or more falls through to an absolute date with a US month name.
		return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(posted);
	}
}
