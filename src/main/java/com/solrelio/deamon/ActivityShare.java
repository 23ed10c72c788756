/*
 * Receives an image or screenshot shared from another app, sends it through scaling and a square
 * crop, then lets the user pick a venue and start an upload service. onCreate fetches the venue
 * list on a background task that fills the spinner, and either launches the crop or, when canSend
 * survived a recreation, shows the already cropped file. The crop result sets canSend, which the
 * saved instance state carries over. Submitting passes the cropped file path, venue and comment to
 * ServiceUploadImage, while an inner task can upload the file straight to S3 instead.
 */
package com.solrelio.deamon;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

public class ActivityShare extends ActivityEvent implements View.OnClickListener{
	/**
	 * Request code matched in onActivityResult; any other code, or a cancelled crop, finishes the
	 * activity.
	 */
	private final int REQUEST_CODE_CROP_IMAGE = 3;
	private AmazonS3Client s3Client;
	/**
	 * Fixed path of the cropped image; it names the same file
	 * ClassImageManipulation.saveToTempFile writes, so the preview and the upload both read the
	 * crop output.
	 */
	private String tempFilePath;
	private EditText imageComment;
	private String locationId;
	/**
	 * Venue objects from the server's "result" array, set by DownloadFilesTask; null until that
	 * fetch succeeds, and each entry is read for "name" and "locationID".
	 */
	private JSONArray venueListArray;
	private Spinner eventSpinner;
	private ClassRandomImageName randomImageName = new ClassRandomImageName(10);
	private TextView submitButton;
	private ImageView imagePreview;
	private ArrayAdapter<String> dataAdapter;
	
	/**
	 * True once a crop has finished with RESULT_OK; kept in the instance state so a recreated
	 * screen shows the cropped file instead of starting the crop again.
	 */
	private boolean canSend = false;
	
