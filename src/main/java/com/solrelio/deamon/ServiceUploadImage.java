/*
 * Runs one background upload per start request. The photo file named by the intent is put into the
 * storage bucket under a random name, then that name is posted together with the venue and user
 * ids, and on success the venue screen opens. Each task keeps its own intent and start id, so
 * onPostExecute can read the venue extras and stop only its own start. Any exception before the
 * post is queued ends in an error toast.
 */
package com.solrelio.deamon;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Puts a posted photo into the bucket, posts it to the venue, then opens that venue's screen. The
 * extras are currentPhotoPath, locationId, venueName, userId and imageComment.
 */
public class ServiceUploadImage extends Service {
	/**
	 * Shared by every task of this service; each name is 10 random characters plus .jpg.
	 */
	private ClassRandomImageName randomImageName = new ClassRandomImageName(10);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not restart the service for this request if it is
		// killed during an upload.
		new S3PutObjectTask(startId).execute(intent);
		return START_NOT_STICKY;
	}

	class S3PutObjectTask extends AsyncTask<Intent, Void, Integer> {
		private final int startId;
		private Intent uploadIntent;

		S3PutObjectTask(int startId) {
			this.startId = startId;
		}

		@Override
		protected Integer doInBackground(Intent... intents) {
			uploadIntent = intents[0];
			try {
				String serverUrl = getResources().getString(R.string.webservice_url_production);
				// Debug builds post to the debug web service; the bucket is the same either way.
				if (Singleton.getInstance().isDebuggable(ServiceUploadImage.this)) {
					serverUrl = getResources().getString(R.string.webservice_url_debug);
				}

				AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(getResources().getString(R.string.amz_access_key), getResources().getString(R.string.amz_secret_key)));
				s3Client.setEndpoint(getResources().getString(R.string.s3_endpoint));
				s3Client.createBucket(getResources().getString(R.string.amz_bucket));
				String imageName = randomImageName.nextString() + ".jpg";
				PutObjectRequest por = new PutObjectRequest(getResources().getString(R.string.amz_bucket), imageName, new File(uploadIntent.getStringExtra("currentPhotoPath")));
				// The public-read ACL lets the image be fetched by plain URL without credentials.
				por.withCannedAcl(CannedAccessControlList.PublicRead);

				s3Client.putObject(por);

				// post the new image location to the server DB; AsyncTasks run one at a time, so
				// the venue screen opened below loads its feed after this post
				String comment = uploadIntent.getStringExtra("imageComment");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("url", serverUrl + getResources().getString(R.string.add_photo)));
				nameValuePairs.add(new BasicNameValuePair("lid", uploadIntent.getStringExtra("locationId")));
				nameValuePairs.add(new BasicNameValuePair("userID", uploadIntent.getStringExtra("userId")));
				nameValuePairs.add(new BasicNameValuePair("imageName", imageName));
				// An empty comment adds no comment pair, so four pairs are sent instead of five.
				if (!comment.equalsIgnoreCase("")) {
					nameValuePairs.add(new BasicNameValuePair("comment", comment));
				}

				new ClassUploadFileTask().execute(nameValuePairs);
			} catch (Exception exception) {
				exception.printStackTrace();
				return 0;
			}
			// Result 1 means the bucket put succeeded and the post was queued; execute returns at
			// once, so this result says nothing about how the post went.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				Toast.makeText(ServiceUploadImage.this, "Upload Error", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ServiceUploadImage.this, "Upload Success", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ServiceUploadImage.this, ActivityEvent.class);
				// A service has no activity task of its own, so starting an activity from here
				// needs NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("locationId", uploadIntent.getStringExtra("locationId"));
				intent.putExtra("venueName", uploadIntent.getStringExtra("venueName"));
				startActivity(intent);
			}
			// Stopping with this start id leaves the service running while a newer start request
			// is pending.
			stopSelf(startId);
		}
	}
}
