package com.solrelio.deamon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the comments for the current location and lets a logged-in user post one. Pull-to-refresh
 * reloads the list, and the list keeps its scroll position across state saves.
 */
public class FragmentComments extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private View theView;
	private JSONArray venueCommentListArray;
	private JSONObject venueCommentListObject;
	private EfficientAdapter mAdapter;
	private ClassCustomListView list;
	private EditText commentInput;
	private ImageButton submitButton;
	private ActivityEvent baseActivity;
	private TextView noCommentText;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * -1 means no saved scroll position. top is the pixel offset of the first visible row, used
	 * together with index.
	 */
	private int index = -1;
	private int top = 0;
	private ViewGroup.LayoutParams userImageParams;
	private float px;

	/** Creating the Fragment UI */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 5dp in pixels, used as the top margin of the list items
		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F,
				getResources().getDisplayMetrics());

		// Not attached here because the fragment manager attaches the returned view itself.
		theView = inflater.inflate(R.layout.comments_layout, container, false);
		noCommentText = (TextView) theView.findViewById(R.id.noComment);
		noCommentText.setVisibility(View.GONE);
		noCommentText.setOnClickListener(this);
		submitButton = (ImageButton) theView
				.findViewById(R.id.comment_submit_button);
		submitButton.setOnClickListener(this);
		commentInput = ((EditText) theView.findViewById(R.id.comment_input));
		baseActivity = ((ActivityEvent) getActivity());
		mSwipeRefreshLayout = (SwipeRefreshLayout) theView
				.findViewById(R.id.container);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.live_spot_nav_bar,
				R.color.white, R.color.red, R.color.black);
		// Runs after commentInput, baseActivity and mSwipeRefreshLayout are assigned, since the
		// load clears the input, builds its URL from baseActivity and starts the refresh spinner.
		getCommentData();
		// Without a container the fragment shows no view, though the load above has already
		// started.
		return container == null ? null : theView;
	}

	/** Loads the Comments **/
	private void getCommentData() {
		// empties the text from the comments input
		commentInput.setText("");

		// fetches the comments
		new DownloadFilesTask()
				.execute(new String[] {
						baseActivity.serverUrl
								+ getResources().getString(
										R.string.get_venue_comments)
								+ Singleton.getInstance().getLocationId(), null });
	}

	/** Creates the Custom Listview and Sets up the Adapter */
	private void constructUI() {
		noCommentText.setVisibility(View.GONE);
		// Called after every load that yields a result array, so each load builds a fresh adapter
		// on the same list view.
		list = ((ClassCustomListView) theView
				.findViewById(R.id.comments_view_listview));
		mAdapter = new EfficientAdapter(getActivity());
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);
		// A restored position is reapplied only when one was saved. onRefresh sets index to -1, so
		// a refreshed list starts at the top.
		if (index != -1) {
			list.setSelectionFromTop(index, top);
		}

		// Handles showing and hiding the tabs when the listview is scrolling
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Keeps track of the displacement and determines scrolling
			// direction
			int currentScrolled = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The offset at each scroll state change is the baseline that onScroll measures
				// against.
				currentScrolled = list.computeVerticalScrollOffset();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Keeps track of the displacement and determines scrolling
				// direction
				int tempDiff = list.computeVerticalScrollOffset()
						- currentScrolled;
				// More than 10px past the baseline hides the tabs. For example, a baseline of 200
				// and an offset of 215 give 15 and hide them, and an offset of 185 gives -15 and
				// shows them.
				if (tempDiff > 10) {
					baseActivity.tabs.setVisibility(View.GONE);
				} else if (tempDiff < -10 || currentScrolled == 0) {
					baseActivity.tabs.setVisibility(View.VISIBLE);
				}

				// Always show the tabs at the top of the list
				if (currentScrolled == 0) {
					baseActivity.tabs.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Restores index and top from savedInstanceState, if they are available
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// The defaults match the field initial values, so a bundle without these keys means
			// there is no saved position.
			index = savedInstanceState.getInt("index", -1);
			top = savedInstanceState.getInt("top", 0);

		}
	}

	/**
	 * Saves index and top of the list
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// list stays null until the first successful load, so nothing is saved before then.
		if (list != null) {
			int index = list.getFirstVisiblePosition();
			final View tempChild = list.getChildAt(0);
			// The top of row 0 is negative when that row is partly scrolled off the screen.
			int topTemp = (tempChild == null) ? 0 : tempChild.getTop();
			outState.putInt("index", index);
			outState.putInt("top", topTemp);
		}
	}

	/** Uploads the Comments */
	private void uploadComment(String comment) {
		// Create a URL and collect the data needed for the upload
		String lid = Singleton.getInstance().getLocationId();
		String uploadCommentUrl = baseActivity.serverUrl
				+ getResources().getString(R.string.add_event_comment);
		// The endpoint travels as the first pair, not as a separate argument. A missing userID or
		// secureID is sent as an empty string.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("url", uploadCommentUrl));
		nameValuePairs.add(new BasicNameValuePair("locationID", lid));
		nameValuePairs.add(new BasicNameValuePair("text", comment));
		nameValuePairs.add(new BasicNameValuePair("userID", baseActivity.prefs
				.getString("userID", "")));
		nameValuePairs.add(new BasicNameValuePair("secureID", baseActivity.prefs
				.getString("secureID", "")));

		// Upload the data
		new ClassUploadFileTask().execute(nameValuePairs);
	}

	/**
	 * If the fragment has not been detached, is not being removed, and has been
	 * added to an activity, return true.
	 */
	public boolean isFragmentUIActive() {
		// Lets the async callbacks skip UI work once the fragment has left its activity.
		return isAdded() && !isDetached() && !isRemoving();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Opens the profile of the user whose name or image was clicked
	 */
	private View.OnClickListener onProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position comes from the clicked view's parent, so the name and image must sit
			// inside the row. Positions index venueCommentListArray directly.
			int position = list.getPositionForView((View) v.getParent());
			try {
				// Start the profile of the user
				Intent intent = new Intent(baseActivity, ActivityProfile.class);
				intent.putExtra("userId",
						venueCommentListArray.getJSONObject(position).getString(
								"userID"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles onclick events for the comments
	 */
	@Override
	public void onClick(View v) {
		// Any click hides the no-comments text, so tapping that text dismisses it.
		noCommentText.setVisibility(View.GONE);
		if (v == submitButton) {
			// Only a completely empty input is ignored. Whitespace still counts as text.
			if (!commentInput.getText().toString().equalsIgnoreCase("")) {
				if (Singleton.getInstance().isLoggedIn(baseActivity, 1)) {
					uploadComment(commentInput.getText().toString());
					// Besides fetching the list, getCommentData clears the input box.
					getCommentData();
				}
			}
		}
	}

	/** Used to download the comments at the venue */
	private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		// The array parsed here, handed to the adapter in onPostExecute. It starts as the shown one.
		private JSONArray newVenueCommentListArray = venueCommentListArray;

		@Override
		protected void onPreExecute() {
			mSwipeRefreshLayout.setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... params) {
			// 10000 ms applies to both the connect timeout and the read timeout.
			String json = getJSON(params[0], 10000);
			// Nothing to parse when the download failed
			if (json == null) {
				// On a failed download the previous array is kept, and onPostExecute rebuilds from
				// it.
				return null;
			}
			try {
				// Runs on the background thread. The array parsed here reaches the adapter only in
				// onPostExecute, on the UI thread.
				venueCommentListObject = new JSONObject(json);
				// Only expectResults "1" carries a result array. Otherwise the array becomes null,
				// which shows the no-comments text.
				if (venueCommentListObject.getString("expectResults")
						.equalsIgnoreCase("1")) {
					newVenueCommentListArray = venueCommentListObject
							.getJSONArray("result");
				} else {
					newVenueCommentListArray = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			// While the fragment is detached or being removed, nothing is touched, including the
			// spinner.
			if (isFragmentUIActive()) {
				venueCommentListArray = newVenueCommentListArray;
				if (venueCommentListArray != null) {
					constructUI();
				} else {
					// The list lets go of the rows it showed.
					if (list != null) {
						list.setAdapter(null);
					}
					noCommentText.setVisibility(View.VISIBLE);
				}
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}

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

				// Only 200 and 201 return a body. Any other status disconnects and returns null.
				switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(
							new InputStreamReader(c.getInputStream()), 8192);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						// readLine strips line endings, so each line gets "\n" back and the result
						// ends with a newline.
						sb.append(line + "\n");
					}
					br.close();
					return sb.toString();
				}

			} catch (MalformedURLException ex) {
				Logger.getLogger(DownloadFilesTask.class.getName()).log(
						Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(DownloadFilesTask.class.getName()).log(
						Level.SEVERE, null, ex);
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
			return null;
		}
	}

	/**
	 * Handles refresh action
	 */
	@Override
	public void onRefresh() {
		// Refresh discards the saved scroll position.
		index = -1;
		top = 0;
		getCommentData();
	}

	/** The Comments Adapter */
	class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Never null here, because constructUI creates this adapter only when the array is
			// non-null, and the list lets go of it when the array becomes null.
			return venueCommentListArray.length();
		}

		public Object getItem(int position) {
			// Item and id are just the position. Row data is read from the array by position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid
			// unnecessary calls
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.comments_item_layout, parent, false);

				holder = new ViewHolder();
				holder.userName = (TextView) convertView
						.findViewById(R.id.comments_tile_name_text);
				// Listeners are set once at inflation, and recycled rows keep them.
				holder.userName.setOnClickListener(onProfileClickListener);
				holder.comment = (TextView) convertView
						.findViewById(R.id.comments_tile_text);
				holder.date = (TextView) convertView
						.findViewById(R.id.comments_tile_date_text);
				holder.userImage = ((ImageView) convertView
						.findViewById(R.id.comments_userimage));
				holder.userImage.setOnClickListener(onProfileClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resize userImage
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				userImageParams = holder.userImage.getLayoutParams();
				userImageParams.width = baseActivity.screenWidth / 7;
				userImageParams.height = baseActivity.screenWidth / 7;
			} else {
				userImageParams = holder.userImage.getLayoutParams();
				userImageParams.width = baseActivity.screenHeight / 7;
				userImageParams.height = baseActivity.screenHeight / 7;
			}
			holder.userImage.setLayoutParams(userImageParams);

			try {
				// This handles the extra spacing needed for the tabs that fade
				// in and out when scrolling
				if (position == 0) {
					// The cast requires the user image to sit in a RelativeLayout.
					RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams) holder.userImage
							.getLayoutParams();
					tempParams.topMargin = baseActivity.tabs.getLayoutParams().height;
					holder.userImage.setLayoutParams(tempParams);
				} else {
					RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams) holder.userImage
							.getLayoutParams();
					tempParams.topMargin = (int) px;
					holder.userImage.setLayoutParams(tempParams);
				}

				// Bind the data to the UI
				holder.userName.setText(venueCommentListArray.getJSONObject(
						position).get("first")
						+ " "
						+ venueCommentListArray.getJSONObject(position).get(
								"last"));
				holder.comment.setText(venueCommentListArray.getJSONObject(
						position).get("text")
						+ "");
				holder.date.setText(Singleton.getInstance()
						.doDateLogic(venueCommentListArray
								.getJSONObject(position).get("date") + ""));

				// Load the user image using the Universal Image Loader
				String imageUrl = venueCommentListArray.getJSONObject(position)
						.get("userIMG")
						+ "";
				ImageLoader.getInstance().displayImage(imageUrl,
						holder.userImage, Singleton.userImageOptions);
			} catch (JSONException e) {
				// On a JSON error the remaining views keep whatever the recycled row showed.
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			TextView userName;
			ImageView userImage;
			TextView comment;
			TextView date;
		}

	}
}
