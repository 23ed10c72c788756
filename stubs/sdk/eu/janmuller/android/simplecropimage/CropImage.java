/*
 * Stand-in for the simple-crop-image library's CropImage activity (an outside library that no
 * registry serves). It shows no UI: it crops the image centred to the requested aspect ratio,
 * writes it back to the same path and returns that path.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = getIntent().getStringExtra(IMAGE_PATH);
		int aspectX = getIntent().getIntExtra(ASPECT_X, 1);
		int aspectY = getIntent().getIntExtra(ASPECT_Y, 1);

		Bitmap source = BitmapFactory.decodeFile(path);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Largest centred rectangle of the requested ratio
		int width = source.getWidth();
		int height = source.getHeight();
		int cropWidth = width;
		int cropHeight = height;
		if ((long) width * aspectY > (long) height * aspectX) {
			cropWidth = (int) ((long) height * aspectX / aspectY);
		} else {
			cropHeight = (int) ((long) width * aspectY / aspectX);
		}
		Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);

		try {
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		finish();
	}
}
