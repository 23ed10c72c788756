/*
 * Shows one venue as three swipeable tabs (Photos, Comments, News) under an action bar titled with
 * the venue name, and sends menu actions to the camera, profile, login and logout flows. onCreate
 * must run before anything else: it sets up the shared Singleton if needed, stores the venue from
 * the launching intent, measures the screen, builds the pager adapter and picks the production or
 * debug server address. doLike, doReport, saveToTempFile and shareImage are protected helpers;
 * like and report hand a parameter list to ClassUploadFileTask, and doLike also edits the like
 * data cached in the Singleton. onActivityResult handles camera and login results, restarting this
 * screen with FLAG_ACTIVITY_CLEAR_TOP on success.
 */
package com.solrelio.deamon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class ActivityEvent extends ActionBarActivity {
	/**
	 * Pixel size of the default display, read in onCreate; the tab strip height is 5% of one of
	 * these two values.
	 */
	protected int screenWidth;
	protected int screenHeight;
	/**
	 * Private preferences file named after the package; its "userID" entry feeds profile, like and
	 * report, and is the empty string when absent.
	 */
	protected SharedPreferences prefs;
	/**
	 * Set in onCreate, but doLike and doReport work out their own local copy the same way rather
	 * than reading this field.
	 */
	protected String serverUrl;
	protected ViewPager pager;
	protected ClassPagerSlidingTabStrip tabs;
	/**
	 * JPEG quality for saveToTempFile, on Bitmap.compress's 0 to 100 scale.
	 */
	protected final int COMPRESS_QUALITY = 95;
	/**
	 * Request code for the share chooser; onActivityResult has no branch for it, so nothing
	 * follows its result.
	 */
	protected final int SHARE_PIC_REQUEST = 4;
	/**
	 * Request code for the camera screen, also passed to isLoggedIn before launching it; login
	 * uses the separate code 11.
	 */
	private final int POST_PHOTO_COMMENT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout_with_tabs);
		
		prefs = getSharedPreferences("com.solrelio.deamon", MODE_PRIVATE);
		
		// Only the first activity that finds the Singleton uninitialized creates the tracker and
		// the UiLifecycleHelper; later instances reuse the helper stored there, which onPause and
		// onResume call.
		if (!Singleton.hasBeenInitialized()) {
			Singleton.initialize(getBaseContext());
			
			// Initiate GA Tracking
			Singleton.getTracker(Singleton.TrackerName.APP_TRACKER);
			
			Singleton.getInstance().uiHelper = new UiLifecycleHelper(this, Singleton.getInstance().callback);
			Singleton.getInstance().uiHelper.onCreate(savedInstanceState);
			
		}
		
		// Both extras are needed to replace the stored venue; otherwise the title uses whatever
		// venue the Singleton already holds, as with the restart intents built in this class,
		// which carry no extras.
		if (getIntent().hasExtra("locationId") && getIntent().hasExtra("venueName")) {
			Singleton.getInstance().setLocationId(getIntent().getStringExtra("locationId"));
			Singleton.getInstance().setVenueName(getIntent().getStringExtra("venueName"));
		}
		
		getSupportActionBar().setTitle(Singleton.getInstance().getVenueName());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get the screen size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		tabs = (ClassPagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		// savedInstanceState becomes the argument bundle of every tab fragment, so on a fresh
		// start the fragments receive null arguments.
		adapter = new ClassTabsPagerAdapter(getSupportFragmentManager(), savedInstanceState);
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		
		tabs.setBackgroundResource(R.color.white);
		tabs.setIndicatorColorResource(R.color.live_spot_nav_bar);
		tabs.setUnderlineColorResource(R.color.live_spot_nav_bar);
		tabs.setTextColorSelectedResource(R.color.live_spot_nav_bar);
		tabs.setTextColorResource(R.color.dark_gray);
		
		//Set the server url
		serverUrl = getResources().getString(R.string.webservice_url_production);
    	if (Singleton.getInstance().isDebuggable(this)) {
    		serverUrl = getResources().getString(R.string.webservice_url_debug);
    	}
    	
    	//Set the tab height
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	tabs.getLayoutParams().height = (int)(this.screenHeight * .05);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	tabs.getLayoutParams().height = (int)(this.screenWidth * .05);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Helper taken from the Singleton, since this activity only creates it on first
		// initialization.
		Singleton.getInstance().uiHelper.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Singleton.getInstance().uiHelper.onResume();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Start and stop are reported in pairs so analytics can track how long this screen is
	    // visible.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    // The menu is chosen when it is built; the logout and login branches call
	    // invalidateOptionsMenu so it is rebuilt for the new state.
	    if (Singleton.getInstance().isLoggedIn(this,0)) {
			inflater.inflate(R.menu.main_loggedin, menu);
		} else {
			inflater.inflate(R.menu.main_loggedout, menu);
		}

	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Stays true for every id matched below, including a photo tap while logged out; only
	    // unmatched ids fall through to the superclass.
	    boolean handled = true;

	    if (item.getItemId() == R.id.action_photo) {
	    	// The camera opens only when isLoggedIn returns true for this request code; its result
	    	// comes back under POST_PHOTO_COMMENT.
	    	if (Singleton.getInstance().isLoggedIn(this,POST_PHOTO_COMMENT)) {
				Intent cameraIntent = new Intent(this, ActivityCameraPreview.class);
			    startActivityForResult(cameraIntent, POST_PHOTO_COMMENT);
	    	}
	    } else if (item.getItemId() == R.id.action_profile) {
			Intent i = new Intent(this, ActivityProfile.class);
			// Sends an empty userId when no "userID" has been stored.
			i.putExtra("userId", prefs.getString("userID", ""));
			startActivity(i);
		} else if (item.getItemId() == R.id.action_login) {
	    	Intent login = new Intent(this, ActivityLogin.class);
			// Code 11 is matched in onActivityResult to refresh the menu after login.
			startActivityForResult(login, 11);
	    } else if (item.getItemId() == R.id.action_logout) {
			// After logging out and rebuilding the menu, the screen restarts with CLEAR_TOP so any
			// activities above it are removed.
			Singleton.getInstance().doLogout(this);
			ActivityCompat.invalidateOptionsMenu(this);
			
			Intent intent = new Intent(getApplicationContext(), ActivityEvent.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
			// Up returns to whatever screen sits below in the back stack rather than to a fixed
			// parent.
			this.finish();
		} else {
	    	handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back on any tab but the first jumps to the first tab; for example, from News (index 2)
		// one press goes to Photos and a second press reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pager.getCurrentItem() != 0) {
				pager.setCurrentItem(0);
				handled = false;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void hideKeyboard(View inputView) {
		// Uses the window token of the given view, so the view must be attached to a window; flags
		// 0 request no special hide behaviour.
		InputMethodManager inputmanager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		    //Constants used: RESULT_OK == -1
		    if (requestCode == POST_PHOTO_COMMENT) {
		    	if (resultCode == RESULT_OK) {
			    	Intent intent = new Intent(getApplicationContext(), ActivityEvent.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
			    }
		    } else if (requestCode == 11) {
		    	// The menu is rebuilt whether or not login succeeded; only success also restarts
		    	// the screen.
		    	ActivityCompat.invalidateOptionsMenu(this);
		    	if (resultCode == RESULT_OK) {
			    	Intent intent = new Intent(getApplicationContext(), ActivityEvent.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
			    }
			}
		
	}
	
	/**
	 * Sends the endpoint as the first "url" pair followed by feedID and userID, then edits the
	 * first cached entry whose parent feedID matches ignoring case, setting userLiked to "1" and
	 * raising totalLikes, e.g. "4" to "5". With no match the cache is unchanged; a missing field
	 * throws JSONException and a non-numeric count throws NumberFormatException.
	 */
	protected void doLike(String feedID) throws JSONException {
		String serverUrl = getResources().getString(R.string.webservice_url_production);

		if (Singleton.getInstance().isDebuggable(this)) {
			serverUrl = getResources().getString(R.string.webservice_url_debug);
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("url", serverUrl +
				getResources().getString(R.string.like_photo)));

    	nameValuePairs.add(new BasicNameValuePair("feedID", feedID));
    	nameValuePairs.add(new BasicNameValuePair("userID", prefs.getString("userID", "")));

    	// The cache update below does not use any reply from this task, so the local count changes
    	// whatever the server does.
    	new ClassUploadFileTask().execute(nameValuePairs);
    	
    	for (int i = 0; i < Singleton.getInstance().venuePhotoCommentListArray.length(); i++) {
    		if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(i).getJSONObject("parent").getString("feedID").equalsIgnoreCase(feedID)) {
    			Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(i).getJSONObject("likes").put("userLiked", "1");
    			
    			int likeCount = Integer.parseInt(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(i).getJSONObject("likes").getString("totalLikes"));
    			likeCount += 1;
    			Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(i).getJSONObject("likes").put("totalLikes", String.valueOf(likeCount));
    			break;
    		}
    	}
	}
	
	/**
	 * Same parameter shape as doLike but with the report endpoint; nothing in the local cache
	 * changes.
	 */
	protected void doReport(String feedID) throws JSONException {
		String serverUrl = getResources().getString(R.string.webservice_url_production);

		if (Singleton.getInstance().isDebuggable(this)) {
			serverUrl = getResources().getString(R.string.webservice_url_debug);
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("url", serverUrl +
				getResources().getString(R.string.report_feed)));

    	nameValuePairs.add(new BasicNameValuePair("feedID", feedID));
    	nameValuePairs.add(new BasicNameValuePair("userID", prefs.getString("userID", "")));

    	new ClassUploadFileTask().execute(nameValuePairs);
    	
    	// The toast appears as soon as the task is handed off, not on any server confirmation.
    	Toast.makeText(this, "Feed Reported", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Every call writes the same fixed file under external storage's Pictures/SolreLio folder,
	 * overwriting the previous image. Returns null if any step throws, for example when the file
	 * cannot be opened.
	 */
	protected String saveToTempFile(Bitmap theImage) {
		String tempPath = null;
		
		File file = new File(Environment.getExternalStorageDirectory() + "/Pictures/SolreLio/" + "SolreLioPic.jpg");
		try {
			OutputStream fOutStream = new FileOutputStream(file);
			theImage.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fOutStream);
			fOutStream.flush();
			fOutStream.close();
			// The path is set only after close succeeds, so a non-null result means the whole
			// write finished.
			tempPath = file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tempPath;
	}
	
	protected void shareImage(String mCurrentPhotoPath) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		// Builds a file URI from the raw path, so the path must be absolute, like the one
		// saveToTempFile returns.
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mCurrentPhotoPath));
		startActivityForResult( Intent.createChooser(share, "Share Image Via"), SHARE_PIC_REQUEST);
	}
	
    /**
     * Tabs
     */
    private ClassTabsPagerAdapter adapter;
    /**
     * The pager calls getItem whenever it needs a page, so each call creates a new fragment and
     * overwrites the matching field, which then holds only the latest one.
     */
    public class ClassTabsPagerAdapter extends FragmentStatePagerAdapter {
        private final String[] TITLES = { "Photos", "Comments", "News" };
        private final Bundle fragmentBundle;
        private Fragment photoCommentsFragment;
		private Fragment commentsFragment;
		private Fragment newsFragment;

        public ClassTabsPagerAdapter(FragmentManager fm, Bundle bundle) {
            super(fm);
            this.fragmentBundle = bundle;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TITLES also sets the page count, which keeps position between 0 and 2.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
        	// Each page creation makes the tab strip visible again.
        	tabs.setVisibility(View.VISIBLE);
        	
            Fragment fragment = null;
            // Positions outside 0 to 2 would return null, but getCount keeps the pager within that
            // range.
            if (position == 0) {   
            	photoCommentsFragment = new FragmentPhotoComments();
            	photoCommentsFragment.setArguments(fragmentBundle);
            	fragment = photoCommentsFragment;
            } else if (position == 1) {
            	commentsFragment =  new FragmentComments();
            	commentsFragment.setArguments(fragmentBundle);
            	fragment = commentsFragment;
            } else if (position == 2) {
            	newsFragment =  new FragmentNews();
            	newsFragment.setArguments(fragmentBundle);
            	fragment = newsFragment;
            } 
            
            return fragment;
        }
    }
}
