/*
 * Robolectric tests that drive the venue list, the venue screen with its Photos, Comments and News
 * tabs, and the comment screen against the local HTTP service Host starts on port 8089. Each test
 * seeds data over HTTP first, with user(), photo(), Host.post and Host.call, because a screen
 * loads its feeds when Host.show or Host.venue builds it. Host.waitFor then idles the main looper
 * until the asynchronous answers have been laid out. Where no API call exposes the service's
 * state, service() and field() read or change it by reflection on its handler.
 */
package com.solrelio.deamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service runs outside the sandbox and keeps its data across tests, so every account and image
 * name is made unique with System.nanoTime.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Before each test it clears the Singleton and the image loader and installs a package
	 * signature; after each test it removes every window, so a late answer cannot lay out a screen
	 * from an earlier test.
	 */
	@Rule
	public final Host.NewProcess process = new Host.NewProcess();

	@Test
	public void tappedVenueOpensTabsBackAndMenus() throws Exception {
		// The fix is simulated before the list screen is shown, so a location is already available
		// when that screen asks for one.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.35);
		here.setLongitude(-71.06);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The package's own launch intent starts the list the way a launcher would.
		ActivityEventList venues = Host.show(ActivityEventList.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		final ListView list = (ListView) venues.findViewById(R.id.main_activity_listView);
		// performItemClick needs a laid-out child view, so this waits for the adapter and for at
		// least one row.
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Under Robolectric the click only records the intent, so the venue screen is built from
		// it by hand next.
		Intent open = shadowOf(venues).getNextStartedActivity();

		ActivityEvent event = Host.show(ActivityEvent.class, open);
		assertEquals("TD Garden", event.getSupportActionBar().getTitle().toString());
		// The first child of the tab strip holds one view per tab, in pager order.
		ViewGroup tabs = (ViewGroup) event.tabs.getChildAt(0);
		String[] names = { "Photos", "Comments", "News" };
		assertEquals(3, tabs.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		}
		tabs.getChildAt(2).performClick();
		assertEquals(2, event.pager.getCurrentItem());
		// Back on a later tab returns the pager to the first tab instead of finishing the screen.
		event.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, event.pager.getCurrentItem());
		assertFalse(event.isFinishing());
		assertEquals("Login", menu(event));

		// Login starts a screen for a result; the test skips that screen, stores a user the way it
		// would, and then delivers RESULT_OK.
		event.onOptionsItemSelected(shadowOf(event).getOptionsMenu().findItem(R.id.action_login));
		Intent login = shadowOf(event).getNextStartedActivityForResult().intent;
		Host.logIn(app, "v" + System.nanoTime() + "@test.com");
		shadowOf(event).receiveResult(login, Activity.RESULT_OK, null);
		// Once a user is in the preferences, the rebuilt menu lists these three items in this
		// order.
		assertEquals("Photo,Profile,Logout", menu(event));
	}

	@Test
	public void photoFeedShowsPostsRefreshesAndEmptyVenue() throws Exception {
		// The test expects venue 12 to have no photos, so the Photos tab's noComment view becomes
		// visible.
		View empty = photos(Host.venue("12", "MetLife Stadium")).getView().findViewById(R.id.noComment);
		Host.waitFor(() -> empty.getVisibility() == View.VISIBLE);

		// user() names every account Poster Fan, so the poster and the commenter share a display
		// name.
		String poster = user();
		String feedId = photo(poster, "Opening");
		Host.post("addPhotoComment", "feedID=" + feedId + "&userID=" + user() + "&text=Great");
		ActivityEvent event = Host.venue("3", "Dodger Stadium");
		ListView list = feed(event, 1);
		View row = list.getChildAt(0);
		assertEquals("Poster Fan", Host.text(row, R.id.user_name));
		// The photo was posted moments earlier, which the row words as "Just now".
		assertEquals("Just now", Host.text(row, R.id.posted_date));
		assertEquals("Opening", Host.text(row, R.id.user_comment));
		assertEquals("1 Comment", Host.text(row, R.id.photo_item_comment_button));
		// Comment tiles are inflated inline into the row's linear layout, one per comment.
		View child = ((LinearLayout) row.findViewById(R.id.linear)).getChildAt(0);
		assertEquals("Poster Fan", Host.text(child, R.id.comments_tile_name_text));
		assertEquals("Great", Host.text(child, R.id.comments_tile_text));
		ImageView image = (ImageView) row.findViewById(R.id.loading_imageview);
		// The image loads on its own thread, so its drawable appears only after a wait.
		Host.waitFor(() -> image.getDrawable() != null);

		// A photo added after the first load appears only after a refresh, and it becomes row 0,
		// which shows the feed is newest first.
		photo(poster, "Meanwhile");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) photos(event).getView().findViewById(R.id.container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		Host.waitFor(() -> "Meanwhile".equals(Host.text(list.getChildAt(0), R.id.user_comment)));
	}

	@Test
	public void likeCountsAtOnceOrAsksToLogIn() throws Exception {
		String feedId = photo(user(), "Like me");
		ActivityEvent event = Host.venue("3", "Dodger Stadium");
		View row = feed(event, 1).getChildAt(0);
		row.findViewById(R.id.photo_item_like_button).performClick();
		// A like while logged out does not count; it opens a dialog whose positive button starts
		// the login screen.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> shadowOf(event).peekNextStartedActivityForResult() != null);
		IntentForResult login = shadowOf(event).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
		// 11 is the request code that the venue screen's login result is matched against.
		assertEquals(11, login.requestCode);
		// settled before a second screen shares the feed
		Host.waitFor(() -> ((ImageView) row.findViewById(R.id.loading_imageview)).getDrawable() != null);

		// After login, a fresh venue screen counts the like in its label at once, and item() polls
		// until the server's total agrees.
		Host.logIn(app, "l" + System.nanoTime() + "@test.com");
		ListView list = feed(Host.venue("3", "Dodger Stadium"), 1);
		list.getChildAt(0).findViewById(R.id.photo_item_like_button).performClick();
		Host.waitFor(() -> "1 Like".equals(Host.text(list.getChildAt(0), R.id.photo_item_like_button)));
		Host.waitFor(() -> item(feedId).getJSONObject("likes").getString("totalLikes").equals("1"));
	}

	@Test
	public void optionsShareThroughChooserAndReport() throws Exception {
		// The logged-in user is not the poster, so the report is recorded under this other user's
		// ID.
		String me = Host.logIn(app, "o" + System.nanoTime() + "@test.com");
		String feedId = photo(user(), "Share me");
		ActivityEvent event = Host.venue("3", "Dodger Stadium");
		View option = feed(event, 1).getChildAt(0).findViewById(R.id.photo_option_button);
		option.performClick();
		// The click runs while this test holds the lock of the service's handler, so it has to
		// return without waiting on any answer that needs that lock.
		synchronized (service()) { // the photo is still on its way: Share leaves the UI thread free
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		// Share writes the image to a file and then starts a chooser that wraps a SEND intent
		// carrying that file as a JPEG stream.
		Host.waitFor(() -> shadowOf(event).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(event).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		option.performClick();
		// Item 1 reports the photo; the toast shows at once, and the server records the reporter
		// only later.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Feed Reported", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> reports(feedId).contains(me));
	}

	@Test
	public void commentScreenAddsCommentAndFeedShowsIt() throws Exception {
		String feedId = photo(user(), "Talk");
		Host.post("addPhotoComment", "feedID=" + feedId + "&userID=" + user() + "&text=First");
		Host.logIn(app, "c" + System.nanoTime() + "@test.com");
		ActivityEvent event = Host.venue("3", "Dodger Stadium");
		ListView list = feed(event, 1);
		// The comment button starts the comment screen for a result, so the feed can reload when
		// that screen returns.
		list.getChildAt(0).findViewById(R.id.photo_item_comment_button).performClick();
		IntentForResult started = shadowOf(event).getNextStartedActivityForResult();

		ActivityCommentShow show = Host.show(ActivityCommentShow.class, started.intent);
		LinearLayout comments = (LinearLayout) show.findViewById(R.id.comment_show_list);
		Host.waitFor(() -> comments.getChildCount() == 1);
		assertEquals("Poster Fan", ((TextView) show.findViewById(R.id.comment_show_name)).getText().toString());
		assertEquals("Talk", ((TextView) show.findViewById(R.id.comment_show_caption)).getText().toString());
		assertEquals("First", Host.text(comments.getChildAt(0), R.id.comments_tile_text));
		View submit = show.findViewById(R.id.comment_submit_button);
		// Submitting an empty input sets no result, so the code stays at RESULT_CANCELED.
		submit.performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(show).getResultCode());
		((EditText) show.findViewById(R.id.comment_input)).setText("Second");
		submit.performClick();
		Host.waitFor(() -> comments.getChildCount() == 2);
		// A new comment is appended after the existing ones, under the logged-in user's name from
		// the preferences.
		assertEquals("Test User", Host.text(comments.getChildAt(1), R.id.comments_tile_name_text));

		// Whatever result the comment screen set is handed back, and the feed reloads to show both
		// comments inline.
		shadowOf(event).receiveResult(started.intent, shadowOf(show).getResultCode(), null);
		Host.waitFor(() -> "2 Comments".equals(Host.text(list.getChildAt(0), R.id.photo_item_comment_button)));
		View second = ((LinearLayout) list.getChildAt(0).findViewById(R.id.linear)).getChildAt(1);
		assertEquals("Second", Host.text(second, R.id.comments_tile_text));
	}

	@Test
	public void logoutForgetsUserAndRestartsLoggedOut() throws Exception {
		Host.logIn(app, "g" + System.nanoTime() + "@test.com");
		ActivityEvent event = Host.venue("12", "MetLife Stadium");
		assertTrue(menu(event).contains("Logout"));
		// Logout empties userID and restarts the venue screen with CLEAR_TOP, carrying the same
		// extras.
		event.onOptionsItemSelected(shadowOf(event).getOptionsMenu().findItem(R.id.action_logout));
		assertEquals("", app.getSharedPreferences("com.solrelio.deamon", Context.MODE_PRIVATE).getString("userID", ""));
		Intent restart = shadowOf(event).getNextStartedActivity();
		assertEquals(ActivityEvent.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Robolectric keeps a finished screen's window, so it is removed here before a late answer
		// can lay it out.
		Host.finished(event);
		ActivityEvent shown = Host.show(ActivityEvent.class, restart);
		assertEquals("MetLife Stadium", shown.getSupportActionBar().getTitle().toString());
		assertEquals("Login", menu(shown));
	}

	@Test
	public void likeAndCommentWording() throws Exception {
		// Photo n gets n likes and n comments from the first n users, so Count0 has none, Count1
		// one each and Count2 two each.
		String[] fans = { user(), user() };
		for (int n = 0; n < 3; n++) {
			String feedId = photo(fans[0], "Count" + n);
			for (int i = 0; i < n; i++) {
				Host.post("likePhoto", "feedID=" + feedId + "&userID=" + fans[i]);
				Host.post("addPhotoComment", "feedID=" + feedId + "&userID=" + fans[i] + "&text=Hi");
			}
		}
		ListView list = feed(Host.venue("3", "Dodger Stadium"), 3);
		// The feed is newest first, so row 0 is Count2 ("2 Likes") and row 2 is Count0, which
		// shows the bare words "Like" and "Comment".
		String[][] expected = { { "2 Likes", "2 Comments" }, { "1 Like", "1 Comment" }, { "Like", "Comment" } };
		for (int i = 0; i < 3; i++) {
			// A null convertView builds every row afresh, whether or not the list has laid it out.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i][0], Host.text(row, R.id.photo_item_like_button));
			assertEquals(expected[i][1], Host.text(row, R.id.photo_item_comment_button));
		}
	}

	@Test
	public void rowBindsOnePhotoScaledToTheScreenWidth() throws Exception {
		// The image is 8 pixels wide and 16 high, so once scaled to the screen width its height is
		// 16/8 = 2 times that width.
		photo(user(), "Tall", 8, 16);
		ActivityEvent event = Host.venue("3", "Dodger Stadium");
		ListView list = feed(event, 1);
		View row = list.getChildAt(0);
		ImageView image = (ImageView) row.findViewById(R.id.loading_imageview);
		Host.waitFor(() -> image.getDrawable() != null);
		// a portrait photo keeps its proportions, and a row bound again keeps one photo layer
		assertEquals(2 * event.screenWidth, row.findViewById(R.id.photo_post).getLayoutParams().height);
		// Binding the same row again as convertView must replace its image view, not add a second
		// one.
		list.getAdapter().getView(0, row, list);
		assertEquals(1, ((ViewGroup) row.findViewById(R.id.photo_post)).getChildCount());
	}

	@Test
	public void refreshHandsEachTabItsAnswerOnTheUiThread() throws Exception {
		String fan = user();
		photo(fan, "Old");
		Host.call("addEventComment&locationID=3&text=Old&userID=" + fan);
		ActivityEvent event = Host.venue("3", "Dodger Stadium");
		// Moving to the middle tab keeps both neighbouring pages created, given the pager's
		// default offscreen limit of one, so all three lists exist.
		event.pager.setCurrentItem(1);
		int[] ids = { R.id.listView1, R.id.comments_view_listview, R.id.news_view_listview };
		for (int id : ids) {
			Host.waitFor(() -> event.findViewById(id) != null && ((ListView) event.findViewById(id)).getAdapter() != null);
		}
		photo(fan, "New");
		Host.call("addEventComment&locationID=3&text=New&userID=" + fan);
		// News has no add call, so item 0 of venue 1's news is copied into venue 3's news through
		// the handler's private fields.
		Object svc = service();
		Map<?, ?> venues = (Map<?, ?>) field(svc.getClass(), svc, "venueById");
		Object from = field(venues.get("1").getClass(), venues.get("1"), "news"), to = field(venues.get("3").getClass(), venues.get("3"), "news");
		to.getClass().getMethod("put", Object.class).invoke(to, from.getClass().getMethod("get", int.class).invoke(from, 0));
		for (int id : ids) {
			ListView list = (ListView) event.findViewById(id);
			int shown = list.getCount();
			// refresh() returns after the background work, and before the main looper delivers the
			// result, so the old count still holds until waitFor idles the looper.
			refresh(list);
			// answered, not yet handed over: the adapter still agrees with the rows shown
			assertEquals(shown, list.getAdapter().getCount());
			Host.waitFor(() -> list.getAdapter().getCount() == shown + 1);
		}

		synchronized (svc) { // the server now answers no photos and no comments
			((List<?>) field(svc.getClass(), svc, "photos")).clear();
			((List<?>) field(svc.getClass(), svc, "comments")).clear();
		}
		// Only Photos and Comments are checked once the server is emptied; each must show
		// noComment and drop every row.
		for (int i = 0; i < 2; i++) {
			ListView list = (ListView) event.findViewById(ids[i]);
			refresh(list);
			// noComment is not inside the list; it is found through the parent of the refresh
			// layout that holds the list.
			View empty = ((View) list.getParent().getParent()).findViewById(R.id.noComment);
			Host.waitFor(() -> empty.getVisibility() == View.VISIBLE && list.getChildCount() == 0);
		}
	}

	/** Pulls the list to refresh and returns once the answer has come, before the UI thread takes it. */
	private static void refresh(ListView list) throws Exception {
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list.getParent(), "mListener")).onRefresh();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after a
		// refresh task queued before it on that executor has finished its background work.
		CountDownLatch answered = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
		answered.await();
	}

	private static FragmentPhotoComments photos(ActivityEvent event) throws Exception {
		// getFragments() can be null until a fragment is added, so this waits before looking for
		// the first Photos fragment.
		Host.waitFor(() -> event.getSupportFragmentManager().getFragments() != null);
		for (Fragment f : event.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentPhotoComments) {
				return (FragmentPhotoComments) f;
			}
		}
		throw new AssertionError("no Photos tab");
	}

	private static ListView feed(ActivityEvent event, int rows) throws Exception {
		ListView list = (ListView) photos(event).getView().findViewById(R.id.listView1);
		// Both conditions are needed: the adapter must have at least the given number of items,
		// and at least one row must be laid out for getChildAt(0).
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows && list.getChildCount() > 0);
		return list;
	}

	private static String menu(Activity activity) throws Exception {
		Host.waitFor(() -> shadowOf(activity).getOptionsMenu() != null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			// Titles are joined with commas and nothing is added before the first, giving strings
			// such as "Photo,Profile,Logout".
			titles.append(i == 0 ? "" : ",").append(menu.getItem(i).getTitle());
		}
		return titles.toString();
	}

	/** A user on the service, not logged in on the device. */
	private static String user() throws Exception {
		String email = "p" + System.nanoTime() + "@test.com";
		// This password is sent unhashed, unlike in Host.logIn, because these accounts never log
		// in through the app.
		Host.call("createUser&firstName=Poster&lastName=Fan&email=" + email + "&password=x");
		return Host.call("userLogin&email=" + email + "&password=x").getJSONObject("result").getString("userID");
	}

	/** Puts a real JPEG into the bucket and posts it at Dodger Stadium; returns its feedID. */
	private static String photo(String userId, String caption) throws Exception {
		// By default the image is a square 8 by 8 pixels.
		return photo(userId, caption, 8, 8);
	}

	private static String photo(String userId, String caption, int width, int height) throws Exception {
		String name = "t" + System.nanoTime() + ".jpg";
		// The upload address comes from API with "api?call=" replaced by "post-images/", so the
		// file is PUT beside the API on the same host and port.
		HttpURLConnection c = (HttpURLConnection) new URL(Host.API.replace("api?call=", "post-images/") + name).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", c.getOutputStream());
		// The upload must be accepted before addPhoto refers to the image by its name.
		assertEquals(200, c.getResponseCode());
		// Every photo is posted at location 3, and spaces in the caption become '+' for the form
		// body.
		return Host.post("addPhoto", "lid=3&userID=" + userId + "&imageName=" + name + "&comment=" + caption.replace(' ', '+')).getString("feedID");
	}

	private static JSONObject item(String feedId) throws Exception {
		// The first result carries the likes object, whose totalLikes is read as a string.
		return Host.call("getFeedComments&feedID=" + feedId).getJSONArray("result").getJSONObject(0);
	}

	/** No call answers who reported a photo: read the stand-in's record of it. */
	private static Collection<?> reports(String feedId) throws Exception {
		Object service = service();
		for (Object photo : (List<?>) field(service.getClass(), service, "photos")) {
			if (feedId.equals(field(photo.getClass(), photo, "id"))) {
				return (Collection<?>) field(photo.getClass(), photo, "reports");
			}
		}
		throw new AssertionError("no photo " + feedId);
	}

	/** The stand-in's handler, whose fields hold its state. */
	private static Object service() throws Exception {
		// The service class is loaded from the system class loader, the same class Host started
		// outside the sandbox; the owner is null because server is static.
		Object server = field(Class.forName("standin.WebService", true, ClassLoader.getSystemClassLoader()), null, "server");
		return server.getClass().getMethod("getHandler").invoke(server);
	}

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		// getDeclaredField looks only at the given type, not its superclasses, so each caller
		// passes the runtime class of the object that declares the field.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
