/*
 * Shows a scrollable list of sports venues, either near the device or of one league type chosen
 * from a navigation drawer, and opens a venue screen when a row or search suggestion is tapped.
 * onCreate builds the drawer, whose setup calls evaluateNavDrawer; that reads the "venueType"
 * preference and starts DownloadFilesTask with a by-type URL, or starts location updates and uses
 * the by-location URL. DownloadFilesTask fills venueListArray, and its onPostExecute calls
 * constructUI, which attaches EfficientAdapter and starts DownloadVenueList. That task fills
 * venueSearchListArray, from which the action bar SearchView builds prefix-filtered suggestions.
 * Choosing a drawer entry stores the type and restarts the activity.
 */
package com.solrelio.deamon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for four roles: venue row taps, location fixes, search text and
 * suggestion events, and the retry button.
 */
public class ActivityEventList extends ActionBarActivity implements AdapterView.OnItemClickListener, LocationListener, SearchView.OnSuggestionListener, SearchView.OnQueryTextListener, View.OnClickListener {

	/**
	 * Holds "venueType" (the drawer choice; its absence means nearby venues) and "userID", which
	 * is passed to the profile screen.
	 */
	SharedPreferences prefs;
	protected String serverUrl;
	/**
	 * Written on DownloadFilesTask's background thread and read on the UI thread by onPostExecute,
	 * the list adapter and onItemClick.
	 */
	private JSONObject venueListObject;
	private JSONArray venueListArray;
	/**
	 * Filled by DownloadVenueList with every venue; it backs both the full suggestion list and the
	 * typed filtering.
	 */
	private JSONArray venueSearchListArray;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Index 0 must stay the nearby entry: evaluateNavDrawer checks rows from 1 for a stored type
	 * and row 0 otherwise. selectItem and getAbrevfromString match these texts case-insensitively.
	 */
	private String[] menuDrawerItems = new String[]{"Nearby Venues", "Baseball Venues", "Basketball Venues", "Football Venues"};
	private ArrayAdapter<String> mArrayAdapter;
	private ClassCustomListView mList;

	protected LocationManager locationManager;
	/**
	 * Latest fix per provider, seeded by startLocationManager, updated by onLocationChanged and
	 * read by DownloadFilesTask in the background.
	 */
	private Location networkLocation;
	private Location gpsLocation;
	private List<String> providers;

	protected int screenHeight;
	protected int screenWidth;

	/**
	 * Size forced onto each row's image when the row view is first inflated.
	 */
	private int imageParamWidth;
	private int imageParamHeight;
	private DisplayImageOptions eventOptions;
	private TextView retryButton;
	
	private String recentVenueType;
	
    private MenuItem searchItem;
    private SearchView searchView;
	
