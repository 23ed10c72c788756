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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the news for the current location, and tapping a row opens the article. Pull-to-refresh
 * reloads, and scroll position survives state saves.
 */
public class FragmentNews extends Fragment implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private View theView;
	private JSONArray venueNewsListArray;
	private JSONObject venueNewsListObject;
	private EfficientAdapter mAdapter;
	private ClassCustomListView list;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ActivityEvent baseActivity;
	private int newsImageHeight;
	private int newsImageWidth;
	private int index = -1;
	private int top = 0;
	/**
	 * 10dp in pixels, used for the row spacing.
	 */
	float px;

	/** Creating the Fragment UI */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 10dp in pixels, used as the top margin of the list items
		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F,
				getResources().getDisplayMetrics());

		theView = inflater.inflate(R.layout.news_layout, container, false);
		baseActivity = ((ActivityEvent) getActivity());
		mSwipeRefreshLayout = (SwipeRefreshLayout) theView
				.findViewById(R.id.container);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.live_spot_nav_bar,
				R.color.white, R.color.red, R.color.black);

		// Sets the news image size depending on orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			newsImageWidth = baseActivity.screenWidth / 2;
			newsImageHeight = baseActivity.screenHeight / 5;
		} else {
			newsImageWidth = baseActivity.screenWidth / 2;
			newsImageHeight = baseActivity.screenHeight / 2;
		}
		getNewsData();
		return container == null ? null : theView;
	}

	/** Loads the News **/
	private void getNewsData() {
		new DownloadFilesTask()
				.execute(new String[] { baseActivity.serverUrl
						+ getResources().getString(
								R.string.get_news_by_location)
						+ Singleton.getInstance().getLocationId() });
	}

	/** Creates the Custom Listview and Sets up the Adapter */
	private void constructUI() {
		list = ((ClassCustomListView) theView
				.findViewById(R.id.news_view_listview));
		list.setOnItemClickListener(this);
		// Lets focusable children inside rows take focus.
		list.setItemsCanFocus(true);
		mAdapter = new EfficientAdapter(getActivity());
		list.setAdapter(mAdapter);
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
				currentScrolled = list.computeVerticalScrollOffset();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Keeps track of the displacement and determines scrolling
				// direction
				int tempDiff = list.computeVerticalScrollOffset()
						- currentScrolled;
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
	 * Saves index and top of the list
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keyboard is hidden whenever state is saved.
		baseActivity.hideKeyboard(theView);
		if (list != null) {
			int index = list.getFirstVisiblePosition();
			final View tempChild = list.getChildAt(0);
			int topTemp = (tempChild == null) ? 0 : tempChild.getTop();
			outState.putInt("index", index);
			outState.putInt("top", topTemp);
		}
	}

	/**
	 * Restores index and top from savedInstanceState, if they are available
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt("index", -1);
			top = savedInstanceState.getInt("top", 0);

		}
	}

	/** Opens the clicked article */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Intent intent = new Intent(baseActivity, ActivityArticleShow.class);
			// The whole article is passed as JSON text, with the current venue's name.
			intent.putExtra("newsJsonObject",
					venueNewsListArray.getJSONObject(position).toString());
			intent.putExtra("venueName",
					Singleton.getInstance().getVenueName());
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * return true as long as the fragment UI is alive, else return false.
	 */
	public boolean isFragmentUIActive() {
		return isAdded() && !isDetached() && !isRemoving();
	}

	/** Used to download the news at the venue */
	private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		// The array parsed here, handed to the adapter in onPostExecute. It starts as the shown one.
		private JSONArray newVenueNewsListArray = venueNewsListArray;

		@Override
		protected void onPreExecute() {
			mSwipeRefreshLayout.setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... params) {
			String json = getJSON(params[0], 10000);
			// Nothing to parse when the download failed
			if (json == null) {
				return null;
			}
			try {
				venueNewsListObject = new JSONObject(json);
				// With no else branch, a response without results keeps the previous array.
				if (venueNewsListObject.getString("expectResults")
						.equalsIgnoreCase("1")) {
					newVenueNewsListArray = venueNewsListObject
							.getJSONArray("result");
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
			if (isFragmentUIActive()) {
				// The adapter reads the array on the UI thread, so it is replaced only here.
				venueNewsListArray = newVenueNewsListArray;
				// Always rebuilds, even with no data, because getCount returns 0 for a null array.
				constructUI();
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

				switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(
							new InputStreamReader(c.getInputStream()), 8192);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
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
		index = -1;
		top = 0;
		getNewsData();
	}

	/** The News Adapter */
	class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// No news loaded yet for this location
			return venueNewsListArray == null ? 0 : venueNewsListArray.length();
		}

		public Object getItem(int position) {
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
				convertView = mInflater.inflate(R.layout.news_item_layout,
						parent, false);

				holder = new ViewHolder();
				holder.topSpacer = convertView
						.findViewById(R.id.top_spacer);
				holder.headLine = (TextView) convertView
						.findViewById(R.id.news_tile_text);
				holder.date = (TextView) convertView
						.findViewById(R.id.news_title_date_text);
				holder.newsImage = ((ImageView) convertView
						.findViewById(R.id.news_photo_imageview));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resize newsImage
			holder.newsImage.getLayoutParams().height = newsImageHeight;
			holder.newsImage.getLayoutParams().width = newsImageWidth;

			try {
				// This handles the extra spacing needed for the tabs that fade
				// in and out when scrolling
				if (position == 0) {
					// The first row's spacer clears the tab bar plus 10dp, and other rows get
					// 10dp. Both branches are needed for recycled rows.
					RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams) holder.topSpacer
							.getLayoutParams();
					tempParams.topMargin = baseActivity.tabs
							.getLayoutParams().height + (int) px;
					holder.topSpacer.setLayoutParams(tempParams);
				} else {
					RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams) holder.topSpacer
							.getLayoutParams();
					tempParams.topMargin = (int) px;
					holder.topSpacer.setLayoutParams(tempParams);
				}

				// Bind the data to the UI
				holder.headLine.setText(venueNewsListArray.getJSONObject(
						position).getString("linkText"));
				String date = venueNewsListArray.getJSONObject(position)
						.getString("published");
				// Shown as "<formatted date> | <source>".
				holder.date.setText(Singleton.getInstance().doDateLogic(date)
						+ " | "
						+ venueNewsListArray.getJSONObject(position)
								.getString("source"));

				// Load the news image using the Universal Image Loader
				String imageUrl = venueNewsListArray.getJSONObject(position)
						.isNull("imageLink") ? "" : venueNewsListArray
						.getJSONObject(position).getString("imageLink");
				// A missing, null or empty imageLink hides the image.
				if (imageUrl.equalsIgnoreCase("")) {
					// if there's no image...
					holder.newsImage.setVisibility(View.GONE);
					holder.newsImage.setBackgroundResource(R.color.white);
				} else if (!imageUrl.equalsIgnoreCase("")) {
					ImageLoader.getInstance().displayImage(imageUrl,
							holder.newsImage);
					// Visibility is restored because a recycled row may have been hidden.
					holder.newsImage.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			View topSpacer;
			TextView headLine;
			TextView description;
			TextView date;
			ImageView newsImage;
		}

	}
}
