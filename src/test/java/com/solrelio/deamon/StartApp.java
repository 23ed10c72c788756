package com.solrelio.deamon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README), not a test of a job: the stand-in service, then the launcher activity from the
 * manifest with a device location in Boston; saves target/start-screen.png and prints the venues listed.
 * mvn -q test -Dtest=StartApp -Drobolectric.graphicsMode=$([ "$(uname -m)" = x86_64 ] && echo NATIVE || echo LEGACY)
 * (real pixels need NATIVE graphics, which has no linux/aarch64 library here; LEGACY still lists the venues).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.3601);
		here.setLongitude(-71.0589);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ActivityEventList screen = Host.show(ActivityEventList.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ListView list = (ListView) screen.findViewById(R.id.main_activity_listView);
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.photo_post);
		Host.waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(image) == null);

		View decor = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath() + "; venues near Boston:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.photo_stadium_name)).getText() + " - " + ((TextView) row.findViewById(R.id.photo_location)).getText());
		}
	}
}