    /**
     * Scroll position to restore: -1 and 0 by default, filled by onRestoreInstanceState, reset by
     * selectItem and applied by constructUI.
     */
    int index = -1;
    int top = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list_layout);
		prefs = getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE);
		// Shared setup, including the Facebook UI helper that every lifecycle method below
		// forwards to, runs only when the shared object reports it has not been initialized yet.
		if(!Singleton.hasBeenInitialized()){
			Singleton.initialize(getBaseContext());
			Singleton.getTracker(Singleton.TrackerName.APP_TRACKER);
			Singleton.getInstance().uiHelper=new UiLifecycleHelper(this, Singleton.getInstance().callback);
			Singleton.getInstance().uiHelper.onCreate(savedInstanceState);
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Portrait rows use full width and 35% of screen height, so a 1080x1920 screen gives
		// 1080x672 images. Landscape uses the whole screen size. Any other orientation value
		// leaves both at zero.
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			imageParamWidth = screenWidth;
			imageParamHeight = (int) (screenHeight*.35);
		}else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			imageParamWidth = screenWidth;
			imageParamHeight = screenHeight;
		}

		// Shows a placeholder while each venue image loads and caches loaded images in memory and
		// on disk.
		eventOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.venueplaceholder)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();

		// Production endpoint by default, switched to the debug endpoint when the app is
		// debuggable.
		serverUrl = getResources().getString(R.string.webservice_url_production);
		if(Singleton.getInstance().isDebuggable(this)){
			serverUrl = getResources().getString(R.string.webservice_url_debug);
		}

		retryButton = (TextView) findViewById(R.id.eventlist_retry);
		// Stays hidden until a load fails; DownloadFilesTask shows it again in onPostExecute.
		retryButton.setVisibility(View.GONE);
		retryButton.setOnClickListener(this);
		
		// Get the ListView and wire the listener
		mList = (ClassCustomListView) findViewById(R.id.main_activity_listView);
		mList.setOnItemClickListener(this);

		// This starts the first download through evaluateNavDrawer, so it must come after
		// serverUrl, retryButton and mList are set.
		buildMenuDrawer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Singleton.getInstance().uiHelper.onResume();
		// Rebuilds the options menu so the logged-in or logged-out variant matches the current
		// state.
		ActivityCompat.invalidateOptionsMenu(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Singleton.getInstance().uiHelper.onPause();
		// Location updates are only needed while the screen is active.
		if(locationManager!=null){
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Singleton.getInstance().uiHelper.onDestroy();
		if(locationManager!=null){
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	protected void onStart() {
       super.onStart();
       Session.getActiveSession().addCallback(Singleton.getInstance().callback);
       GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
	
	@Override
	protected void onStop() {
       super.onStop();
       GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Singleton.getInstance().uiHelper.onActivityResult(requestCode, resultCode, data);
	    // 11 is the request code used when starting the login screen, so the menu is rebuilt to
	    // show the new login state.
	    if(requestCode==11){
	    	ActivityCompat.invalidateOptionsMenu(this);
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Singleton.getInstance().uiHelper.onSaveInstanceState(outState);
	    if(mList!=null){
	    	// Saves the first visible row and its pixel offset so the list can return to the same
	    	// scroll spot, not just the same row.
	    	int i = mList.getFirstVisiblePosition();
	    	View v = mList.getChildAt(0);
	    	int top = (v == null) ? 0 : v.getTop();
	    	outState.putInt("index", i);
	    	outState.putInt("top", top);
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    if(savedInstanceState!=null){
	    	// Missing keys fall back to -1 and 0; constructUI applies these once the list download
	    	// finishes.
	    	index = savedInstanceState.getInt("index", -1);
	    	top = savedInstanceState.getInt("top", 0);
	    }
	}

	/**
	 * Shows a spinner, checks that the server answers within about two seconds, picks the request
	 * URL and fetches the venue list into venueListArray. The UI is built in onPostExecute, and
	 * the retry button is shown on failure.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		private RelativeLayout relativeLayout;
		protected ProgressBar progressBar;
		private String result;
		/**
		 * Set only on the background thread; onPostExecute uses it to tell "no connection" apart
		 * from a failed fetch.
		 */
		private boolean connected = false;
		/**
		 * Written by the probe thread and polled by doInBackground, so it is volatile to make the
		 * write visible across threads.
		 */
		private volatile boolean responded = false;
		private String urlToSend;

		@Override
		protected void onPreExecute() {
			retryButton.setVisibility(View.GONE);
			relativeLayout = (RelativeLayout) findViewById(R.id.relative);
			relativeLayout.setBackgroundResource(R.color.white);
			progressBar = new ProgressBar(ActivityEventList.this, null, android.R.attr.progressBarStyleLarge);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
			// The spinner is a square one fifth of the screen width, so 1080 px gives 216 px.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth/5, screenWidth/5);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The child-count check keeps repeated runs, such as retries, from stacking extra
			// spinners in the container.
			if(relativeLayout.getChildCount()<3){
				relativeLayout.addView(progressBar, params);
			}
		}

		@Override
		protected String doInBackground(String... url) {
			// Probe thread: any response to a GET on the base URL counts as reachable, whatever
			// its status. Any exception leaves responded false.
			new Thread(){
				@Override
				public void run(){
					HttpGet requestForTest = new HttpGet(serverUrl);
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						client.execute(requestForTest);
						responded = true;
					} catch (Exception e) {
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			}.start();
			// Wait up to two seconds for the server to answer the connectivity check
			int i = 0;
			while(!connected && i<2000){
				SystemClock.sleep(100);
				if(!responded){
					i+=100;
					continue;
				}
				if(responded && i<2000){
					connected=responded;
				}
			}
			if(connected){
				// Only the by-location request needs a coordinate; every other URL is fetched as
				// given.
				if(url[0].equalsIgnoreCase(serverUrl+getResources().getString(R.string.get_venues_by_location))){
					// With no fix yet, the task shows "Finding location...", waits 1 s, and waits
					// 5 s more if still nothing has arrived. That gives onLocationChanged up to
					// about 6 s to deliver.
					if(networkLocation==null&&gpsLocation==null){
						publishProgress(50);
						SystemClock.sleep(1000);
					}
					if(networkLocation==null&&gpsLocation==null){
						SystemClock.sleep(5000);
					}
					// A smaller accuracy value means a tighter radius, so GPS at 8 m beats network
					// at 40 m; a tie goes to the network fix. The longitude is appended directly
					// to the resource string, then "&latitude=" and the latitude.
					if(gpsLocation!=null&&networkLocation!=null){
						if(gpsLocation.getAccuracy()<networkLocation.getAccuracy()){
							urlToSend = serverUrl+getResources().getString(R.string.get_venues_by_location)+gpsLocation.getLongitude()+"&latitude="+gpsLocation.getLatitude();
						}else{
							urlToSend = serverUrl+getResources().getString(R.string.get_venues_by_location)+networkLocation.getLongitude()+"&latitude="+networkLocation.getLatitude();
						}
					}else if(gpsLocation!=null){
						urlToSend = serverUrl+getResources().getString(R.string.get_venues_by_location)+gpsLocation.getLongitude()+"&latitude="+gpsLocation.getLatitude();
					}else if(networkLocation!=null){
						urlToSend = serverUrl+getResources().getString(R.string.get_venues_by_location)+networkLocation.getLongitude()+"&latitude="+networkLocation.getLatitude();
					}else{
						// No fix at all: the user is told, and urlToSend stays unset for the fetch
						// below.
						publishProgress(100);
					}
					// A 1000 ms limit applies to both connecting and reading.
					result = getJSON(urlToSend, 1000);
				}else{
					result = getJSON(url[0], 1000);
				}
				
				// Once the request has been made, no more fixes are needed.
				if(locationManager!=null){
					locationManager.removeUpdates(ActivityEventList.this);
				}

				// The list is the "result" array of the response object. A parse failure leaves
				// both fields as they were, which onPostExecute treats as failure while they are
				// null.
				if (result != null) {
					try {
						venueListObject = new JSONObject(result);
						venueListArray = venueListObject.getJSONArray("result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			// The return value is unused; onPostExecute reads the fields set above.
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
            // 50 and 100 are the codes published by doInBackground: 50 means still searching, 100
            // means no fix was found.
            if(progress[0]==50){
            	Toast.makeText(ActivityEventList.this, "Finding location...", Toast.LENGTH_SHORT).show();
            }
            if(progress[0]==100){
            	Toast.makeText(ActivityEventList.this, "Unable to acquire location", Toast.LENGTH_SHORT).show();
            }
        }

		@Override
		protected void onCancelled() {
			relativeLayout.removeView(progressBar);
			relativeLayout.setBackgroundResource(R.color.white);
		}

		@Override
		protected void onPostExecute(String result) {
			// Success needs both the object and its array; otherwise the message depends on
			// whether the probe got an answer, and retry is offered.
			if(venueListObject!=null&&venueListArray!=null){
				relativeLayout.setBackgroundResource(R.color.eventlist_gray_bg);
				constructUI();
			}else{
				relativeLayout.setBackgroundResource(R.color.white);
				if(!connected){
					Toast.makeText(ActivityEventList.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ActivityEventList.this, "Error retrieving venue list", Toast.LENGTH_SHORT).show();
				}
				retryButton.setVisibility(View.VISIBLE);
			}
			relativeLayout.removeView(progressBar);
		}
		
		/**
		 * Returns the body with each line followed by a newline for status 200 or 201. It returns
		 * null for any other status or for URL and IO exceptions, and it disconnects the
		 * connection in every case.
		 */
		private String getJSON(String url, int timeout) {
			HttpURLConnection c = null;
			try {
				URL u = new URL(url);
				c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setRequestProperty("Content-length", "0");
				c.setUseCaches(false);
				c.setAllowUserInteraction(false);
				c.setConnectTimeout(timeout);
				c.setReadTimeout(timeout);
				c.connect();
				int status = c.getResponseCode();

				switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();
					return sb.toString();
				}

			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
			} finally {
				if(c!=null){
					c.disconnect();
				}
			}
			return null;
		}
	}

	/**
	 * Used on first build and by the retry button. A stored type checks its drawer row and fetches
	 * by league code. Without one, row 0 is checked, location updates start and the by-location
	 * fetch runs.
	 */
	private void evaluateNavDrawer() {
		if(prefs.contains("venueType")){
			String url = serverUrl+getResources().getString(R.string.get_venues_by_type)+getAbrevfromString(prefs.getString("venueType", ""));
			// Starts at 1 because row 0, the nearby entry, is never stored as a type.
			for(int i = 1; i < menuDrawerItems.length; i++){
				if(menuDrawerItems[i].equalsIgnoreCase(prefs.getString("venueType", ""))){
					mDrawerList.setItemChecked(i, true);
				}
			}
			new DownloadFilesTask().execute(url);
		}else{
			mDrawerList.setItemChecked(0, true);
			mArrayAdapter.getView(0, null, null).setSelected(true);
			startLocationManager();
			new DownloadFilesTask().execute(serverUrl+getResources().getString(R.string.get_venues_by_location));
		}
	}

	private void startLocationManager() {
		// When GPS is off, a dialog offers the location settings. Setup continues either way, so
		// network fixes can still be used.
		boolean enabled = ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!enabled){
			AlertDialog.Builder myDialog = ClassCustomDialog.create(this, getLayoutInflater(), "Location Manager", "Live Spot recommends turning on your GPS to help find local venues.");
			myDialog.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			}).setNegativeButton("Cancel", null).show();
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		providers = locationManager.getAllProviders();
		// Each available provider is asked for every update (zero minimum time and distance) and
		// seeded with its last known fix, which may be null.
		if(providers.contains(LocationManager.NETWORK_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if(providers.contains(LocationManager.GPS_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
	}

	/**
	 * The adapter reads venueListArray directly, so it must be set first. The search data download
	 * starts only after the visible list succeeds.
	 */
	private void constructUI() {
		if (venueListArray != null) {
			EfficientAdapter ea = new EfficientAdapter(this);
			mList.setAdapter(ea);
			mList.setSelectionFromTop(index, top);
			new DownloadVenueList().execute(serverUrl+getResources().getString(R.string.get_all_venues));
		}
	}
	
	/**
	 * Needs searchItem from onCreateOptionsMenu and venueSearchListArray from DownloadVenueList.
	 * Both of those callers invoke it, so it runs whichever arrives second. The "_id" column is
	 * required by CursorAdapter.
	 */
	private void buildSearchList() {
	    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setImeOptions( searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI );
        
        String[] columnNames = {"_id", "stadium", "city"};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        String[] temp = new String[3];
        for( int i = 0; i < venueSearchListArray.length(); i++){
           temp[0] = Integer.toString( i );
           try {
        	   temp[1] = venueSearchListArray.getJSONObject(i).getString("name");
        	   temp[2] = venueSearchListArray.getJSONObject(i).getString("city");
		   } catch (JSONException e) {
			  e.printStackTrace();
		   }
           cursor.addRow(temp);
        }

        CustomCursorAdapter customAdapt = new CustomCursorAdapter( this, cursor, 0);
        searchView.setSuggestionsAdapter(customAdapt);
        // Each text change rebuilds the suggestions through onQueryTextChange.
        searchView.setOnQueryTextListener(this);
	}

	// The click listener for ListView in the navigation drawer
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	// BaseAdapter for the list of venues
	class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() { return venueListArray.length(); }
		@Override
		public Object getItem(int position) { return position; }
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so findViewById and the image sizing happen
			// only at inflation.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.event_list_item_layout, parent, false);
				holder = new ViewHolder();
				holder.numofComments = ((TextView) convertView.findViewById(R.id.lower_photo_comment1));
				holder.numofComments2 = ((TextView) convertView.findViewById(R.id.lower_photo_comment2));
				holder.stadiumName = ((TextView) convertView.findViewById(R.id.photo_stadium_name));
				holder.location = ((TextView) convertView.findViewById(R.id.photo_location));
				holder.eventImage = ((ImageView) convertView.findViewById(R.id.photo_post));
				holder.eventImage.getLayoutParams().width = imageParamWidth;
				holder.eventImage.getLayoutParams().height = imageParamHeight;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// "1" uses singular phrasing; any other value, such as "3", gives "3 people" and
				// "have added photos".
				if(venueListArray.getJSONObject(position).getString("distinctPictures").equalsIgnoreCase("1")){
					holder.numofComments.setText("1 person");
					holder.numofComments2.setText("has added a photo");
				}else{
					holder.numofComments.setText(venueListArray.getJSONObject(position).getString("distinctPictures")+" people");
					holder.numofComments2.setText("have added photos");
				}
				holder.stadiumName.setText(venueListArray.getJSONObject(position).getString("name"));
				String location = venueListArray.getJSONObject(position).getString("city")+", "+venueListArray.getJSONObject(position).getString("stateAbrev");
				holder.location.setText(location);
				// The image URL is the venue image base resource followed by the row's "img"
				// value.
				String imageUrl = getResources().getString(R.string.amazon_venue_image_url)+venueListArray.getJSONObject(position).getString("img");
				ImageLoader.getInstance().displayImage(imageUrl, holder.eventImage, eventOptions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView stadiumName;
			TextView location;
			ImageView eventImage;
			TextView numofComments;
			TextView numofComments2;
		}
	}

	/**
	 * Each call also runs evaluateNavDrawer and so starts a download; selectItem calls it before
	 * restarting the activity.
	 */
	public void buildMenuDrawer(){
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mArrayAdapter = new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuDrawerItems);
		mDrawerList.setAdapter(mArrayAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.drawer_open, R.string.drawer_closed) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		evaluateNavDrawer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Login state selects which menu is inflated. If the search data already arrived,
		// suggestions are attached now; otherwise DownloadVenueList attaches them later.
		if(Singleton.getInstance().isLoggedIn(this, 0)){
			inflater.inflate(R.menu.event_loggedin, menu);
		}else{
			inflater.inflate(R.menu.event_loggedout, menu);
		}
		searchItem = menu.findItem(R.id.action_search);
		if (venueSearchListArray != null) {
			buildSearchList();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}else if(item.getItemId()==R.id.action_profile){
			Intent i = new Intent(this, ActivityProfile.class);
			i.putExtra("userId", prefs.getString("userID", ""));
			startActivity(i);
		}else if(item.getItemId()==R.id.action_login){
			// 11 is the request code that onActivityResult checks to refresh the menu.
			startActivityForResult(new Intent(this, ActivityLogin.class), 11);
			ActivityCompat.invalidateOptionsMenu(this);
		}else if(item.getItemId()==R.id.action_logout){
			Singleton.getInstance().doLogout(this);
			ActivityCompat.invalidateOptionsMenu(this);
		}else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/** Stores the chosen venue type and restarts the activity to show it */
	private void selectItem(int position) {
		Intent i = null;
		if(menuDrawerItems[position].equalsIgnoreCase("nearby venues")){
			prefs.edit().remove("venueType").commit();
			i = new Intent(this, getClass());
		}else if(menuDrawerItems[position].equalsIgnoreCase("baseball venues")){
			prefs.edit().putString("venueType", menuDrawerItems[position]).commit();
			i = new Intent(this, getClass());
		}else if(menuDrawerItems[position].equalsIgnoreCase("basketball venues")){
			prefs.edit().putString("venueType", menuDrawerItems[position]).commit();
			i = new Intent(this, getClass());
		}else if(menuDrawerItems[position].equalsIgnoreCase("football venues")){
			prefs.edit().putString("venueType", menuDrawerItems[position]).commit();
			i = new Intent(this, getClass());
		}
		mDrawerLayout.closeDrawer(mDrawerList);
		buildMenuDrawer();
		
		if(i!=null){
			index=-1;
			top=0;
			startActivity(i);
			finish();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if(mDrawerToggle != null){
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/* Called whenever we call supportInvalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView venue = (TextView) view.findViewById(R.id.photo_stadium_name);
		Intent i = new Intent(this, ActivityEvent.class);
		try {
			Singleton.getInstance().setLocationId(venueListArray.getJSONObject(position).getString("locationID"));
			Singleton.getInstance().setVenueName(venue.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(i);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)){
			networkLocation=location;
		}
		if(location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
			gpsLocation=location;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	@Override
	public void onProviderEnabled(String provider) { }
	@Override
	public void onProviderDisabled(String provider) { }
	
	/**
	 * Maps the drawer text to the league code used in the by-type URL; unknown text is returned
	 * unchanged.
	 */
	private String getAbrevfromString(String string) {
		String result = string;
		if(string.equalsIgnoreCase("baseball venues")){
			result="mlb";
		}else if(string.equalsIgnoreCase("basketball venues")){
			result="nba";
		}else if(string.equalsIgnoreCase("football venues")){
			result="nfl";
		}
		return result;
	}
	
	/**
	 * Matches by case-insensitive prefix of name or city, so "bo" matches a city "Boston". An
	 * empty input matches every venue. The "_id" values count only the matches, and a row that
	 * fails to read is skipped.
	 */
	private void buildCursorAutoComplete(String input){
		String[] columnNames = {"_id", "stadium", "city"};
		MatrixCursor newCursor = new MatrixCursor(columnNames);
		String[] temp = new String[3];
		int counter = 0;
		for( int i = 0; i < venueSearchListArray.length(); i++){
			try {
				if (venueSearchListArray.getJSONObject(i).getString("name").toLowerCase().startsWith(input.toLowerCase())
						||venueSearchListArray.getJSONObject(i).getString("city").toLowerCase().startsWith(input.toLowerCase())) {
					temp[0] = Integer.toString( counter++ );
					temp[1] = venueSearchListArray.getJSONObject(i).getString("name");
					temp[2] = venueSearchListArray.getJSONObject(i).getString("city");
					newCursor.addRow(temp);
				}
			} catch (Exception e) { e.printStackTrace();}
		}
		CustomCursorAdapter customAdapt = new CustomCursorAdapter( this, newCursor, 0);
		searchView.setSuggestionsAdapter(customAdapt);
		searchView.setOnSuggestionListener(this);
	}

	@Override
	public boolean onQueryTextChange(String input) {
		buildCursorAutoComplete(input);
        return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Each suggestion shows the stadium column (index 1). Tapping its text clears and collapses
	 * the search, then opens the first venue whose name matches the text case-insensitively.
	 */
	public class CustomCursorAdapter extends CursorAdapter implements View.OnClickListener {
        
		private LayoutInflater mInflater;

        public CustomCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
           final TextView content = (TextView) view.findViewById(R.id.textview); 
           content.setOnClickListener(this);
           content.setText(cursor.getString(1));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
           return mInflater.inflate(R.layout.search_item_layout, parent, false);
        }

        @Override
        public void onClick(View v) {
           searchView.setQuery("", false); 
           searchView.setIconified(true);
           for(int i = 0; i < venueSearchListArray.length(); i++){
  			try {
  				if (venueSearchListArray.getJSONObject(i).getString("name").equalsIgnoreCase(""+((TextView)v).getText())) {
  					Intent intent = new Intent(ActivityEventList.this, ActivityEvent.class);
  					try {
  						Singleton.getInstance().setLocationId(venueSearchListArray.getJSONObject(i).getString("locationID"));
  						Singleton.getInstance().setVenueName(venueSearchListArray.getJSONObject(i).getString("name"));
  					} catch (JSONException e) {
  						e.printStackTrace();
  					}
  					startActivity(intent);
  					break;
  				}
  			} catch (JSONException e) {e.printStackTrace();}
  		}
        } 
     }

	/**
	 * Downloads every venue with a 10 s limit into venueSearchListArray for search. It attaches
	 * the suggestions only when parsing succeeded.
	 */
	private class DownloadVenueList extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... url) {
			String result = getJSON(url[0], 10000);
			if (result != null) {
				try {
					JSONObject venueListObject = new JSONObject(result);
					venueSearchListArray = venueListObject.getJSONArray("result");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(String result) {
			if(venueSearchListArray!=null){
				buildSearchList();
			}
		}
		
		/**
		 * Same contract as DownloadFilesTask.getJSON: the newline-joined body on 200 or 201, null
		 * otherwise, always disconnecting.
		 */
		private String getJSON(String url, int timeout) {
			HttpURLConnection c = null;
			try {
				URL u = new URL(url);
				c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setRequestProperty("Content-length", "0");
				c.setUseCaches(false);
				c.setAllowUserInteraction(false);
				c.setConnectTimeout(timeout);
				c.setReadTimeout(timeout);
				c.connect();
				int status = c.getResponseCode();

				switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();
					return sb.toString();
				}

			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
			} finally {
				if(c!=null){
					c.disconnect();
				}
			}
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		// Retry repeats the same choice of URL as the first load, including restarting location
		// updates for nearby venues.
		if(v == retryButton){
			evaluateNavDrawer();
		}
	}

}
