/*
 * Shows a user's profile screen: onCreate sizes the images from the screen and starts a
 * DownloadFilesTask for the "userId" passed in the intent. The task's getJSON fetches the profile
 * JSON off the main thread and stores its "result" object and "images" array in fields. Back on
 * the main thread, onPostExecute either builds the grid header and sets the image adapter, or
 * shows a toast and closes the screen. The adapter and the click handler both read imageListArray,
 * so they depend on the download having finished first.
 */
package com.solrelio.deamon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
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

public class ActivityProfile extends ActivityEvent implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView noPhotoPosts;
    /**
     * Holds the "result" object from the server. It is null before the download and stays null
     * when the response is missing or has no "result" key; onPostExecute uses that null to choose
     * the error path.
     */
    private JSONObject profileObject;
    /**
     * Holds the profile's "images" entries. It is empty when "imageCount" is "0", null when the
     * response has no "result", and read by both the adapter and onItemClick.
     */
    private JSONArray imageListArray;
    private HeaderGridView gridView;
    private int imageWidth;
    private int imageHeight;
    private int userImageHeight;
    private int userImageWidth;
    private String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_layout);

        //Layout
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            userImageWidth=(int)(screenWidth*.15);
            userImageHeight=userImageWidth;
            imageWidth = (int)(screenWidth*.33);
            imageHeight = imageWidth;
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            userImageWidth=(int)(screenHeight*.15);
            userImageHeight=userImageWidth;
            imageWidth = (int)(screenWidth*.33);
            imageHeight = imageWidth;
        }

        // The download starts only when a "userId" extra is present. Without one, nothing is
        // fetched and the grid stays empty.
        if(getIntent().getExtras().containsKey("userId")){
            userID = getIntent().getStringExtra("userId");

            userID.equalsIgnoreCase(prefs.getString("userID", ""));

            // The request URL is the server base, then the profile path string resource, then the
            // user id.
            new DownloadFilesTask().execute(serverUrl + getResources().getString(R.string.get_profile_data) + userID);
        }

        noPhotoPosts = (TextView) findViewById(R.id.no_posts_text);
        noPhotoPosts.setVisibility(View.GONE);


        gridView = (HeaderGridView) findViewById(R.id.gridview1);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Builds the profile header from profileObject. Any missing key throws JSONException, which
     * skips the remaining fields, but the header is still added to the grid at the end.
     */
    private void buildHeader(){
        View header = getLayoutInflater().inflate(R.layout.profile_header_new, gridView, false);
        header.setOnClickListener(this);

        LinearLayout userInfoLinear = (LinearLayout)header.findViewById(R.id.profile_text_linear);
        LinearLayout userAwardsLinear = (LinearLayout)header.findViewById(R.id.award_linear);

        TextView userHeaderText = (TextView)header.findViewById(R.id.profileHeaderText);
        TextView userMessage = (TextView)header.findViewById(R.id.profileText);
        TextView numOfPosts = (TextView)header.findViewById(R.id.num_posts_number);
        TextView fanScore = (TextView)header.findViewById(R.id.fan_score_number);
        TextView stadiumsVisited = (TextView)header.findViewById(R.id.num_stadiums_number);
        ImageView userImage = (ImageView)header.findViewById(R.id.user_image);
        ImageView backgroundImg = (ImageView)header.findViewById(R.id.user_bg_image);

        // The avatar is sized from the values computed in onCreate before any image is loaded into
        // it.
        userImage.getLayoutParams().width=userImageWidth;
        userImage.getLayoutParams().height=userImageHeight;

        try{
            ImageLoader.getInstance().displayImage(profileObject.getString("img"), userImage, Singleton.userImageOptions);
            stadiumsVisited.setText(profileObject.getString("venueCount"));
            numOfPosts.setText(profileObject.getString("pictureCount"));
            fanScore.setText(profileObject.getString("fanScore"));
            // Each optional text view is hidden when its value is empty. When both are hidden, the
            // whole text container is hidden as well.
            if(!profileObject.getString("profileText").equalsIgnoreCase("")){
                userMessage.setText(profileObject.getString("profileText"));
                userMessage.setVisibility(View.VISIBLE);
            } else {
                userMessage.setVisibility(View.GONE);
            }
            if(!profileObject.getString("profileHeader").equalsIgnoreCase("")){
                userHeaderText.setText(profileObject.getString("profileHeader"));
                userHeaderText.setVisibility(View.VISIBLE);
            } else {
                userHeaderText.setVisibility(View.GONE);
            }
            if(userHeaderText.getVisibility()==View.GONE && userMessage.getVisibility()==View.GONE){
                userInfoLinear.setVisibility(View.GONE);
            } else{
                userInfoLinear.setVisibility(View.VISIBLE);
            }

            // At most four awards are shown, each inflated into the award row with its rank
            // suffixed by adjustRank and its points left blank.
            JSONArray awards = profileObject.getJSONObject("fanRankings").getJSONArray("data");
            if(awards.length()>0){
                userAwardsLinear.setVisibility(View.VISIBLE);
                for(int i = 0; i < awards.length(); i++){
                    if(i==4){
                        break;//show at most 4 awards
                    }
                    View awardLayout = getLayoutInflater().inflate(R.layout.award_text_layout, userAwardsLinear, false);

                    TextView rankNumber = (TextView)awardLayout.findViewById(R.id.award_rank_number);
                    rankNumber.setText(adjustRank(awards.getJSONObject(i).getString("rank")));

                    TextView stadiumName = (TextView)awardLayout.findViewById(R.id.award_stadium_name);
                    stadiumName.setText(awards.getJSONObject(i).getString("name"));

                    TextView points = (TextView)awardLayout.findViewById(R.id.award_points);
                    points.setText("");

                    userAwardsLinear.addView(awardLayout);
                }
            } else {
                userAwardsLinear.setVisibility(View.GONE);
            }

            // The title is built from "fist" when that key exists, otherwise from "first",
            // followed by "last". If neither key exists, the title is left unchanged.
            if(profileObject.has("fist")){
                getSupportActionBar().setTitle(profileObject.getString("fist") + " " + profileObject.getString("last"));
            } else if(profileObject.has("first")){
                getSupportActionBar().setTitle(profileObject.getString("first") + " " + profileObject.getString("last"));
            }

            String backgroundImage = profileObject.getString("backgroundImg");
            ImageLoader.getInstance().displayImage(backgroundImage, backgroundImg);
        } catch (JSONException e){
            e.printStackTrace();
        }
        gridView.addHeaderView(header);
    }

    /**
     * Ranks ending in 1, 2 or 3 get "st", "nd" or "rd", except those ending in 11, 12 or 13. Every
     * other value gets "th" appended, e.g. "21" becomes "21st" and "12" becomes "12th".
     */
    private String adjustRank(String rank){

        // The "11"/"12"/"13" checks also cover longer ranks: "111" ends with "11" and so becomes
        // "111th", while "101" becomes "101st".
        if(rank.endsWith("1") && !rank.endsWith("11")){
            return rank+"st";
        } else if(rank.endsWith("2") && !rank.endsWith("12")){
            return rank+"nd";
        }else if(rank.endsWith("3") && !rank.endsWith("13")){
            return rank+"rd";
        }else {
            return rank+"th";
        }

    }

    /**
     * The adapter is set only when imageListArray exists. If parsing failed after "result" was
     * found, the header still shows but the grid has no images.
     */
    private void constructUI() {
        if(imageListArray != null) {
            gridView.setAdapter(new CustomGridViewAdapter(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees when the screen becomes
        // visible and when it stops being visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private class DownloadFilesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on a worker thread and returns nothing. Its result is passed back only through the
         * profileObject and imageListArray fields that onPostExecute reads.
         */
        @Override
        protected String doInBackground(String... url) {
            // The 10000 value is used as both the connect and read timeout, in milliseconds. A
            // null result, from a failed request or a non-200/201 status, leaves profileObject
            // null, which leads to the error toast.
            String result = getJSON(url[0], 10000);
            if(result != null) {
                try {
                    profileObject = new JSONObject(result);

                    // The outer object is replaced by its "result" member. If the response has no
                    // "result", both fields are cleared so the post-execute step treats the user
                    // as not found.
                    if(profileObject.has("result")){
                        profileObject = profileObject.getJSONObject("result");
                        System.out.println("profileObject: " + profileObject);
                        // The image count is compared as a string, so only the exact text "0"
                        // produces an empty array. Any other count reads the "images" array.
                        if(!profileObject.getString("imageCount").equalsIgnoreCase("0")) {
                            imageListArray = profileObject.getJSONArray("images");
                        } else {
                            imageListArray = new JSONArray();
                        }
                    } else {
                        profileObject = null;
                        imageListArray = null;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // buildHeader runs before constructUI, so the header is added to the grid before the
            // adapter is set.
            if(profileObject != null){
                buildHeader();
                constructUI();
            } else {
                showNoUserError();
            }
        }
    }

    /**
     * Backs the image grid directly with imageListArray, so its count is that array's length.
     */
    public class CustomGridViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CustomGridViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {

            return imageListArray.length();
        }

        /**
         * Returns the position rather than the JSON entry; callers look up entries in
         * imageListArray themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View v = convertView;

            // Recycled views keep their Holder in the tag. The cell size is set only when a view
            // is first inflated, because recycled views already carry it.
            if(v == null) {
                v = mInflater.inflate(R.layout.gridview_imageview, parent, false);
                holder = new Holder();
                holder.imageView=(ImageView)v.findViewById(R.id.gridview_image);
                v.setTag(holder);
                holder.imageView.getLayoutParams().height = imageHeight;
                holder.imageView.getLayoutParams().width = imageWidth;
            } else {
                holder = (Holder) v.getTag();
            }

            try {
                // Relative image names get the post image base URL string resource prepended. For
                // example, "a.jpg" becomes that base followed by "a.jpg", while values starting
                // with "http" are loaded as given.
                if(!imageListArray.getJSONObject(position).getString("img").startsWith("http")){
                    String photoUrl = getResources().getString(R.string.amazon_post_image_url) + imageListArray.getJSONObject(position).getString("img");
                    ImageLoader.getInstance().displayImage(photoUrl, holder.imageView);
                } else {
                    ImageLoader.getInstance().displayImage(imageListArray.getJSONObject(position).getString("img"), holder.imageView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return v;
        }

        public class Holder {
            ImageView imageView;
        }

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Performs a blocking GET and returns the body only for status 200 or 201. Each line is
     * rejoined with a trailing "\n". Any other status, a malformed URL or an I/O error is logged
     * and returns null.
     */
    private String getJSON(String address, int timeout) {
        URL url;
        HttpURLConnection connection = null;
        String result = null;
        try {

            //Create connection
            url = new URL(address);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length", "0");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.connect();

            int status = connection.getResponseCode();

            switch(status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()),8192);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    br.close();
                    result = sb.toString();
                    break;
            }

        } catch (MalformedURLException ex) {
            Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The connection is released in every case, including after an exception.
            if(connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Grid positions are shifted by 3 to index into imageListArray. Positions 0 to 2 are
        // ignored, and position 5 opens image 2.
        position -= 3;

        if(position >= 0) {
            try {
                Intent intent = new Intent(this, ActivityCommentShow.class);
                // Opens the comment screen for the tapped image's "feedID", passing along the
                // profile's user id.
                intent.putExtra("feedId", imageListArray.getJSONObject(position).getString("feedID"));
                intent.putExtra("userId", userID);
                startActivity(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a short "User Not Found" toast, then finish() closes this screen.
     */
    private void showNoUserError(){
        Toast.makeText(this, "User Not Found", Toast.LENGTH_SHORT).show();
        finish();
    }

}
