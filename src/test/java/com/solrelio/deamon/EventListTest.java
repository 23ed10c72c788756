/*
 * Robolectric tests of the launcher's venue list screen, run against a web service reached through
 * the Host helpers. Each test simulates location fixes on the shadow LocationManager, launches the
 * screen from the launcher intent, and waits for the list adapter. It then reads rows back as text
 * to check nearest-venue ordering, the drawer's league lists, photo counts per venue, search
 * suggestions and logout. Other checks cover the messages shown when GPS is off, when no fix
 * arrives and when the server cannot be reached. The helper methods at the bottom keep launching,
 * waiting and row reading the same in every test.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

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
		// The list fills asynchronously, so the test waits until the adapter exists and at least
		// one row is laid out.
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);

		assertNotNull(activity.getSupportActionBar());
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The drawer has four entries, with the football league at index 3.
		assertEquals(4, drawer.getAdapter().getCount());
		assertEquals("Football Venues", drawer.getAdapter().getItem(3));
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.photo_stadium_name);
		assertEquals("TD Garden", name.getText().toString());
	}

	@Test
	public void nearbyRowsShowCityPostersAndVenueImage() throws Exception {
		// nanoTime in the email keeps each registered account unique across tests and runs.
		String one = Host.logIn(app, "a" + System.nanoTime() + "@test.com");
		String two = Host.logIn(app, "b" + System.nanoTime() + "@test.com");
		// Three posts: one by the first user at location 2, and one by each user at location 6, so
		// the two rows differ in singular and plural wording.
		for (String[] post : new String[][] { { "2", one }, { "6", one }, { "6", two } }) {
			Host.post("addPhoto", "lid=" + post[0] + "&userID=" + post[1] + "&imageName=p" + System.nanoTime() + ".jpg");
		}
		locate(LocationManager.GPS_PROVIDER, 41.95, -87.66, 10);
		ListView list = list(launch());
		// getView with a null convertView builds a fresh row for any position, whether or not it
		// is laid out.
		View wrigley = list.getAdapter().getView(0, null, list);
		View garden = list.getAdapter().getView(names(list).indexOf("TD Garden"), null, list);
		assertEquals(Arrays.asList("Wrigley Field", "Chicago, IL", "1 person", "has added a photo"), texts(wrigley));
		assertEquals(Arrays.asList("TD Garden", "Boston, MA", "2 people", "have added photos"), texts(garden));
		ImageView image = (ImageView) wrigley.findViewById(R.id.photo_post);
		String url = app.getString(R.string.amazon_venue_image_url) + "mlb-wrigley-field.png";
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(image).startsWith(url));
		// Waits until the image loader has saved the venue image to its disk cache.
		Host.waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url).isFile());
	}

	@Test
	public void gpsOffNoFixAndNoServerShowTheirMessagesAndRetry() throws Exception {
		// With GPS disabled, the screen shows a dialog whose positive button opens the system
		// location settings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityEventList screen = launch();
		Button enable = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enable GPS", enable.getText().toString());
		enable.performClick();
		// Runs the main looper's pending work, so the effects of the click, including the started
		// activity, are recorded before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		View retry = screen.findViewById(R.id.eventlist_retry);
		Host.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		// With no provider giving a fix, a retry button appears along with a toast.
		assertTrue(ShadowToast.showedToast("Unable to acquire location"));

		locate(LocationManager.NETWORK_PROVIDER, 41.95, -87.66, 10);
		// Reflection reaches the web service's static server field through the system class loader
		// and stops its first connector, so the next launch gets no response.
		Field field = Class.forName("standin.WebService", true, ClassLoader.getSystemClassLoader()).getDeclaredField("server");
		field.setAccessible(true);
		Object server = field.get(null);
		Object connector = ((Object[]) server.getClass().getMethod("getConnectors").invoke(server))[0];
		connector.getClass().getMethod("stop").invoke(connector);
		try {
			screen = launch();
			View offline = screen.findViewById(R.id.eventlist_retry);
			Host.waitFor(() -> offline.getVisibility() == View.VISIBLE);
			assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarting in finally keeps the server up for the retry below and for later tests,
			// even when an assertion fails.
			connector.getClass().getMethod("start").invoke(connector);
		}
		// The retry reloads the list from the working server, using the network fix set above.
		screen.findViewById(R.id.eventlist_retry).performClick();
		assertEquals("Wrigley Field", names(list(screen)).get(0));
	}

	@Test
	public void moreAccurateFixOrTheOnlyOneDecidesTheOrder() throws Exception {
		// The network fix is accurate to 500 m. A 20 m GPS fix is more accurate, so the second
		// city's venue leads. A later 800 m GPS fix is less accurate than the 500 m network fix,
		// so the first city leads again.
		locate(LocationManager.NETWORK_PROVIDER, 41.95, -87.66, 500);
		assertEquals("Wrigley Field", names(list(launch())).get(0));
		locate(LocationManager.GPS_PROVIDER, 42.37, -71.06, 20);
		assertEquals("TD Garden", names(list(launch())).get(0));
		locate(LocationManager.GPS_PROVIDER, 42.37, -71.06, 800);
		assertEquals("Wrigley Field", names(list(launch())).get(0));
	}

	@Test
	public void drawerLoadsEachLeagueRemembersItAndGoesBackToNearby() throws Exception {
		locate(LocationManager.GPS_PROVIDER, 41.95, -87.66, 10);
		List<List<String>> leagues = Arrays.asList(
				Arrays.asList("Fenway Park", "Wrigley Field", "Dodger Stadium", "Yankee Stadium"),
				Arrays.asList("Madison Square Garden", "TD Garden", "United Center", "Staples Center"),
				Arrays.asList("Lambeau Field", "Soldier Field", "Gillette Stadium", "MetLife Stadium"));
		ActivityEventList screen = launch();
		// Kinds 1 to 3 are drawer items, and each is expected to list four venues in a fixed
		// order.
		for (int kind = 1; kind <= 3; kind++) {
			screen = pick(screen, kind);
			assertEquals(leagues.get(kind - 1), names(list(screen)));
		}
		// A fresh launch shows the last league picked, kind 3, so the choice outlives the
		// activity.
		screen = launch();
		assertEquals(leagues.get(2), names(list(screen)));
		// Item 0 goes back to nearby, which lists all 12 venues with the closest first.
		List<String> nearby = names(list(pick(screen, 0)));
		assertEquals(12, nearby.size());
		assertEquals("Wrigley Field", nearby.get(0));
	}

	@Test
	public void searchSuggestsByNameOrCityAndOpensTheVenue() throws Exception {
		locate(LocationManager.GPS_PROVIDER, 41.95, -87.66, 10);
		ActivityEventList screen = launch();
		ListView list = list(screen);
		SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.action_search));
		Host.waitFor(() -> search.getSuggestionsAdapter() != null);
		// Sets the text without submitting, and the suggestions cursor is read right after; column
		// 1 holds the venue name.
		search.setQuery("g", false);
		Cursor cursor = search.getSuggestionsAdapter().getCursor();
		List<String> suggested = new ArrayList<>();
		while (cursor.moveToNext()) {
			suggested.add(cursor.getString(1));
		}
		assertEquals(Arrays.asList("Lambeau Field", "Gillette Stadium"), suggested);
		search.getSuggestionsAdapter().getView(1, null, list).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityEvent.class.getName(), open.getComponent().getClassName());
		ActivityEvent venue = Host.show(ActivityEvent.class, open);
		assertEquals("Gillette Stadium", venue.getSupportActionBar().getTitle());
		// Opening the venue also records its location id in the singleton.
		assertEquals("11", Singleton.getInstance().getLocationId());
	}

	@Test
	public void logoutFromTheListMenuForgetsTheUser() throws Exception {
		Host.logIn(app, "l" + System.nanoTime() + "@test.com");
		locate(LocationManager.GPS_PROVIDER, 41.95, -87.66, 10);
		ActivityEventList screen = launch();
		list(screen);
		MenuItem logout = shadowOf(screen).getOptionsMenu().findItem(R.id.action_logout);
		assertNotNull(logout);
		screen.onOptionsItemSelected(logout);
		// The menu is rebuilt asynchronously, so the test waits for the login item before checking
		// that userID is gone.
		Host.waitFor(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.action_login) != null);
		assertFalse(app.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE).contains("userID"));
	}

	private void locate(String provider, double latitude, double longitude, float accuracy) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		shadowOf(locations).simulateLocation(fix);
	}

	private ActivityEventList launch() {
		return Host.show(ActivityEventList.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Picks a drawer item; the screen restarts itself with the intent it sends. */
	private static ActivityEventList pick(ActivityEventList screen, int item) {
		ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
		// performItemClick passes the item index as both position and id.
		drawer.performItemClick(drawer.getAdapter().getView(item, null, drawer), item, item);
		// A pick finishes this screen and starts a new one; Host.finished is called before the new
		// screen is shown from the recorded intent.
		assertTrue(screen.isFinishing());
		Host.finished(screen);
		return Host.show(ActivityEventList.class, shadowOf(screen).getNextStartedActivity());
	}

	private static ListView list(ActivityEventList screen) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.main_activity_listView);
		Host.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		}
		return names;
	}

	private static List<String> texts(View row) {
		List<String> texts = new ArrayList<>();
		// Fixed order: venue name, location, then the two lower text lines; names depends on the
		// name coming first.
		for (int id : new int[] { R.id.photo_stadium_name, R.id.photo_location, R.id.lower_photo_comment1, R.id.lower_photo_comment2 }) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
