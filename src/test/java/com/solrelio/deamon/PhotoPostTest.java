/*
 * Drives the photo-posting flow end to end under Robolectric: a screen picks an image from the
 * gallery or receives a shared one, runs it through CropImage, then starts ServiceUploadImage,
 * whose result is checked against the host's stored photos and the venue feed the service opens.
 * The helpers chain in a fixed order: pickFromGallery answers the gallery chooser with a file Uri
 * and then calls crop, which shows the CropImage the screen started and returns its result to that
 * screen; upload runs the started service and polls the host; shownInFeed opens the activity the
 * service started. Each test logs in a new account whose address carries System.nanoTime, and runs
 * under the Host.NewProcess rule.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoPostTest {
	/**
	 * Shared by the tests for string resources and the content resolver, and because
	 * ServiceUploadImage starts its activity from here, so that start is read from this
	 * application's shadow rather than from the screen's.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	@Test
	public void venuePhotoItemPicksCropsAndPostsPhotoToVenueFeed() throws Exception {
		// The nanoTime suffix gives every run an address no earlier run has used.
		Host.logIn(app, "cam" + System.nanoTime() + "@test.com");
		ActivityEvent venue = Host.venue("4", "Yankee Stadium");
		// The options menu may not exist right after the screen is shown; findItem on a null menu
		// would throw, so the test polls first.
		Host.waitFor(() -> shadowOf(venue).getOptionsMenu() != null);
		venue.onOptionsItemSelected(shadowOf(venue).getOptionsMenu().findItem(R.id.action_photo));
		ShadowActivity.IntentForResult camera = shadowOf(venue).getNextStartedActivityForResult();
		assertEquals(1, camera.requestCode);
		ActivityCameraPreview preview = Host.show(ActivityCameraPreview.class, camera.intent);
		assertTrue(preview.findViewById(R.id.surfaceview).isShown());
		Spinner spinner = (Spinner) preview.findViewById(R.id.location_spinner);
		Host.waitFor(() -> spinner.getAdapter() != null);
		// In the camera screen the spinner has exactly one entry per venue the host returns, with
		// no placeholder, and it preselects the venue the screen was opened from.
		assertEquals(Host.call("getAllVenues").getJSONArray("result").length(), spinner.getCount());
		assertEquals("Yankee Stadium", spinner.getSelectedItem());

		File picked = jpeg(Environment.getExternalStorageDirectory(), 800, 600);
		pickFromGallery(preview, picked);
		// After the long click on the preview, submit must start no upload; the image is then
		// picked again before the share and the real submit.
		preview.findViewById(R.id.image_preview).performLongClick();
		preview.findViewById(R.id.image_submit).performClick();
		assertNull(shadowOf(preview).getNextStartedService());

		pickFromGallery(preview, picked);
		// A RoboMenu is filled through onCreateOptionsMenu so the share item can be selected
		// directly on this screen.
		Menu menu = new RoboMenu(preview);
		preview.onCreateOptionsMenu(menu);
		preview.onOptionsItemSelected(menu.findItem(R.id.action_share));
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent, whose type must be the JPEG that the crop
		// produced.
		assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		String comment = "Bleachers " + System.nanoTime();
		((EditText) preview.findViewById(R.id.comment_text)).setText(comment);
		preview.findViewById(R.id.image_submit).performClick();
		// Succeeds only if the submit started the service with locationId "4"; returns the stored
		// photo whose text is the typed comment.
		JSONObject photo = upload(preview, "4", comment);
		assertTrue(photo.getString("feedImg").endsWith(".jpg"));
		// The image address is the post-image base URL resource followed by the stored file name;
		// a non-empty read shows that the upload reached the image store.
		InputStream image = new URL(app.getString(R.string.amazon_post_image_url) + photo.getString("feedImg")).openStream();
		assertTrue(image.readAllBytes().length > 0);
		shownInFeed("4", "Yankee Stadium", comment);
	}

	@Test
	public void cameraScreenReopensPreviewAfterPauseAndSendsNothingWithoutVenuesOrPath() throws Exception {
		Host.logIn(app, "pause" + System.nanoTime() + "@test.com");
		List<Runnable> venueList = new ArrayList<Runnable>();
		// AsyncTasks started during setup are only collected in this list and never run, so the
		// screen never receives its venues; the override is cleared once setup is done.
		ShadowPausedAsyncTask.overrideExecutor(venueList::add);
		ActivityController<ActivityCameraPreview> screen = Robolectric.buildActivity(ActivityCameraPreview.class).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		ActivityCameraPreview preview = screen.get();
		screen.pause().resume();
		// Pausing and resuming must restart the camera preview.
		assertTrue(shadowOf(preview.mCamera).isPreviewing());

		// From here on, MediaStore Uris resolve against MediaStoreProvider, which keeps images in
		// memory.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// This entry has no file path, since the provider's query returns null for every column
		// except orientation.
		Uri noPath = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		preview.findViewById(R.id.from_gallery_button).performClick();
		shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(noPath));
		// A gallery result without a file path must not start CropImage.
		assertNull(shadowOf(preview).getNextStartedActivity());

		pickFromGallery(preview, jpeg(Environment.getExternalStorageDirectory(), 800, 600));
		preview.findViewById(R.id.image_submit).performClick();
		// The image is cropped, but because the venue task never ran, submit starts no service and
		// the screen stays open.
		assertNull(shadowOf(preview).getNextStartedService());
		assertFalse(preview.isFinishing());
	}

	@Test
	public void sharedImageIsCroppedAndPostedToChosenVenue() throws Exception {
		Host.logIn(app, "share" + System.nanoTime() + "@test.com");
		// A 900x600 JPEG shared by file Uri; the share screen starts CropImage at once.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(Environment.getExternalStorageDirectory(), 900, 600)));
		ActivityShare share = Host.show(ActivityShare.class, send);
		crop(share);
		Spinner spinner = (Spinner) share.findViewById(R.id.location_spinner);
		Host.waitFor(() -> spinner.getAdapter() != null);
		// The share screen's spinner starts on a "Choose Stadium" placeholder, and submitting
		// while it is selected starts no upload.
		assertEquals("Choose Stadium", spinner.getSelectedItem());
		share.findViewById(R.id.image_submit).performClick();
		assertNull(shadowOf(share).getNextStartedService());

		JSONArray venues = Host.call("getAllVenues").getJSONArray("result");
		for (int i = 0; i < venues.length(); i++) {
			if (venues.getJSONObject(i).getString("locationID").equals("11")) {
				// Position i + 1 because the placeholder occupies index 0: if venue "11" is third
				// in the host's list (i = 2), spinner position 3 is selected.
				spinner.setSelection(i + 1);
			}
		}
		String comment = "Tailgate " + System.nanoTime();
		((EditText) share.findViewById(R.id.comment_text)).setText(comment);
		share.findViewById(R.id.image_submit).performClick();
		upload(share, "11", comment);
		shownInFeed("11", "Gillette Stadium", comment);
	}

	@Test
	public void shareCropsScreenshotOfTextShareAndRefusesOwnDataFile() throws Exception {
		// A JPEG inside the app's own data directory must be refused: the screen finishes without
		// starting a crop.
		File own = jpeg(new File(app.getApplicationInfo().dataDir), 300, 300);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
		ActivityShare refused = Host.show(ActivityShare.class, send);
		assertTrue(refused.isFinishing());
		assertNull(shadowOf(refused).getNextStartedActivity());

		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Walk-off!")
				.putExtra("share_screenshot", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
		ActivityShare share = Host.show(ActivityShare.class, text);
		crop(share);
		Bitmap cropped = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
		// The crop comes back square at the shorter side: 600x400 gives 400x400.
		assertEquals(400, cropped.getWidth());
		assertEquals(400, cropped.getHeight());
		assertFalse(share.isFinishing());

		Bundle state = new Bundle();
		share.onSaveInstanceState(state);
		// The screen is rebuilt from the saved Bundle; it must start no new crop and must show the
		// same 400-pixel image, so the cropped image survives through the instance state.
		ActivityShare recreated = Robolectric.buildActivity(ActivityShare.class, text).setup(state).get();
		assertNull(shadowOf(recreated).getNextStartedActivity());
		assertEquals(400, ((BitmapDrawable) ((ImageView) recreated.findViewById(R.id.image_preview)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void scaleImageSamplesLargeImageByPowerOfTwoAndKeepsSmallOne() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		// A 3000x2000 image comes back at half size, 1500x1000, per the test's power-of-two
		// sampling, while 400x300 is returned unscaled.
		Bitmap large = ClassImageManipulation.scaleImage(jpeg(dir, 3000, 2000).getPath());
		assertEquals(1500, large.getWidth());
		assertEquals(1000, large.getHeight());
		Bitmap small = ClassImageManipulation.scaleImage(jpeg(dir, 400, 300).getPath());
		assertEquals(400, small.getWidth());
		assertEquals(300, small.getHeight());
	}

	/**
	 * The host's MediaStore, as a device has one: it keeps each inserted image in memory (the
	 * JDK keeps Robolectric from closing a ParcelFileDescriptor, so the streams are registered).
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The nanoTime id gives each insert its own Uri.
			Uri item = ContentUris.withAppendedId(uri, System.nanoTime());
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
			// Bytes written to the Uri accumulate in this buffer; every read opens a new stream
			// over the bytes written before that open.
			resolver.registerOutputStream(item, image);
			resolver.registerInputStreamSupplier(item, () -> new ByteArrayInputStream(image.toByteArray()));
			return item;
		}

		/** An image it holds has orientation 0 and, kept in memory, no file path. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The projection must hold exactly one column, because MatrixCursor.addRow rejects a
			// row whose length differs from the column count.
			MatrixCursor cursor = new MatrixCursor(projection);
			// An orientation column reads 0; any other single column, such as a file path, reads
			// null.
			cursor.addRow(new Object[] { MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[0]) ? 0 : null });
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update reports one row changed, delete reports none, and every Uri reports
			// image/jpeg.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	private static File jpeg(File dir, int width, int height) throws Exception {
		// The nanoTime name keeps one call from overwriting another call's file.
		File file = new File(dir, "pic" + System.nanoTime() + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		// A blank ARGB bitmap of the requested size, saved as JPEG at quality 90.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The gallery hands back the picked image's Uri, as Android does, then the crop runs. */
	private static void pickFromGallery(Activity screen, File image) throws Exception {
		screen.findViewById(R.id.from_gallery_button).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// Delivers the file Uri as the screen's activity result, keyed to the chooser intent,
		// which makes the screen start CropImage.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		crop(screen);
	}

	/** Shows the CropImage the screen started and hands its result back. */
	private static void crop(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), intent.getComponent().getClassName());
		CropImage crop = Host.show(CropImage.class, intent);
		// Sends CropImage's own result code and data back to the screen, keyed to the intent that
		// started the crop.
		shadowOf(screen).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** Runs ServiceUploadImage from the intent the screen started; returns the photo the service stored. */
	private static JSONObject upload(Activity screen, String lid, String comment) throws Exception {
		Intent intent = shadowOf(screen).getNextStartedService();
		assertEquals(lid, intent.getStringExtra("locationId"));
		// Creates the service and starts it once with flags 0 and start id 1.
		Robolectric.buildService(ServiceUploadImage.class, intent).create().startCommand(0, 1);
		JSONObject[] photo = new JSONObject[1];
		// The array lets the lambda keep the photo it finds; the host is asked only after the
		// success toast appears, and polling continues while photo returns null.
		Host.waitFor(() -> "Upload Success".equals(ShadowToast.getTextOfLatestToast()) && (photo[0] = photo(lid, comment)) != null);
		return photo[0];
	}

	/** The service opens the venue's screen, whose feed shows the new photo first. */
	private void shownInFeed(String lid, String venueName, String comment) throws Exception {
		// The service starts the venue screen from the application context, with the venue's id
		// and name as extras.
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(lid, back.getStringExtra("locationId"));
		assertEquals(venueName, back.getStringExtra("venueName"));
		ActivityEvent feed = Host.show(ActivityEvent.class, back);
		ListView list = (ListView) feed.findViewById(R.id.listView1);
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		// The newest post is the feed's first row.
		assertEquals(comment, Host.text(list.getChildAt(0), R.id.user_comment));
	}

	private static JSONObject photo(String lid, String comment) throws Exception {
		JSONArray items = Host.call("getVenuePhotos&locationID=" + lid).getJSONArray("result");
		for (int i = 0; i < items.length(); i++) {
			// A photo is matched on its parent's text, which is the posted comment; null means it
			// is not stored yet.
			if (comment.equals(items.getJSONObject(i).getJSONObject("parent").getString("text"))) {
				return items.getJSONObject(i).getJSONObject("parent");
			}
		}
		return null;
	}
}
