/*
 * Loads one feed post and its comments from the server on a background task, binds them into the
 * views, and sends a new comment when submit is pressed. onCreate wires the views and starts the
 * first load. DownloadFilesTask stores the parsed post in feedObject off the main thread, and its
 * onPostExecute hands it to constructUI. After a comment is queued, the same load runs again, so
 * the list is rebuilt from the server's data.
 */
package com.solrelio.deamon;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one photo, fetched by the "feedId" extra, with its comments, and lets a logged-in user add
 * one. Adding a comment sets RESULT_OK so the feed reloads on return.
 */
public class ActivityCommentShow extends ActivityEvent implements View.OnClickListener {

	private String feedId;
	/**
	 * The first element of the response's result array, holding a parent object (the photo post)
	 * and a child array (its comments). It stays null until a load succeeds, and a later failed
	 * load leaves the previous value in place.
	 */
	private JSONObject feedObject;
	private ImageView photo;
	private TextView userName, caption;
	private LinearLayout commentList;
	private EditText commentInput;
	private ImageButton submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_show_layout);

		photo = (ImageView) findViewById(R.id.comment_show_photo);
		// Width and height both take screenWidth, inherited from ActivityEvent, so the photo is a
		// square as wide as the screen.
		photo.getLayoutParams().width = screenWidth;
		photo.getLayoutParams().height = screenWidth;
		userName = (TextView) findViewById(R.id.comment_show_name);
		caption = (TextView) findViewById(R.id.comment_show_caption);
		commentList = (LinearLayout) findViewById(R.id.comment_show_list);
		commentInput = (EditText) findViewById(R.id.comment_input);
		submitButton = (ImageButton) findViewById(R.id.comment_submit_button);
		submitButton.setOnClickListener(this);

		feedId = getIntent().getStringExtra("feedId");
		getCommentData();
	}

	private void getCommentData() {
		// The request URL is serverUrl, then the comments endpoint string, then feedId appended at
		// the end.
		new DownloadFilesTask().execute(serverUrl + getResources().getString(R.string.get_feed_comments) + feedId);
	}

	/** Binds the photo, its poster, caption and comments, as a feed row does. */
	private void constructUI() throws JSONException {
		JSONObject parent = feedObject.getJSONObject("parent");
		String photoUrl = parent.getString("feedImg");
		// Values not starting with http are treated as names relative to the post image base URL
		// and get it prefixed; full URLs pass through unchanged.
		if (!photoUrl.startsWith("http")) {
			photoUrl = getResources().getString(R.string.amazon_post_image_url) + photoUrl;
		}
		ImageLoader.getInstance().displayImage(photoUrl, photo);
		userName.setText(parent.getString("first") + " " + parent.getString("last"));
		caption.setText(parent.getString("text"));

		// Clears the comments from a previous load, so a reload after posting replaces the list
		// instead of appending to it.
		commentList.removeAllViews();
		JSONArray childArray = feedObject.getJSONArray("child");
		for (int i = 0; i < childArray.length(); i++) {
			// Inflated with attachToRoot false, so the item takes its layout params from
			// commentList but is attached only by the addView below.
			View commentLayout = getLayoutInflater().inflate(R.layout.child_comment_item_layout, commentList, false);
			((TextView) commentLayout.findViewById(R.id.comments_tile_name_text)).setText(childArray.getJSONObject(i).getString("first") + " "
					+ childArray.getJSONObject(i).getString("last"));
			((TextView) commentLayout.findViewById(R.id.comments_tile_text)).setText(childArray.getJSONObject(i).getString("text"));
			commentList.addView(commentLayout);
		}
	}

	@Override
	public void onClick(View v) {
		// An empty input is ignored.
		if (v == submitButton && !commentInput.getText().toString().equalsIgnoreCase("")) {
			// Action 1 is non-zero, so a logged-out user gets the login prompt and nothing is
			// sent.
			if (Singleton.getInstance().isLoggedIn(this, 1)) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				// The endpoint travels as the first pair, named url, next to the feed id, the text
				// and the stored user ids; missing preferences are sent as empty strings.
				nameValuePairs.add(new BasicNameValuePair("url", serverUrl + getResources().getString(R.string.add_photo_comment)));
				nameValuePairs.add(new BasicNameValuePair("feedID", feedId));
				nameValuePairs.add(new BasicNameValuePair("text", commentInput.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("userID", prefs.getString("userID", "")));
				nameValuePairs.add(new BasicNameValuePair("secureID", prefs.getString("secureID", "")));
				// AsyncTasks run one at a time, so the reload below sees the new comment.
				new ClassUploadFileTask().execute(nameValuePairs);

				commentInput.setText("");
				setResult(RESULT_OK);
				getCommentData();
			}
		}
	}

	/** Loads the photo and its comments. */
	private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... url) {
			try {
				// Both timeouts are 10 seconds; a timeout or any other IOException is only logged
				// and leaves feedObject as it was.
				HttpURLConnection c = (HttpURLConnection) new URL(url[0]).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()), 8192);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				br.close();
				JSONObject feedCommentObject = new JSONObject(sb.toString());
				// Only an expectResults value of 1 stores the first result; any other value
				// changes nothing, so the screen keeps what it showed.
				if (feedCommentObject.getString("expectResults").equalsIgnoreCase("1")) {
					feedObject = feedCommentObject.getJSONArray("result").getJSONObject(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; while no post has loaded, the views stay empty.
			if (feedObject != null) {
				try {
					constructUI();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