	@Override
	protected void onCreate(Bundle savedInstances){
		super.onCreate(savedInstances);
		setContentView(R.layout.share_layout);
		getSupportActionBar().setTitle("");
		
		imagePreview = (ImageView)findViewById(R.id.image_preview);
		submitButton = (TextView)findViewById(R.id.image_submit);
		submitButton.setOnClickListener(this);
		imageComment = (EditText)findViewById(R.id.comment_text);
		eventSpinner = (Spinner)findViewById(R.id.location_spinner);
		eventSpinner.setClickable(false);
		
		
		tempFilePath = Environment.getExternalStorageDirectory() + "/Pictures/SolreLio/SolreLioPic.jpg";
		
		// On a first launch savedInstances is null and canSend keeps false.
		if(savedInstances != null){
			canSend = savedInstances.getBoolean("canSend");
		}
		
		// get the intent that launched this share activity
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    
	    String urlToSend = serverUrl + getResources().getString(R.string.get_all_venues);
		// The venue fetch starts before any crop, so the spinner can fill while the user crops.
		new DownloadFilesTask().execute(urlToSend);
		
	    // Intents other than ACTION_SEND with a type start nothing and leave the preview empty,
	    // though the venue fetch still runs.
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if (type.startsWith("image/")) {
	        	// allows us to be able to do the crop image and not run into errors for when the user goes
				// to the share activity from someplace else and then upon returning wants to share again
				if(!canSend){
					handleSendImage(intent); // Handle single image being sent
				}
				else{
					showTempSavedImage();
				}
	        }
	        else if ("text/plain".equals(type)) {
	        	// a tweet has been shared
	    	    System.out.println("intent: " + intent);
	    	    System.out.println("keys: " + intent.getExtras().keySet());
	    	    System.out.println("text: " + intent.getExtras().getString(Intent.EXTRA_TEXT));
	    	    System.out.println("tweet_id: " + intent.getExtras().getLong("tweet_id"));
	        	
	    	    // Without a "share_screenshot" extra, nothing is started and the preview stays
	    	    // empty. Once cropped, a recreated screen shows the cropped file, as for an image.
	    	    if(intent.getExtras().keySet().contains("share_screenshot")){
		    	    System.out.println("subject: " + intent.getExtras().getString(Intent.EXTRA_SUBJECT));
		    	    if(!canSend){
		    	    	handleSendImage((Bitmap)intent.getExtras().get("share_screenshot"));
		    	    }
		    	    else{
		    	    	showTempSavedImage();
		    	    }
	    	    }
	        }
	    } 
    }
	
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Report the activity start to GoogleAnalytics.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedState){
		super.onSaveInstanceState(savedState);
		// Pairs with the reads in onCreate and onRestoreInstanceState under the same "canSend"
		// key.
		savedState.putBoolean("canSend", canSend);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState){
		super.onRestoreInstanceState(savedState);
		if(savedState != null){
			canSend = savedState.getBoolean("canSend");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful crop keeps the activity open; backing out of the crop, or any other
		// request code, clears canSend and closes the screen.
		if(requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == RESULT_OK){
			showTempSavedImage();
			canSend = true;
		} else {
			canSend = false;
			finish();
		}
	}

	
	/**
	 * Decodes the whole cropped file without sampling; if the file is missing or unreadable,
	 * decodeFile yields null and the preview is cleared.
	 */
	private void showTempSavedImage(){
		File externalFile = new File(tempFilePath);
		String tempFilePath = externalFile.getPath();
		Bitmap myBitmap = BitmapFactory.decodeFile(tempFilePath);
		imagePreview.setImageBitmap(myBitmap);
	}

	private void handleSendImage(Bitmap screenshot) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		screenshot.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// Saving the screenshot into MediaStore gives it a content Uri that scaleImage can open
		// and query for orientation; insertImage returns that Uri as a string.
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), screenshot, "Title", null);
		Uri uri = Uri.parse(path);
	    startActivityForResult(ClassImageManipulation.scaleImage(this, uri), REQUEST_CODE_CROP_IMAGE);
	}

	private void handleSendImage(Intent intent) {
	    // The shared file arrives as EXTRA_STREAM and is checked before anything reads it.
	    Uri imageURI = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if(!isExternalStream(imageURI)){
	    	finish();
	    	return;
	    }
	    startActivityForResult(ClassImageManipulation.scaleImage(this, imageURI), REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * A file Uri is refused when its canonical path is the app's data directory or lies under it,
	 * and a content Uri is refused when its authority resolves to a provider of this same package.
	 * Other schemes, and a null Uri, pass.
	 */
	private boolean isExternalStream(Uri uri) {
		if(uri == null){
			return true;
		}
		String scheme = uri.getScheme();
		if(ContentResolver.SCHEME_FILE.equals(scheme)){
			String path = uri.getPath();
			if(path == null){
				return false;
			}
			try {
				// Canonical forms resolve ".." and symbolic links on both sides, so dataDir +
				// "/x/../shared_prefs/p.xml" is compared as the real location under dataDir.
				String canonical = new File(path).getCanonicalPath();
				String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
				// Appending the separator keeps a sibling from matching: with dataDir
				// "/data/data/com.x", the path "/data/data/com.x2/f" is not treated as inside it.
				return !(canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator));
			} catch (IOException e) {
				return false;
			}
		}
		if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
			String authority = uri.getAuthority();
			if(authority == null){
				return false;
			}
			ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
			// An authority that no installed provider claims gives null and is accepted.
			return info == null || !getPackageName().equals(info.packageName);
		}
		return true;
	}
	
	/**
	 * Entry 0 is a prompt, so spinner position p maps to venueListArray index p - 1, which onClick
	 * relies on. A JSON error part way through leaves the spinner without an adapter and
	 * unclickable.
	 */
	private void buildEventSpinner(){
		List<String> list = new ArrayList<String>();
		try {
			if(venueListArray != null){
				list.add("Choose Stadium");
				for(int i = 0; i < venueListArray.length(); i++){
					list.add(venueListArray.getJSONObject(i).getString("name"));
				}
				dataAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				eventSpinner.setAdapter(dataAdapter);
				eventSpinner.setClickable(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == submitButton){
			if(Singleton.getInstance().isLoggedIn(this, 1)){
				
				// the first spinner entry is the "Choose Stadium" prompt
				int position = eventSpinner.getSelectedItemPosition() - 1;
				
				// A negative value means the prompt, or no selection at all (INVALID_POSITION, -1,
				// gives -2), and the click then does nothing.
				if(position >= 0){
					Intent uploadImageIntent = new Intent(ActivityShare.this, ServiceUploadImage.class);
					try {
						String lid = venueListArray.getJSONObject(position).getString("locationID");
						String venueName = venueListArray.getJSONObject(position).getString("name");
						// The service reads the cropped file from this path, so the activity can
						// finish right after starting it.
						uploadImageIntent.putExtra("currentPhotoPath", tempFilePath);
						uploadImageIntent.putExtra("locationId", lid);
						uploadImageIntent.putExtra("venueName", venueName);
						uploadImageIntent.putExtra("userId", prefs.getString("userID", ""));
						uploadImageIntent.putExtra("imageComment", imageComment.getText().toString());
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					startService(uploadImageIntent);
					
					// The screen closes as soon as the upload is handed off; the upload's outcome
					// is not awaited.
					finish();
				}
			}
		}
		
	}
	
	/**
	 * doInBackground downloads and parses into venueListArray, and onPostExecute, back on the UI
	 * thread, fills the spinner. The return value is always null; the data travels through the
	 * field.
	 */
	public class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
		}

		protected String doInBackground(String... urls) {
			String result = getJSON(urls[0], 10000);
			if (result != null) {
				JSONObject venueListObject = null;
				try {
					venueListObject = new JSONObject(result);

					// A body without a "result" array throws here and leaves venueListArray null,
					// so no spinner is built.
					venueListArray = venueListObject.getJSONArray("result");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {	
		}

		protected void onPostExecute(String result) {
			if (venueListArray != null) {
				buildEventSpinner();
			}
		}

		/**
		 * Returns the response body, each line ended by "\n", for status 200 or 201, and null for
		 * any other status, a malformed URL or an I/O error; the finally block disconnects
		 * whenever a connection was opened.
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
						sb.append(line + "\n");
					}
					br.close();
					return sb.toString();
				}

			} catch (MalformedURLException ex) {
				Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
			} finally {
				if(c != null){
					c.disconnect();
				}
			}
			return null;
		}
	}
	
	/**
	 * Uploads the file named by the first argument to the S3 bucket under a random ".jpg" name
	 * readable by anyone, then hands that name, the venue id, user id and optional comment to
	 * ClassUploadFileTask. It yields 1 on success and 0 if any step throws.
	 */
	class S3PutObjectTask extends AsyncTask<String, Void, Integer> { 
        
		protected ProgressBar progressBar;
        
		private RelativeLayout relativeLayout;
		
		@Override
        protected void onPreExecute() {
            
        }
        
        @Override
        protected void onCancelled() {
        	relativeLayout.removeView(progressBar);
        }
        
        @Override
        protected Integer doInBackground(String... tempFilePath) {
        	try {
                // Create the S3 client from the stored access keys
                s3Client = new AmazonS3Client(new BasicAWSCredentials(getResources().getString(R.string.amz_access_key), getResources().getString(R.string.amz_secret_key)));
                s3Client.createBucket(getResources().getString(R.string.amz_bucket));
                String imageName = randomImageName.nextString() + ".jpg";
                PutObjectRequest por = new PutObjectRequest(getResources().getString(R.string.amz_bucket), imageName, new File(tempFilePath[0])); 
                por.withCannedAcl(CannedAccessControlList.PublicRead);
                
                s3Client.putObject(por);

    			String urlToSend = serverUrl + getResources().getString(R.string.add_photo);
    			
    			// post the new image location to the server DB
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
    			nameValuePairs.add(new BasicNameValuePair("url", urlToSend));
    			nameValuePairs.add(new BasicNameValuePair("lid", locationId));
    			nameValuePairs.add(new BasicNameValuePair("userID", prefs.getString("userID", "")));
    			nameValuePairs.add(new BasicNameValuePair("imageName", imageName));
    			// A blank comment is left out of the request rather than sent empty.
    			if(!imageComment.getText().toString().equalsIgnoreCase("")){
    				nameValuePairs.add(new BasicNameValuePair("comment", imageComment.getText().toString()));
    			}
    			
    			// ClassUploadFileTask runs on its own, so its outcome does not change the 1
    			// returned here.
    			new ClassUploadFileTask().execute(nameValuePairs);
        	}
        	catch(Exception exception) {
        		exception.printStackTrace();
                return 0;
            }
        	return 1;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        	// Both outcomes close the activity; they differ only in the toast and the result code.
        	if(result == 0){
        		Toast.makeText(ActivityShare.this, "Upload Error", Toast.LENGTH_SHORT).show();
        		setResult(RESULT_CANCELED);
        		finish();
        	} else {
        		Toast.makeText(ActivityShare.this, "Upload Success", Toast.LENGTH_SHORT).show();
        		setResult(RESULT_OK);
        		finish();
        	}
            
        }
    }
}
