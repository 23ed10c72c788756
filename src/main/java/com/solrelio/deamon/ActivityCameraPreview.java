/*
 * Lets the user choose a picture from the gallery or the camera app, crop it to a square and send
 * it with a comment and a chosen venue to ServiceUploadImage. A live camera preview shows on the
 * SurfaceView while no picture is being chosen; startCameraPreview and stopCameraPreview switch
 * it, and isPreviewRunning carries that state through pause, resume and saved state. The image
 * path goes from onClick to an outside activity, then through onActivityResult, which scales,
 * saves a temporary copy and starts the cropper, whose result sets mCurrentPhotoPath. In parallel,
 * DownloadFilesTask fetches the venue list into venueListArray and fills the spinner in the same
 * order, so submit can use the spinner position as an index into that array.
 */
package com.solrelio.deamon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCameraPreview extends ActivityEvent implements View.OnClickListener, View.OnLongClickListener,
SurfaceHolder.Callback{

	/**
	 * Opened by startCameraPreview; onPause releases it and sets it to null, while
	 * stopCameraPreview releases it but leaves the reference.
	 */
	Camera mCamera;
	SurfaceHolder mHolder;
	SurfaceView surfaceView;
	private ImageView imagePreview;
	private TextView fromGallery, fromCamera, submitButton;
	private EditText imageComment;
	private Spinner eventSpinner;
	private ArrayAdapter<String> dataAdapter;
	/**
	 * Holds venue names in the same order as venueListArray, so a spinner position is also an
	 * array index.
	 */
	private List<String> eventList;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute and at submit; it stays null until a download succeeds.
	 */
	private JSONArray venueListArray;

	/**
	 * True while this activity holds an open camera, or until onResume reopens the one that
	 * onPause released. onPause and surfaceChanged check it before touching mCamera.
	 */
	private boolean isPreviewRunning = true;
	/**
	 * Request codes that tell the three outside activities apart in onActivityResult.
	 */
	private final int TAKE_PICTURE = 1;
	private final int SELECT_PICTURE = 2;
	private final int REQUEST_CODE_CROP_IMAGE = 3;
	/**
	 * Path of the picture that submit and share will use; null means none is chosen. It is set
	 * when a camera file is created, a gallery item is picked or a crop finishes, and cleared by a
	 * long press or a cancelled or empty crop.
	 */
	private String mCurrentPhotoPath = null;

	/**
	 * The list exists before onCreate, so buildEventSpinner can append to it.
	 */
	public ActivityCameraPreview(){
		eventList = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_preview_layout);

		imagePreview = (ImageView) findViewById(R.id.image_preview);		
		imagePreview.setOnClickListener(this);
		imagePreview.setOnLongClickListener(this);
		fromGallery = (TextView) findViewById(R.id.from_gallery_button);
		fromGallery.setOnClickListener(this);
		fromCamera = (TextView) findViewById(R.id.from_camera_button);
		fromCamera.setOnClickListener(this);
		submitButton = (TextView) findViewById(R.id.image_submit);
		submitButton.setOnClickListener(this);

		imageComment = (EditText) findViewById(R.id.comment_text);

		eventSpinner = (Spinner) findViewById(R.id.location_spinner);
		// Stays unclickable until buildEventSpinner has filled it.
		eventSpinner.setClickable(false);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceview);

		int orientation = getResources().getConfiguration().orientation;

		// The preview square is half the screen's width in portrait and half its height in
		// landscape; for example, a 1080-wide portrait screen gives a 540x540 preview.
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			imagePreview.getLayoutParams().width = (screenWidth / 2);
			imagePreview.getLayoutParams().height = (screenWidth / 2);
		} else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			imagePreview.getLayoutParams().width = (screenHeight / 2);
			imagePreview.getLayoutParams().height = (screenHeight / 2);
		}

		getSupportActionBar().setTitle("Image Upload");

		// A new instance has no camera yet, so the preview starts here.
		if(mCamera == null){
			startCameraPreview();
		}

		//Downloads location list to display in spinner
		new DownloadFilesTask().execute(serverUrl + getResources().getString(R.string.get_all_venues));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag means a camera is open, so release happens only then; the camera is freed while
		// the activity is in the background.
		if(isPreviewRunning){
			mCamera.stopPreview();
			mCamera.release();
			// onResume opens a new camera for the preview.
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the camera only when a preview should be showing and onPause has released it.
		if(isPreviewRunning && mCamera == null){
			startCameraPreview();
		}
	}

	@Override
	protected void onStop() {		
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Clears the flag before release, so a later onPause does not release the camera again, and
	 * hides the surface.
	 */
	private void stopCameraPreview(){		
		isPreviewRunning = false;
		surfaceView.setVisibility(View.GONE);
		mCamera.release();
	}

	/**
	 * Camera.open() with no argument opens the first back-facing camera. Each call adds this
	 * activity as a surface callback, so surfaceChanged sets the display orientation and restarts
	 * the preview.
	 */
	private void startCameraPreview(){
		isPreviewRunning = true;

		surfaceView.setVisibility(View.VISIBLE);

		mCamera = Camera.open();
		mHolder = surfaceView.getHolder();
		mHolder.addCallback(this);
		// Before Honeycomb, a camera preview surface must use the push-buffer type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camera_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the share and home items and leaves any other item to the superclass.
		boolean returnType = true;

		if(item.getItemId() == R.id.action_share){
			// Sharing needs a chosen file that still exists and a passing isLoggedIn check.
			if(mCurrentPhotoPath != null){
				File currentImage = new File(mCurrentPhotoPath);
				if(currentImage != null && currentImage.exists()){
					
					if(Singleton.getInstance().isLoggedIn(this, 1)){
						shareImage();
					}
				}
			}
		} else if(item.getItemId() == android.R.id.home){
			this.finish();
		} else {
			returnType = super.onOptionsItemSelected(item);
		}

		return returnType;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The path is stored only when set; the preview flag is always stored.
		if(mCurrentPhotoPath != null)
			outState.putString("mCurrentPhotoPath",	mCurrentPhotoPath);

		outState.putBoolean("isPreviewRunning",	isPreviewRunning);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// onCreate has already opened a camera, so the running case releases it and opens a fresh
		// one, and the stopped case releases it and hides the surface.
		if(savedInstanceState.containsKey("isPreviewRunning")){
			isPreviewRunning = savedInstanceState.getBoolean("isPreviewRunning");

			if(isPreviewRunning){
				stopCameraPreview();
				startCameraPreview();
			} else
				stopCameraPreview();
		}

		// A restored path refills the preview only if its file is still on disk.
		if(savedInstanceState.containsKey("mCurrentPhotoPath")){
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
			File currentImage = new File(mCurrentPhotoPath);

			if(currentImage != null && currentImage.exists()){
				imagePreview.setImageBitmap(ClassImageManipulation.scaleImage(mCurrentPhotoPath));
			}
		}
	}

	/**
	 * SHARE_PIC_REQUEST has no branch in onActivityResult, so nothing happens when the chooser
	 * returns.
	 */
	private void shareImage(){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mCurrentPhotoPath));
		startActivityForResult(Intent.createChooser(share, "Share Image Via"), SHARE_PIC_REQUEST);
	}

	/**
	 * Appends each venue's "name" and picks the first venue whose "locationID" matches the current
	 * location, ignoring case. Because 0 also means not found, a match at position 0 leaves the
	 * search open, so a later match, for example at 3, becomes the selection.
	 */
	private void buildEventSpinner(){
		String currentLocationId = Singleton.getInstance().getLocationId();
		int indexOfCurrentLocation = 0;

		if(venueListArray != null){
			try {
				for (int i = 0; i < venueListArray.length(); i++) {
					eventList.add(venueListArray.getJSONObject(i).getString("name"));

					//Finds the index of the current location if the app knows the users current location
					if(indexOfCurrentLocation == 0 && venueListArray.getJSONObject(i).getString("locationID").equalsIgnoreCase(currentLocationId)){
						indexOfCurrentLocation = i;
					}
				}

				// Creating adapter for spinner
				dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, eventList);

				// Drop down layout style - list view with radio button
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// attaching data adapter to spinner
				eventSpinner.setAdapter(dataAdapter);

				//Sets spinner to the default position which is the current location of the user if the app knows the current location of the user
				if(indexOfCurrentLocation != 0)
					eventSpinner.setSelection(indexOfCurrentLocation);

				// The spinner becomes selectable once it is filled.
				eventSpinner.setClickable(true);
			} catch (JSONException e) {
				// A malformed entry stops the loop before the adapter is set, so the spinner stays
				// empty and unclickable.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both picture sources release the camera first, because the camera app or the gallery
		// takes over the screen.
		if(v == fromGallery){
			stopCameraPreview();
			
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
		} else if(v == imagePreview || v == fromCamera){
			stopCameraPreview();
			
			dispatchTakePictureIntent();
		} else if(v == submitButton){
			// Submit needs an existing file, a downloaded venue list and a passing login check;
			// otherwise it does nothing.
			if(mCurrentPhotoPath != null){
				
				File currentImage = new File(mCurrentPhotoPath);
				
				if(currentImage != null && currentImage.exists()){				
					// Nothing is sent until the venue list has arrived.
					if(venueListArray != null && Singleton.getInstance().isLoggedIn(this, 1)){
						Intent intent = new Intent(this, ServiceUploadImage.class);
						
						try {
							// The spinner position indexes venueListArray directly, because
							// eventList was built from it in the same order.
							String lid = venueListArray.getJSONObject(eventSpinner.getSelectedItemPosition()).getString("locationID");
							String venueName = venueListArray.getJSONObject(eventSpinner.getSelectedItemPosition()).getString("name");
							
							intent.putExtra("currentPhotoPath", mCurrentPhotoPath);
							intent.putExtra("locationId", lid);
							intent.putExtra("venueName", venueName);
							// Sends an empty user id when no "userID" is stored.
							intent.putExtra("userId", prefs.getString("userID", ""));
							intent.putExtra("imageComment", imageComment.getText().toString());
							// The service does the upload, so the activity closes right after
							// handing over the data.
							startService(intent);
							this.finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Launches the camera app only if one can handle the intent. The app writes its photo through
	 * EXTRA_OUTPUT to the path reserved by createImageFile. With no camera app, nothing starts and
	 * the preview stays stopped.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
				// The path is stored before launch so that onActivityResult and
				// onSaveInstanceState can find the photo.
				mCurrentPhotoPath = photoFile.getAbsolutePath();
			} catch (IOException ex) {
				// Error occurred while creating the File
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				try{
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, TAKE_PICTURE);
				} catch(Exception e){
					System.out.println("Cant start camera");
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap tempImage;

		if(requestCode == SELECT_PICTURE){
			if(resultCode == Activity.RESULT_OK){				
				// The content Uri is turned into a file path through the media store.
				mCurrentPhotoPath = getPath(data.getData());
				// A provider may give no file path, and then nothing is picked.
				File imgFile = mCurrentPhotoPath == null ? null : new  File(mCurrentPhotoPath);

				if(imgFile != null && imgFile.exists()){
					tempImage = ClassImageManipulation.scaleImage(mCurrentPhotoPath);
					imagePreview.setImageBitmap(tempImage);

					// The cropper works on the copy from saveToTempFile, not on the picked file.
					String tempFilePath = saveToTempFile(tempImage);

					tempImage = ClassImageManipulation.scaleImage(tempFilePath);
					runCropImage(tempFilePath);
				}
			} else if(resultCode == Activity.RESULT_CANCELED){
				startCameraPreview();
			}
		} else if(requestCode == TAKE_PICTURE){
			if(resultCode == Activity.RESULT_OK){
				// The camera app has written to the path set in dispatchTakePictureIntent.
				File imgFile = new  File(mCurrentPhotoPath);

				if(imgFile.exists() && imgFile != null){
					// Asks the media scanner to index the new photo so it appears in the gallery.
					galleryAddPic();

					tempImage = ClassImageManipulation.scaleImage(mCurrentPhotoPath);
					imagePreview.setImageBitmap(tempImage);
					String tempFilePath = saveToTempFile(tempImage);
					File imgFile1 = new  File(tempFilePath);

					if(imgFile1.exists() && imgFile1 != null){
						tempImage = ClassImageManipulation.scaleImage(tempFilePath);

						runCropImage(tempFilePath);
					} else {
						System.out.println("Temp file doesnt exist or is null");
					}
				}
			} else if(resultCode == Activity.RESULT_CANCELED){
				startCameraPreview();
			}
		} else if(requestCode == REQUEST_CODE_CROP_IMAGE){
			System.out.println("crop result: " + resultCode);
			if(resultCode == Activity.RESULT_OK){
				// The cropper returns its output path, which becomes the upload path; a null path
				// clears the selection but leaves the preview image as it is.
				final String path = data.getStringExtra(CropImage.IMAGE_PATH);

				if(path == null)
				{
					mCurrentPhotoPath = null;
				} else{
					mCurrentPhotoPath = path;
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					imagePreview.setImageBitmap(bitmap);
				}

			} else if(resultCode == Activity.RESULT_CANCELED){
				mCurrentPhotoPath = null;
				imagePreview.setImageBitmap(null);
				startCameraPreview();
			}
		}
	}

	/**
	 * Starts the cropper on the given file with a 1:1 aspect ratio and SCALE set to false.
	 */
	private void runCropImage(String filePathToCrop){
		final Intent intent = new Intent(this, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, filePathToCrop);
		intent.putExtra(CropImage.SCALE, false);
		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Reads the media store DATA column for the Uri; when the query gives no cursor, it falls back
	 * to the Uri's own path. A null Uri returns null.
	 */
	public String getPath(Uri uri){
		String path = null;

		if(uri != null){
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);

			if(cursor != null){
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else {
				path = uri.getPath();
			}
		}
		return path;
	}

	/**
	 * Names the file from the current time to the second and creates the directory if needed; the
	 * file itself is not created here.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + ".jpg";
		File storageDir = new File(
				Environment.getExternalStorageDirectory(),
				"Pictures/SolreLio");

		if(!storageDir.isDirectory())
			storageDir.mkdirs();

		File image = new File(storageDir, imageFileName);

		return image;
	}

	/**
	 * Broadcasts a media-scan request for the file at mCurrentPhotoPath.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	@Override
	public boolean onLongClick(View v) {
		boolean returnType = false;
		if(v == imagePreview){
			imagePreview.setImageResource(R.color.black);
			mCurrentPhotoPath = null;
			returnType = true;
		}
		return returnType;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try{
			// stop preview before making changes
			if(isPreviewRunning)
				mCamera.stopPreview();

			Camera.Parameters parameters = mCamera.getParameters();
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if(display.getRotation() == Surface.ROTATION_0)
			{
				mCamera.setDisplayOrientation(90);
			}

			if(display.getRotation() == Surface.ROTATION_90)
			{
			}

			if(display.getRotation() == Surface.ROTATION_180)
			{
			}

			if(display.getRotation() == Surface.ROTATION_270)
			{
				mCamera.setDisplayOrientation(180);
			}

			mCamera.setParameters(parameters);
			// Set the holder (which might have changed) again
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		}
		catch(Exception e){
			e.getMessage();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Fetches the venue list in the background, parses its "result" array into venueListArray,
	 * then fills the spinner on the UI thread.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... url) {

			// The timeout of 10000 ms applies separately to connecting and to reading.
			String s = getJSON(url[0], 10000);

			if(s != null){
				JSONObject venueListObject;
				try {
					venueListObject = new JSONObject(s);
					// The array is assigned only after a successful parse; otherwise it stays null
					// and submit remains blocked.
					venueListArray = venueListObject.getJSONArray("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so touching the spinner is allowed here.
			if(venueListArray != null){
				buildEventSpinner();
			}
		}

		/**
		 * Returns the response body, with each line ending in "\n", only for status 200 or 201;
		 * any other status or an I/O or URL error returns null.
		 */
		private String getJSON(String url, int timeout) {
			// Create a URL for the desired page
			String content = null;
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
					content = sb.toString();
					break;
				}

			} catch (MalformedURLException ex) {
				Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(DownloadFilesTask.class.getName()).log(Level.SEVERE, null, ex);
			} finally {
				if(c != null){
					// The connection is closed in every case, including after an exception.
					c.disconnect();
				}
			}
			return content;
		}
	}
}
