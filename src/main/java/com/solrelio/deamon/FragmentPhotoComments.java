/*
 * Shows a venue's photo posts in a pull-to-refresh list, with each post's child comments, like
 * count and photo. onCreateView sizes the row images from the screen and orientation, then
 * getCommentData builds the request URL and starts DownloadFilesTask. That task fetches JSON off
 * the UI thread. Its onPostExecute stores the "result" array in Singleton's
 * venuePhotoCommentListArray and calls constructUI, which attaches a fresh EfficientAdapter. The
 * adapter and every click handler read that shared array by list position. The fields index and
 * top carry the scroll position across saved state, returns from the comment screen and refreshes,
 * and constructUI restores it.
 */
package com.solrelio.deamon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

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
 * The fragment itself is the list's item-click listener and the swipe layout's refresh listener;
 * the tabs are shown and hidden by a separate scroll listener that constructUI installs.
 */
public class FragmentPhotoComments extends Fragment implements OnItemClickListener, OnScrollListener, OnRefreshListener {
    
    /**
     * Set by the EfficientAdapter constructor and used by getView to inflate rows, photo layers
     * and child comment views.
     */
    private LayoutInflater mInflater;
    /**
     * Replaced by a new adapter on each constructUI; the like handler calls notifyDataSetChanged
     * on it.
     */
    private EfficientAdapter mAdapter;
    /**
     * Stays null until the first successful constructUI, which is why onSaveInstanceState checks
     * it.
     */
    private ClassCustomListView list;
    private TextView noComment;
    /**
     * Root of the inflated layout, kept so constructUI can find the list and hideKeyboard has a
     * view to work from.
     */
    private View theView;
    private ActivityEvent baseActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
    /**
     * Request code passed to startActivityForResult; onActivityResult reloads only when this code
     * comes back with RESULT_OK.
     */
    private final int SHOW_COMMENT = 1;
    
    /**
     * The four sizes are set once in onCreateView and applied to each newly inflated row; if the
     * orientation is neither portrait nor landscape they keep their default of 0.
     */
    private int userImageWidth;
    private int userImageHeight;
    private int photoWidth;
    private int photoHeight;
    /**
     * Five density-independent pixels converted to pixels, used as the top margin of every row
     * except the first.
     */
    private float px;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be an ActivityEvent, whose screen sizes, server URL, prefs
        // and tabs are used throughout.
        baseActivity = (ActivityEvent) getActivity();
        View fragment = inflater.inflate(R.layout.photo_posts_listview, container, false);
        theView = fragment;
        noComment = (TextView) fragment.findViewById(R.id.noComment);
        // Hidden at first; only an answer with no photos makes the empty-state label visible.
        noComment.setVisibility(View.GONE);
        // Set up the swipe-to-refresh view
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragment.findViewById(R.id.container);
        // A swipe down calls onRefresh, which resets the saved position and downloads again.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.live_spot_nav_bar, R.color.white, R.color.red, R.color.black);
        
