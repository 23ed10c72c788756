package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void launcherShowsNearbyVenuesDrawerAndActionBar() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.35);
		here.setLongitude(-71.06);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final ActivityEventList activity = Host.show(ActivityEventList.class, launch);
		final ListView list = (ListView) activity.findViewById(R.id.main_activity_listView);
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);

		assertNotNull(activity.getSupportActionBar());
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(4, drawer.getAdapter().getCount());
		assertEquals("Football Venues", drawer.getAdapter().getItem(3));
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.photo_stadium_name);
		assertEquals("TD Garden", name.getText().toString());
	}
}