        // calculate the post info layout w and h based off of screen SIZE
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait example: a screen width of 1080 gives 1080 / 9 = 120 pixel square avatars
            // and a 1080 by 1080 photo area.
            userImageWidth = baseActivity.screenWidth / 9;
            userImageHeight = baseActivity.screenWidth / 9;
            photoWidth = baseActivity.screenWidth;
            photoHeight = baseActivity.screenWidth;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape sizes the avatar from the height and the photo at three quarters of the
            // width, for example 1920 * 0.75 = 1440 pixels square.
            userImageWidth = baseActivity.screenHeight / 9;
            userImageHeight = baseActivity.screenHeight / 9;
            photoWidth = (int) (baseActivity.screenWidth * 0.75);
            photoHeight = (int) (baseActivity.screenWidth * 0.75);
        }
        // For example, on a display with a density of 2 this yields 10 pixels.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        // The download starts before the container check, so it runs even when no view is
        // returned.
        getCommentData();
        if (container == null) {
            return null;
        }
        return fragment;
    }
    
    /**
     * Builds the venue photo URL from the server URL, a string resource and the location id, and
     * starts a new DownloadFilesTask with it.
     */
    protected void getCommentData() {
        // When logged in, the stored userID is appended as a query parameter, or an empty value if
        // none is stored.
        if (Singleton.getInstance().isLoggedIn(baseActivity, 0)) {
            String serverEndPoint = new StringBuilder().append(baseActivity.serverUrl)
                    .append(baseActivity.getResources().getString(R.string.get_venue_photos))
                    .append(Singleton.getInstance().getLocationId()).append("&userID=").append(baseActivity.prefs.getString("userID", "")).toString();
            
            // Only the first argument is read by doInBackground; the null second element is passed
            // along but never used.
            new DownloadFilesTask().execute(serverEndPoint, null);
            
        } else {
            String serverEndPoint = new StringBuilder().append(baseActivity.serverUrl).append(baseActivity.getResources().getString(R.string.get_venue_photos))
                    .append(Singleton.getInstance().getLocationId()).toString();
            new DownloadFilesTask().execute(serverEndPoint, null);
        }
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // An index of -1 means there is no position to restore, and constructUI then leaves
            // the list at its top.
            index = savedInstanceState.getInt("index", -1);
            top = savedInstanceState.getInt("top", 0);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keyboard is hidden each time state is saved, before the scroll position is written.
        baseActivity.hideKeyboard(theView);
        if (list != null) {
            // These locals shadow the index and top fields, so the position goes only into the
            // Bundle. Example: row 4 scrolled 30 pixels above the edge gives index 4 and top -30.
            int index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            outState.putInt("index", index);
            outState.putInt("top", top);
        }
    }
    
    /**
     * Fetches and parses the photo list off the UI thread and applies it on the UI thread; the two
     * fields below carry results from doInBackground to onPostExecute.
     */
    private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
        /**
         * Stays null unless the reply parsed and its "expectResults" is "1".
         */
        private JSONArray newVenueCommentListArray;
        /**
         * Non-null exactly when the body parsed as a JSON object, which onPostExecute uses to tell
         * a parsed reply from a failed download.
         */
        private JSONObject venueCommentListObject;
        
        @Override
        protected void onPreExecute() {
            // The refresh spinner is switched on before the request; onPostExecute always switches
            // it off.
            mSwipeRefreshLayout.setRefreshing(true);
        }
        
        @Override
        protected String doInBackground(String... url) {
            // The same 10000 millisecond limit applies to connecting and to reading.
            String jsonStr = getJSON(url[0], 10000);
            if (jsonStr != null) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(jsonStr);
                    venueCommentListObject = jsonObj; // used to check
                    // expect resulst value
                    if (venueCommentListObject.getString("expectResults").equalsIgnoreCase("1")) {
                        newVenueCommentListArray = jsonObj.getJSONArray("result"); // successful json result!
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The return value is not used; results travel through the task's fields.
            return null;
        }
        
        protected void onProgressUpdate(Integer... progress) {
        }
        
        protected void onPostExecute(String jsonStr) {
            // The UI is only touched while the fragment is attached and not being removed, but the
            // spinner is stopped either way.
            if (isFragmentUIActive()) {
                // A parsed answer clears the shared list here, on the UI thread that the adapter
                // reads it on; a failed download leaves it as it was.
                if (venueCommentListObject != null) {
                    Singleton.getInstance().venuePhotoCommentListArray = null;// clear
                }
                // A freshly parsed array replaces the shared list, which was just cleared, and the
                // list view is rebuilt from it.
                if (Singleton.getInstance().venuePhotoCommentListArray == null && newVenueCommentListArray != null) {
                    if (Singleton.getInstance().venuePhotoCommentListArray != null && newVenueCommentListArray != null
                            && !newVenueCommentListArray.equals(Singleton.getInstance().venuePhotoCommentListArray)) {
                        
                        Toast.makeText(baseActivity, "New Comments ^^^", Toast.LENGTH_SHORT).show();
                        
                    } else {
                        // The shared array is stored before constructUI because the new adapter
                        // reads it directly.
                        Singleton.getInstance().venuePhotoCommentListArray = newVenueCommentListArray;
                        constructUI();
                    }
                } else if (Singleton.getInstance().venuePhotoCommentListArray != null) {
                    constructUI();
                } else {
                    // The answer holds no photos, so the list lets go of the rows it showed and
                    // only the empty-state label is shown.
                    if (list != null) {
                        list.setAdapter(null);
                    }
                    noComment.setVisibility(View.VISIBLE);
                }
            }
            mSwipeRefreshLayout.setRefreshing(false);
        }
        
        /**
         * Returns the body for status 200 or 201; any other status, a bad URL or an I/O error
         * gives null.
         */
        private String getJSON(String url, int timeout) {
            String result = null;
            HttpURLConnection c = null;
            try {
                URL getUrl = new URL(url);
                c = (HttpURLConnection) getUrl.openConnection();
                c.setRequestMethod("GET");
                // A zero Content-length header is set even though a GET sends no body.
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
                            // Each line gets a newline appended, so the result ends with one; the
                            // JSON parser ignores the extra whitespace.
                            sb.append(line + "\n");
                        }
                        br.close();
                        result = sb.toString();
                        break;
                }
            } catch (MalformedURLException ex) {
                // Errors are logged with no message, only the exception, and the method then
                // returns null.
                Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (c != null) {
                    // The connection is released in finally, so it is closed on success and on
                    // every caught error.
                    c.disconnect();
                }
            }
            return result;
        }
        
    }
    
    /**
     * True only while the fragment is added, not detached and not being removed, so views from
     * onCreateView can still be used.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }
    
    /**
     * Runs after each successful load, hiding the empty label and binding a new adapter and scroll
     * listener to the same list view.
     */
    private void constructUI() {
        noComment.setVisibility(View.GONE);
        list = (ClassCustomListView) theView.findViewById(R.id.listView1);
        list.setOnItemClickListener(this);
        // Lets views inside a row, such as the buttons, take focus while whole-row clicks still
        // reach onItemClick.
        list.setItemsCanFocus(true);
        mAdapter = new EfficientAdapter(getActivity());
        list.setAdapter(mAdapter);
        
        // Reapplies the position saved by onSaveInstanceState or onActivityResult; onRefresh sets
        // index to -1 so a refresh starts at the top.
        if (index != -1) {
            list.setSelectionFromTop(index, top);
        }
        // Set the onScrollListener
        list.setOnScrollListener(new OnScrollListener() {
            // Vertical offset recorded at the last scroll state change; onScroll measures movement
            // from it.
            int currentScrolled = 0;
            
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrolled = list.computeVerticalScrollOffset();
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int tmp = list.computeVerticalScrollOffset();
                // A move of more than 5 pixels down hides the tabs and more than 5 up shows them.
                // Example: a state change at offset 200 then offset 210 gives 10, so the tabs
                // hide.
                if (tmp - currentScrolled > 5) {
                    baseActivity.tabs.setVisibility(View.GONE);
                } else if (tmp - currentScrolled < -5 || currentScrolled == 0) {
                    baseActivity.tabs.setVisibility(View.VISIBLE);
                }
                
                // Being at offset 0 at the last state change shows the tabs again.
                if (currentScrolled == 0) {
                    // view all the way at Top
                    baseActivity.tabs.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * Builds each row straight from Singleton's shared array at the row's position; it keeps no
     * copy of its own.
     */
    class EfficientAdapter extends BaseAdapter {
        
        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * Reads the shared list directly. constructUI runs only once that list is non-null, and the
         * list lets go of this adapter when it becomes null.
         */
        public int getCount() {
            return Singleton.getInstance().venuePhotoCommentListArray.length();
        }
        
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON object; handlers look the object up
            // by position.
            return position;
        }
        
        public long getItemId(int position) {
            // Ids equal positions, so they change whenever the array is replaced.
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
            // Only a newly inflated row builds its holder, wires the shared click listeners and
            // applies the computed sizes; recycled rows reuse them from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_post_item_layout, parent, false);
                holder = new ViewHolder();
                holder.background = (LinearLayout) convertView.findViewById(R.id.linear);
                holder.userName = (TextView) convertView.findViewById(R.id.user_name);
                // One listener object serves every row; it finds its row through
                // list.getPositionForView at click time.
                holder.userName.setOnClickListener(onProfileClickListener);
                
                holder.comment = (TextView) convertView.findViewById(R.id.user_comment);
                holder.date = (TextView) convertView.findViewById(R.id.posted_date);
                holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
                holder.userImage.setOnClickListener(onProfileClickListener);
                holder.commentImage = (RelativeLayout) convertView.findViewById(R.id.photo_post);
                // The photo layer goes into its container once, with the row
                mInflater.inflate(R.layout.loading_image_layout, holder.commentImage, true);
                holder.optionButton = (ImageView) convertView.findViewById(R.id.photo_option_button);
                holder.optionButton.setOnClickListener(onOptionClickListener);
                holder.likeButton = (TextView) convertView.findViewById(R.id.photo_item_like_button);
                holder.likeButton.setOnClickListener(onLikeClickListener);
                holder.commentButton = (TextView) convertView.findViewById(R.id.photo_item_comment_button);
                holder.commentButton.setOnClickListener(onCommentClickListener);
                // Size the userimageview correctly
                holder.userImage.getLayoutParams().height = userImageHeight;
                holder.userImage.getLayoutParams().width = userImageWidth;
                holder.commentImage.getLayoutParams().height = photoHeight;
                holder.commentImage.getLayoutParams().width = photoWidth;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // added spacer on first view only when we have the tabs covering the lists top
                if (position == 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.userImage.getLayoutParams();
                    params.topMargin = baseActivity.tabs.getLayoutParams().height + 10;
                    holder.userImage.setLayoutParams(params);
                    
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.userImage.getLayoutParams();
                    params.topMargin = (int) px;
                    holder.userImage.setLayoutParams(params);
                    
                }
                
                // insert child comments into a linearlayout
                if (!Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getString("childCommentCount")
                        .equalsIgnoreCase("0")) {
                    // Recycled rows may still hold another post's child comments, so they are
                    // removed before adding this post's.
                    holder.background.removeAllViews(); // remove any views already showing in this comments list
                    JSONArray childArray = Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONArray("child");
                    for (int i = 0; i < childArray.length(); i++) {
                        boolean flip = true;
                        if (i == 1) {
                            flip = false;
                        }
                        // Each child comment object becomes its own inflated view, appended in
                        // array order.
                        holder.background.addView(new CustomCommentView().makeView(mInflater, parent, childArray.getJSONObject(i), flip));
                    }
                    // check if there is no child comments & delete any prev
                    // comments views
                } else if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getString("childCommentCount").equalsIgnoreCase("0")) {
                    // Clearing in this branch too keeps a recycled row from showing comments that
                    // belong to another post.
                    holder.background.removeAllViews(); // remove any views still showing from scroll view recycling
                }
                
                // color the likes button
                if (Singleton.getInstance().isLoggedIn(baseActivity, 0)) {
                    if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("likes").getString("userLiked")
                            .equalsIgnoreCase("1")) {
                        holder.likeButton.setBackgroundResource(R.drawable.live_spot_nav_bar_rounded_edge);
                        holder.likeButton.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        holder.likeButton.setBackgroundResource(R.drawable.button_indicator_unclicked);
                        holder.likeButton.setTextColor(getResources().getColor(R.color.live_spot_nav_bar));
                    }
                }
                
                // put text in the like button
                if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("likes").getString("totalLikes")
                        .equalsIgnoreCase("1")) {
                    // Label rule: "1" gives "1 Like", "0" gives "Like", and any other count, for
                    // example "12", gives "12 Likes".
                    holder.likeButton.setText("1 Like");
                } else if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("likes").getString("totalLikes")
                        .equalsIgnoreCase("0")) {
                    holder.likeButton.setText("Like");
                } else {
                    holder.likeButton
                            .setText(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("likes").getString("totalLikes")
                                    + " Likes");
                }
                // put text in the comment button
                if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getString("childCommentCount")
                        .equalsIgnoreCase("1")) {
                    // Same rule for comments: "1 Comment", "Comment", or for example "3 Comments".
                    holder.commentButton.setText("1 Comment");
                } else if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getString("childCommentCount")
                        .equalsIgnoreCase("0")) {
                    holder.commentButton.setText("Comment");
                } else {
                    holder.commentButton.setText(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getString("childCommentCount")
                            + " Comments");
                }
                
                // set the user name text
                holder.userName.setText(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("first")
                        + " "
                        + Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("last"));
                // The name's height matches the avatar, and centering it vertically lines the text
                // up with the image.
                holder.userName.getLayoutParams().height = userImageHeight;
                holder.userName.setGravity(Gravity.CENTER_VERTICAL);
                
                // set the comment text or gone if empty
                if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("text").toString()
                        .equalsIgnoreCase("")) {
                    // user just added a photo NO comment
                    holder.comment.setVisibility(View.GONE);
                } else if (!Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("text").toString()
                        .equalsIgnoreCase("")) {
                    // user got a comment with their photo
                    holder.comment.setVisibility(View.VISIBLE);
                    // Visibility is set in both branches because a recycled row may arrive with
                    // the comment view hidden.
                    holder.comment.setText("" + Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("text"));
                }
                
                // set the date text
                holder.date.setText(Singleton.getInstance().doDateLogic(
                        "" + Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("date")));
                // The date line gets the avatar height and vertical centering like the name.
                holder.date.getLayoutParams().height = userImageHeight;
                holder.date.setGravity(Gravity.CENTER_VERTICAL);
                
                // load user image
                String url = "" + Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("usrImg");
                // Prefixing with an empty string turns the JSON value into a string for the
                // loader.
                ImageLoader.getInstance().displayImage(url, holder.userImage, Singleton.userImageOptions);
                // load comment image
                String photoUrl = Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").getString("feedImg");
                // A feedImg that does not start with "http" is treated as a path appended to the
                // post image base URL from resources, for example the base plus "abc.jpg".
                if (!Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").getString("feedImg")
                        .startsWith("http")) {
                    photoUrl = new StringBuilder()
                            .append(baseActivity.getResources().getString(R.string.amazon_post_image_url))
                            .append(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("feedImg"))
                            .toString();
                }
                // imageLayout is the row's photo container, holding the photo layer inflated with
                // the row, and the listener below resizes that container.
                final View imageLayout = holder.commentImage;
                // The photo view comes from the layer inflated into this row's container.
                ImageView imageView = (ImageView) imageLayout.findViewById(R.id.loading_imageview);
                
                // A new listener is created on each bind, and it captures this row's container and
                // spinner.
                ImageLoader.getInstance().displayImage(photoUrl, imageView, new SimpleImageLoadingListener() {
                    ProgressBar spinner  = (ProgressBar) imageLayout.findViewById(R.id.loading_imageview_progress);
                    
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // At load start the container is reset to the full screen width in both
                        // directions, replacing the size set at inflation and any size left by a
                        // previous photo in a recycled row.
                        imageLayout.getLayoutParams().width = baseActivity.screenWidth;
                        imageLayout.getLayoutParams().height = baseActivity.screenWidth;
                    }
                    
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        spinner.setVisibility(View.GONE);
                    }
                    
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The spinner is hidden on success, failure and cancel alike.
                        spinner.setVisibility(View.GONE);
                        // photo is perfectly square photo
                        if (loadedImage.getHeight() == loadedImage.getWidth()) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                            // A square bitmap keeps the full-width square container.
                            imageLayout.getLayoutParams().width = baseActivity.screenWidth;
                            imageLayout.getLayoutParams().height = baseActivity.screenWidth;
                        }
                        // if photo is portrait
                        if (loadedImage.getHeight() > loadedImage.getWidth()) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                            // Portrait photos scale height by the width ratio too. Example: a
                            // 600x800 bitmap in a 1080 wide container gives 1080 / 600 = 1.8, and
                            // 800 * 1.8 = 1440.
                            imageLayout.getLayoutParams().height = (int) (loadedImage.getHeight()
                                    * ((float) imageLayout.getLayoutParams().width / loadedImage.getWidth()));
                        }
                        // if the photo is landscape
                        else if (loadedImage.getHeight() < loadedImage.getWidth()) {
                            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                            // Landscape scales the height by the same width ratio. Example: a 1200
                            // by 800 bitmap in a 1080 wide container gives 0.9, so 800 * 0.9 =
                            // 720.
                            float ratio = ((float) imageLayout.getLayoutParams().width) / loadedImage.getWidth();
                            float tempHeight = loadedImage.getHeight() * ratio;
                            imageLayout.getLayoutParams().height = (int) tempHeight;
                        }
                    }
                    
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        spinner.setVisibility(View.GONE);
                    }
                });
                
            } catch (JSONException e) {
                // A JSON error stops filling at the failing field, so the row keeps whatever was
                // set before it.
                e.printStackTrace();
            }
            
            return convertView;
        }
        
        //
        // Profile Button
        //
        private OnClickListener onProfileClickListener = new OnClickListener() {
            // Opens the poster's profile, passing the post's userID.
            public void onClick(View v) {
                // Passing the clicked view's parent maps the button back to its list position and
                // from there into the shared array.
                final int position = list.getPositionForView((View) v.getParent());
                try {
                    Intent intent = new Intent(baseActivity, ActivityProfile.class);
                    intent.putExtra("userId", Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent")
                            .getString("userID")); // posterID
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        
        //
        // Option Button
        //
        private OnClickListener onOptionClickListener = new OnClickListener() {
            // Shows a dialog offering Share or Report for the post at the clicked row.
            public void onClick(View v) {
                final int position = list.getPositionForView((View) v.getParent());
                
                final String[] optionList = { "Share", "Report" };
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                builder.setTitle("Photo Options");
                builder.setCancelable(true);
                builder.setItems(optionList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices are matched case-insensitively against the labels in optionList.
                        if (optionList[which].equalsIgnoreCase("share")) {
                            String url = null;
                            try {
                                // The share URL follows the same rule as getView: a full http URL
                                // as it is, otherwise the base URL plus feedImg.
                                if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("feedImg").toString()
                                        .startsWith("http")) {
                                    url = Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("feedImg").toString();
                                } else {
                                    url = new StringBuilder().append(baseActivity.getResources().getString(R.string.amazon_post_image_url))
                                            .append(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").get("feedImg"))
                                            .toString();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            // The photo loads off the UI thread and is shared once it has come; no
                            // url after a JSON error gives no photo and shares nothing.
                            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                                    if (bmp != null) {
                                        // Sharing only happens when a bitmap arrived; a null
                                        // bitmap does nothing.
                                        baseActivity.shareImage(baseActivity.saveToTempFile(bmp));
                                    }
                                }
                            });
                        }
                        if (optionList[which].equalsIgnoreCase("report")) {
                            try {
                                // Reports the post by its feedID.
                                baseActivity.doReport(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent")
                                        .get("feedID").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The dialog is dismissed after either choice is handled.
                        dialog.dismiss();
                        
                    }
                });
                builder.show();
                
            }
        };
        
        //
        // Comment Button
        //
        private OnClickListener onCommentClickListener = new OnClickListener() {
            // Opens ActivityCommentShow for this post with the SHOW_COMMENT code, so
            // onActivityResult reloads the list when it returns with RESULT_OK.
            public void onClick(View v) {
                final int position = list.getPositionForView((View) v.getParent());
                try {
                    String feedId = Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").getString("feedID");
                    Intent intent = new Intent(baseActivity, ActivityCommentShow.class);
                    intent.putExtra("feedId", feedId); // feedID
                    intent.putExtra("userId", Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent")
                            .getString("userID")); // posterID
                    
                    startActivityForResult(intent, SHOW_COMMENT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        //
        // Like Button
        //
        private OnClickListener onLikeClickListener = new OnClickListener() {
            // Acts only when the like check passes and the post is not yet liked; clicking an
            // already-liked post does nothing here.
            public void onClick(View v) {
                final int position = list.getPositionForView((View) v.getParent());
                try {
                    /**
                     * Json Object Structure
                     * 
                     * this.json.result[xx].parent.xxx this.json.result[xx].child[xx].xxx
                     */
                    if (Singleton.getInstance().isLoggedIn(baseActivity, 1)) {
                        // click like
                        
                        if (Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("likes").getString("userLiked")
                                .equalsIgnoreCase("0")) {
                            // The button is recolored at once, before doLike is called and the
                            // adapter is notified.
                            v.setBackgroundResource(R.drawable.live_spot_nav_bar_rounded_edge);
                            ((TextView) v).setTextColor(getResources().getColor(R.color.white));
                            baseActivity.doLike(Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent")
                                    .getString("feedID"));
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        };
        
        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        class ViewHolder {
            LinearLayout background;
            
            TextView userName;
            TextView comment;
            TextView date;
            ImageView userImage;
            RelativeLayout commentImage;
            ImageView optionButton;
            TextView likeButton;
            TextView commentButton;
            ProgressBar progressBar;
            RelativeLayout relative;
        }
    }
    
    private class CustomCommentView {
        
        /**
         * Inflates one child comment without attaching it, so getView adds it to the row; the name
         * is first and last joined by a space, and a missing key throws JSONException back to
         * getView.
         */
        public View makeView(LayoutInflater inflater, ViewGroup parent, JSONObject jsonObj, boolean flip) throws JSONException {
            View commentLayout = inflater.inflate(R.layout.child_comment_item_layout, parent, false);
            TextView name = (TextView) commentLayout.findViewById(R.id.comments_tile_name_text);
            TextView txt = (TextView) commentLayout.findViewById(R.id.comments_tile_text);
            name.setText(jsonObj.getString("first") + " " + jsonObj.getString("last"));
            txt.setText(jsonObj.getString("text"));
            
            return commentLayout;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            /**
             * Json Object Structure
             * 
             * this.json.result[xx].parent.xxx this.json.result[xx].child[xx].xxx
             */
            String feedId = Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").getString("feedID");
            Intent intent = new Intent(baseActivity, ActivityCommentShow.class);
            intent.putExtra("feedId", feedId); // feedID
            intent.putExtra("userId", Singleton.getInstance().venuePhotoCommentListArray.getJSONObject(position).getJSONObject("parent").getString("userID")); // posterID
            
            startActivityForResult(intent, SHOW_COMMENT);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        
    }
    
    /**
     * Scroll position to restore in constructUI; -1 means none. It is written by
     * onActivityCreated, onActivityResult and onRefresh.
     */
    int index  = -1, top = 0;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to SHOW_COMMENT records the current position and reloads, so the
        // refreshed list reopens where the user was.
        if (requestCode == SHOW_COMMENT && resultCode == Activity.RESULT_OK) {
            index = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            
            getCommentData();
        }
    }
    
    @Override
    public void onRefresh() {
        // Clearing the position makes the reloaded list start at its top.
        index = -1;
        top = 0;
        getCommentData();
    }
    
}
